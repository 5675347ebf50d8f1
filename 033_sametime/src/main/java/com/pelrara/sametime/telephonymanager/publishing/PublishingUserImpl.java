package com.pelrara.sametime.telephonymanager.publishing;

import com.pelrara.sametime.community.LightLoginService;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.userattributesa.UserAttributeSAService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Represents a user for the purpose of publishing telephony attributes to the
 * ST User Attributes SA.<br/>
 * The user is logged in passively through its own session, and the telephony
 * status is sent to the server the user is logged in to.
 * </p>
 */
public class PublishingUserImpl implements PublishingUser, LoginListener {
	private STSession _session;
	private LightLoginService _loginService;
	private final STId _userId;
	private STId _serverId;
	private int _status;
	
	/**
	 * pre-login value of status for received logout request (before logged in)
	 */
	public final static int LOGOUT_BEFORE_LOGGED_IN = -1;

	/**
	 * Starts a passive login right away; the status is sent only when the loggedIn event arrives.
	 */
	public PublishingUserImpl(final STId userId, final int status) {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "PublishingUser",
							"constractor for user: " + userId + " status: " + status);
		}
		_userId = userId;
		_status = status;
		
		createSTComponents();
		login();
	}
	
	/**
	 * Replaces any previous session and login service; a DuplicateObjectException is only logged,
	 * leaving the fields as they were.
	 */
	private void createSTComponents() {

		try {
			// create session and components
			_session = new STSession("PublishingUser"  + this);
			_loginService = new STBase(_session);
			_session.start();

		} catch (DuplicateObjectException e) {
			if (s_logger.isLoggable(Level.WARNING)) {
				s_logger.logp(Level.WARNING, s_className, "createSTComponents", e.getLocalizedMessage());
			}

		}
	}

	private void login() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "login",
					"user " + _userId + " is logging in"
							);
		}
		// create login
		ServerAppService appSvr = (ServerAppService) ClusterManager
				.getInstance().getServerForNewRequest().getSTSession()
				.getCompApi("com.pelrara.sametime.community.STBase");

		// Login type and property are set before the listener is added and login starts, so they
		// apply to this login.
		_loginService.setLoginType((short) 4106);
		_loginService.setLoginProperty((short) 64);
		_loginService.addLoginListener(this);

		try {
			_loginService.loginWithoutCredentials(_userId.getId(), appSvr,
					InetAddress.getByAddress(new byte[] { 0, 0, 0, 0 }));
		} catch (UnknownHostException e) {
			if (s_logger.isLoggable(Level.WARNING)) {
				s_logger.logp(Level.WARNING, s_className, "login",
						"problem  performing passive login for user: "
								+ _userId
								+ " UnknownHostException exception received ");
			}
		}
	}

	public void loggedIn(LoginEvent loginevent) {

		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.logp(Level.FINE, s_className, "loggedIn", "user "
					+ _userId + " has logged in to server " + " "
					+ loginevent.getLogin().getServer().getName() + " "
					+ loginevent.getLogin().getServer().getId());
		}

		// Kept so that later set and remove calls reach the same server this user is logged in to.
		_serverId = loginevent.getLogin().getServer().getId();
		// if someone already sent logout request, perform logout
		if (_status == LOGOUT_BEFORE_LOGGED_IN) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "loggedIn", "user " 
						+ _userId + " will logout cause received logout request before loggedIn event");

			}
			cleanup();
		} else {
			// send telephony status to server
			sendStatusToServer();
		}

	}
	
	/**
	 * Repeating the current status sends nothing; a different status while logged out triggers a
	 * fresh session and login instead, and the status is sent from loggedIn.
	 */
	public void setTelephonyStatus(final int status) {
		// perform filtering for no action needed
		if (_status == status) {
			return;
		}
		_status = status;
		if (_loginService.isLoggedIn()) {
			sendStatusToServer();
		} else {
			// not logged in: recreate the session and log in again
			createSTComponents();
			login();
		}
				
	}
	
	/**
	 * Looks up the server by the id captured in loggedIn, so this needs a completed login first.
	 */
	private UserAttributeSAService getMyAttributeSAService() {
		return (UserAttributeSAService) ClusterManager.getInstance()
				.getServerBySTId(_serverId).getSTSession().getCompApi(
						"com.pelrara.sametime.userattributesa.UserAttributeSAComp");
	}
	
	private void sendStatusToServer() {

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "sendStatusToServer",
					"sending telephony status for user: " + _userId
							+ " status: " + _status);
		}
		final STAttribute newStatus = new STAttribute(TELEPHONY_STATUS_KEY,
				Integer.toString(_status));
		UserAttributeSAService attributeSAService = getMyAttributeSAService();
		// trigger set attribute to server
		attributeSAService.setAttributeOnServer(new STUser(_userId, "", ""),
				newStatus, _serverId);

	}
	
	/**
	 * Order matters: the attribute is removed while the session is still live, the listener is
	 * dropped so the logout event does not cause a new login, and only then is the session
	 * unloaded.
	 */
	public void removeTelephonyStatus() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "removeTelephonyStatus",
					"removing telephony status for user: " + _userId);

		}

		if (_serverId != null) {
			final UserAttributeSAService attributeSAService = getMyAttributeSAService();
			// remove the attribute from the server
			attributeSAService.removeAttributeOnServer(new STUser(_userId, "", ""),
					TELEPHONY_STATUS_KEY, _serverId);
		}

		// no more login events should be handled
		_loginService.removeLoginListener(this);
		
		// log the user out
		logout();
		_status = 0;
		
		// resource cleanup
		cleanUpResources();
		
	}
	/**
	 * A logged-in user drops the listener, logs out and unloads the session; before its login is
	 * done, the user is marked so that loggedIn logs out and comes back here.
	 */
	public void cleanup(){
		if (_loginService.isLoggedIn()) {
			// no more login events should be handled
			_loginService.removeLoginListener(this);
			logout();
			cleanUpResources();
		} else {
			logout();
		}
	}
	/**
	 * When not yet logged in, marks the status so that loggedIn logs out at once.
	 */
	private void logout() {
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "logout",
					"logout for user: " + _userId);
		}
		if (_loginService.isLoggedIn()) {
			_loginService.logout();
		} else {
			_status = LOGOUT_BEFORE_LOGGED_IN;
		}
	}

	public void loggedOut(LoginEvent loginevent) {
		int reason = loginevent.getReason();
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "loggedOut",
					"received loggedOut event for user: " + _userId
							+ " reason: " + reason);
		}

		// log in again for any logout with a nonzero reason
		if (reason != 0) {
			login();
		}
	}
	
	private void cleanUpResources() {

		// clean up
		_session.stop();
		_session.unloadSession();

	}

	///////////////////////////////////////////////////////////////////////
	// logging support
	private static String s_className = PublishingUserImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
}
