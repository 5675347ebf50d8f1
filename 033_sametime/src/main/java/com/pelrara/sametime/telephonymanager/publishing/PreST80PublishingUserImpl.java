package com.pelrara.sametime.telephonymanager.publishing;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import com.pelrara.sametime.userattributesa.UserAttributeSAService;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An implementation of PublishingUser used by TelephonyManager when connecting
 * to pre-ST8.0 servers.  In this PublishingUser implementation no login object
 * is created; the telephony status attribute is set and removed directly
 * through the User Attributes SA of a server taken from the cluster.
 */
public class PreST80PublishingUserImpl implements PublishingUser {
	private final STId _userId;
	
	private ServerManager _server;
	
	/**
	 * Publishes the initial status as soon as the object is built, so a server connection must be
	 * obtainable at construction time.
	 */
	public PreST80PublishingUserImpl(final STId userId, final int status) {
		_userId = userId;
		setTelephonyStatus(status);
	}
	

	public void cleanup() {
		// for pre-ST80 there is no real logout, just remove the status from 
		// the servers and do nothing
		removeTelephonyStatus();
	}
	

	/**
	 * Builds a new STUser from the id on every call; nothing is cached between calls.
	 */
	public void removeTelephonyStatus() {
		final UserAttributeSAService attributeSAService = getMyAttributeSAService();
		STUser user = new STUser(_userId, "", "");
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "removeTelephonyStatus",
					"user: " + _userId);
		}
		attributeSAService.removeAttribute(user, TELEPHONY_STATUS_KEY);
	}
	
	public void setTelephonyStatus(final int status) {
		final STAttribute newStatus = new STAttribute(
				PublishingUser.TELEPHONY_STATUS_KEY, Integer.toString(status));

		final UserAttributeSAService attributeSAService = getMyAttributeSAService();
		STUser user = new STUser(_userId, "", "");
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "setTelephonyStatus",
					"user ID: " + _userId + ", status: " + status);
		}
		attributeSAService.setAttribute(user, newStatus);
		
	}
	

	/**
	 * Reuses the held server while it stays connected and otherwise asks the cluster for a new
	 * one, so set and remove calls may reach different servers.
	 */
	private UserAttributeSAService getMyAttributeSAService() {
		if (null == _server || ! _server.isConnected()) {
			// pick a new server when none is held or the current one is disconnected
			_server = ClusterManager.getInstance().getServerForNewRequest();
		}
		return (UserAttributeSAService) _server.getSTSession().getCompApi("com.pelrara.sametime.userattributesa.UserAttributeSAComp");	
	
		
	}
	
	///////////////////////////////////////////////////////////////////////
	// logging support
	private static String s_className = PreST80PublishingUserImpl.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);

}
