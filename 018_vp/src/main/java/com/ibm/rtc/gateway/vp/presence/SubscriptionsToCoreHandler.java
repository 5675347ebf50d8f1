/*
 * Turns buddy-list watch and unwatch requests into core subscribe and unsubscribe calls, and
 * passes core presence callbacks on to the session manager. watchUser and unwatchUser build a
 * session ID from the watcher's login ID and the watched user's email. They store a pending
 * SubscriptionEventImpl on the session under a new request ID, then ask the ST ID resolver to
 * resolve the watcher. When the resolver calls stIdResolved with that session and request ID, the
 * stored event is taken off the session and sent to core subscribe or unsubscribe;
 * stIdResolveFailed removes the session instead. The single instance is built when the class loads
 * and registers itself with the login manager and the buddy-list gateway at that point.
 */
package com.ibm.rtc.gateway.vp.presence;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayComp;
import com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayEvent;
import com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayListener;
import com.ibm.rtc.gateway.vp.util.VPUtil;
import com.ibm.rtc.gateway.vp.util.resolve.STIdResolver;
import com.ibm.rtc.gateway.vp.util.resolve.STIdResolverListener;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubscriptionsToCoreHandler
	  implements PresenceListener, BLGatewayListener, VPServerLoginListener, STIdResolverListener
{
	private static String s_className = SubscriptionsToCoreHandler.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(SubscriptionsToCoreHandler.class));
	/**
	 * Session attribute key for the watched user's STId, set in watchUser.
	 */
	static final String WATCHED_STID_ATTR_NAME = "VP watched user ST ID";
	/**
	 * Session attribute key for the watcher's STUserInstance; stIdResolved reads it back to get
	 * the watcher's community.
	 */
	static final String WATCHER_ST_USER_INST_ATTR_NAME = "VP watcher ST user instance";
	private transient VPServerLoginManager _loginManager;
	private transient STIdResolver _stIdResolver;
	private transient SubscriptionsFromCoreHandler _subscriptionsFromCoreHandler;
	private transient CoreManager _coreManager;
	private transient SessionManager _sessionManager;
	/**
	 * Built eagerly, so the listener registrations in the constructor happen as soon as the class
	 * loads.
	 */
	private static SubscriptionsToCoreHandler s_instance = new SubscriptionsToCoreHandler();

	private SubscriptionsToCoreHandler()
	{
		this._loginManager = VPServerLoginManager.getInstance();
		this._stIdResolver = STIdResolver.getInstance();
		this._subscriptionsFromCoreHandler = SubscriptionsFromCoreHandler.getInstance();
		this._coreManager = CoreManager.getInstance();
		this._sessionManager = SessionManager.getInstance();

		VPServerLoginManager.getInstance().addServerLoginListener(this);

		BLGatewayComp.getInstance().addBLGatewayListener(this);
	}

	public static SubscriptionsToCoreHandler getInstance()
	{
		return s_instance;
	}

	public void onFetch(PresenceEventImpl presenceEvent)
	{
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "onFetch", presenceEvent.toString());
		}
	}

	public void onNotify(PresenceEventImpl presenceEvent)
	{
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "onNotify", presenceEvent.toString());
		}
		// Core notifies are passed on by session ID, together with the name of the community the
		// login manager is connected to.
		this._sessionManager.onNotify(presenceEvent.getSessionID(), this._loginManager.getCommunity().getName());
	}

	public void onSubscribe(SubscriptionEventImpl subscrEvent)
	{
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "onSubscribe", subscrEvent.toString());
		}
		// A status other than 0 means the core subscribe did not succeed, so the gateway session
		// is dropped. The null check covers a session that has already been removed.
		if (subscrEvent.getStatus() != 0) {
			GatewaySession session = this._sessionManager.getSession(subscrEvent.getSessionID());

			if (session != null)
				this._sessionManager.removeSession(session);
		}
	}

	public void onUnsubscribe(SubscriptionEventImpl subscrEvent)
	{
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "onUnsubscribe", subscrEvent.toString());
		}
		this._sessionManager.onUnsubscribe(subscrEvent.getSessionID(), this._loginManager.getCommunity().getName());
	}

	public int getProtocolType()
	{
		return VPUtil.getProtocolType();
	}

	public void terminate()
	{
	}

	/**
	 * Login state changes need no action from this handler.
	 */
	public void serverLoggedIn(VPServerLogin event)
	{
	}

	public void serverLoggedOut(VPServerLogin event)
	{
	}

	public void watchUser(BLGatewayEvent event)
	{
		STUserInstance watcher = event.getWatcher();
		STId watchedUser = event.getWatchedUser();
		// unwatchUser must convert the address the same way, or it will compute a different
		// session ID and miss the session.
		String watchedUserEmail = VPUtil.convertExternalUserToEmail(watchedUser.getId());
		String watchedUserCommunityName = watchedUser.getCommunityName();
		UserImpl watchedUserDetails = UserRepository.getInstance().getUser(watchedUserEmail, watchedUserCommunityName);

		String sessionID = generateSessionID(watcher, watchedUserEmail);

		// The originator details are null here because the watcher's user record is only known
		// after its ST ID is resolved.
		GatewaySession session = this._sessionManager.createSession(sessionID, GatewaySession.SessionType.SUBSCRIBE, 
			null, watchedUserDetails);
		session.setDestCommunityName(watchedUserCommunityName);
		session.setAttribute(WATCHER_ST_USER_INST_ATTR_NAME, watcher);
		session.setAttribute(WATCHED_STID_ATTR_NAME, watchedUser);
		String requestID = session.createRequestID();
		// Event type 1 marks a subscribe; stIdResolved fills in the originator details before
		// sending it to the core.
		SubscriptionEventImpl subscriptionEvent = new SubscriptionEventImpl(this._subscriptionsFromCoreHandler, 1, sessionID, 
			requestID, null, watchedUserDetails);
		// The pending event is stored under its request ID so that the resolver callback, which
		// returns this request ID, can find it.
		session.setAttribute(requestID, subscriptionEvent);

		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("Got subscribe from ST user: ").append(watcher);
			sb.append(" on external user: ").append(watchedUser);
			sb.append(" in external community ").append(watchedUserCommunityName);
			sb.append(", core session ID: ").append(sessionID);
			s_logger.logp(Level.FINEST, s_className, "watchUser", sb.toString());
		}

		// The subscription is finished later in stIdResolved, or the session is dropped in
		// stIdResolveFailed.
		this._stIdResolver.resolve(watcher.getId(), this, sessionID, requestID);
	}

	public void unwatchUser(BLGatewayEvent event) {
		STUserInstance watcher = event.getWatcher();
		STId watchedUser = event.getWatchedUser();
		String watchedUserEmail = VPUtil.convertExternalUserToEmail(watchedUser.getId());
		String sessionID = generateSessionID(watcher, watchedUserEmail);

		// A null result means the session is already gone, so there is nothing to unsubscribe.
		GatewaySession session = this._sessionManager.unsubscribe(sessionID);

		if (session == null) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "unwatchUser", "Session " + sessionID + " is already terminated, discarding request");
			}
			return;
		}

		String requestID = session.createRequestID();
		// Event type 2 marks an unsubscribe and reuses the user details already on the session,
		// including the originator that stIdResolved set during the subscribe.
		SubscriptionEventImpl subscriptionEvent = new SubscriptionEventImpl(this._subscriptionsFromCoreHandler, 2, sessionID, 
			requestID, session.getOriginatorUserDetails(), session.getDestinationUserDetails());
		session.setAttribute(requestID, subscriptionEvent);

		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("Got unsubscribe from ST user: ").append(watcher);
			sb.append(" on external user: ").append(watchedUser);
			sb.append(", GW session: ").append(session);
			s_logger.logp(Level.FINEST, s_className, "unwatchUser", sb.toString());
		}

		// This goes through the same resolve round trip as watchUser; stIdResolved then sends the
		// event to core unsubscribe.
		this._stIdResolver.resolve(watcher.getId(), this, sessionID, requestID);
	}

	public void removeLogin(BLGatewayEvent event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "removeLogin", "Watcher: " + event.getWatcher());
		}
		// The map values are per-user BLGatewayEvents; a null map means the watcher has nothing to
		// unsubscribe.
		Map watchedUsers = event.getWatchedUsers();
		if (watchedUsers == null) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, s_className, "removeLogin", "There are no watched users, no need to send unsubscribe. Watcher: " + event.getWatcher());
			}
			return;
		}

		BLGatewayEvent watchedUser = null;
		Iterator iter = watchedUsers.values().iterator();
		while (iter.hasNext()) {
			watchedUser = (BLGatewayEvent)iter.next();
			// Each watched user goes through its own unwatchUser, so each one gets its own request
			// ID and resolve call.
			unwatchUser(watchedUser);
		}

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.exiting(s_className, "removeLogin");
	}

	private String generateSessionID(STUserInstance watcher, String watchedUserEmail)
	{
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] objs = { 
				watcher, 
				watchedUserEmail };
			s_logger.entering(s_className, "generateSessionID", objs);
		}

		// The login ID is used, not the instance ID, so watch and unwatch requests from the same
		// login produce the same key.
		String watcherSTID = watcher.getLoginId().getId();
		StringBuilder sb = new StringBuilder(watcherSTID);
		sb.append("_").append(watchedUserEmail);
		String result = sb.toString();

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "generateSessionID", result);
		}
		return result;
	}

	public void stIdResolved(STId externalSTID, String resolvedEmail, String sessionID, String requestID)
	{
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] objs = { 
				externalSTID, 
				resolvedEmail, 
				sessionID, 
				requestID };
			s_logger.entering(s_className, "stIdResolved", objs);
		}

		// The session can be removed while the resolve is still pending, for example by a failed
		// core subscribe, so the result is then ignored.
		GatewaySession session = this._sessionManager.getSession(sessionID);
		if (session == null) {
			if (s_logger.isLoggable(Level.FINE)) {
				s_logger.logp(Level.FINE, s_className, "stIdResolved", "GW Session not found: " + sessionID);
			}
			return;
		}

		// Removing the attribute, rather than just reading it, takes the pending event off the
		// session once it has been handled.
		SubscriptionEventImpl subscriptionEvent = (SubscriptionEventImpl)session.removeAttribute(requestID);

		// 1 = subscribe, 2 = unsubscribe
		switch (subscriptionEvent.getEventType()) {
		case 1:
			STUserInstance watcher = (STUserInstance)session.getAttribute(WATCHER_ST_USER_INST_ATTR_NAME);
			// The watcher's user record is looked up by the resolved email within the watcher's
			// own community.
			UserImpl watcherUserDetails = UserRepository.getInstance().getUser(resolvedEmail, watcher.getCommunityName());
			subscriptionEvent.setOriginatorUserDetails(watcherUserDetails);
			// Stored on the session as well, so a later unwatchUser can use it as the originator
			// of the unsubscribe event.
			session.setOriginatorUserDetails(watcherUserDetails);
			this._coreManager.subscribe(subscriptionEvent);

			break;
		case 2:
			// The unsubscribe event already holds both user details, so it goes to the core
			// unchanged.
			this._coreManager.unsubscribe(subscriptionEvent);
		}

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "stIdResolved");
	}

	public void stIdResolveFailed(STId externalSTID, int failCode, String sessionID, String requestID)
	{
		GatewaySession session = this._sessionManager.getSession(sessionID);

		if (s_logger.isLoggable(Level.SEVERE)) {
			StringBuilder sb = new StringBuilder("Failed to resolve: ");
			sb.append(externalSTID);
			sb.append(" for reason: ").append(failCode);
			sb.append(", description: ").append(STError.getMessageString(failCode));
			sb.append(", GW session: ").append(session);
			s_logger.logp(Level.SEVERE, s_className, "stIdResolveFailed", sb.toString());
		}
		// The session is dropped on any resolve failure, and with it the pending event stored
		// under the request ID.
		this._sessionManager.removeSession(session);
	}
}
