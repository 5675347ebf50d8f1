/*
 * Bridges watch requests arriving on the server buddy-list channel to registered BLGatewayListener
 * objects, and carries status updates back. One instance is built in a static initializer on its
 * own STSession. Its constructor wires a BLGatewayImpl to that session and subscribes to server
 * login notifications, so the impl listens on each logged-in server's channel. WATCH, UNWATCH and
 * REMOVE_LOGIN events sent by the impl are routed through processSTEvent to every listener in
 * registration order. updateStatus posts a STATUS_UPDATE event that the impl turns into a channel
 * message.
 */
package com.ibm.rtc.gateway.vp.tk.blgw;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Main component to register to the VP server logins, manage watchers and get
 * status updates.
 * 
 */
public class BLGatewayComp extends STComp implements BLGatewayService,
		VPServerLoginListener {

	private static String s_className = BLGatewayComp.class.getName();
	private static final Logger s_logger = Logger.getLogger(
			s_className,
			LoggerMultiLangUtil
					.getRsrcBundleName(BLGatewayComp.class));

	private BLGatewayImpl _impl;
	private List<BLGatewayListener> _listeners;

	private static BLGatewayComp s_instance;
	private static STSession _stSession;

	static {
		// The session is assigned before the constructor runs because the constructor hands it to
		// the superclass and to BLGatewayImpl.
		try {
			_stSession =  new STSession( "GW BuddyList service" );
			s_instance = new BLGatewayComp();
		} catch (DuplicateObjectException e) {
			// If DuplicateObjectException is thrown, s_instance stays null and getInstance then
			// returns null.
			if ( s_logger.isLoggable( Level.SEVERE ) )
			    s_logger.logp( Level.SEVERE, s_className, "static block", e.getLocalizedMessage() );
		}
	}

	private BLGatewayComp() throws DuplicateObjectException {
		super("com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayComp", _stSession);
		_listeners = new ArrayList<BLGatewayListener>();
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "BLGatewayComp", "Creating the BL Gateway component" );
		// The impl is built on the same session and under the same component name, so events it
		// sends reach processSTEvent here, and the STATUS_UPDATE events sent here reach the impl.
		_impl = new BLGatewayImpl(_stSession);
		_stSession.registerComponent(getName(), this);
		_stSession.start();
		// Registered after the session is started. From then on, each server login or logout calls
		// listenToChannel or stopListeningToChannel on the impl.
		VPServerLoginManager.getInstance().addServerLoginListener(
				this);
	}

	public static BLGatewayComp getInstance() {
		return s_instance;
	}

	/**
	 * Duplicates are kept, so a listener added twice is notified twice; removal drops only the
	 * first occurrence.
	 */
	public void addBLGatewayListener(BLGatewayListener listener) {
		_listeners.add(listener);
	}

	public void removeBLGatewayListener(BLGatewayListener listener) {
		_listeners.remove(listener);
	}

	public void serverLoggedIn(VPServerLogin serverLogin) {
		STSession stSession = serverLogin.getSTSession();
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "serverLoggedIn", "Got new ST session: " + stSession );
		_impl.listenToChannel(stSession);
	}

	public void serverLoggedOut(VPServerLogin serverLogin) {
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "serverLoggedOut", "Got logged out from " + serverLogin );
		_impl.stopListeningToChannel(serverLogin.getSTSession());
	}

	/**
	 * Update the status of a watched user
	 */
	public void updateStatus(STUserInstance watcher, STId watchedUser, String watchedUserCommName,
			STUserStatus status, STAttribute[] attributes) {

		if ( s_logger.isLoggable( Level.FINEST ) )
		{
		    StringBuilder sb = new StringBuilder( "Got status update of ");
		    sb.append(watchedUser).append(", community name: ").append(watchedUserCommName);
		    sb.append(", status: ").append(status.getStatusType()).append(", description: ").append(status.getStatusDescription());
		    sb.append(", watcher: ").append(watcher).append("\n attributes: ").append(attributes);
		    s_logger.logp( Level.FINEST, s_className, "updateStatus", sb.toString() );
		}
		// The impl consumes this event and looks up the stored watch for this watcher and watched
		// user. It then writes the status to that watch's channel, or drops it if no watch is
		// stored or the channel is closed.
		sendEvent(new BLGatewayEvent(this,
				BLGatewayEvent.STATUS_UPDATE, watcher, watchedUser, watchedUserCommName,
				status, attributes));
	}

	// Intercepters

	/* (non-Javadoc)
	 * @see com.pelrara.sametime.core.comparch.STComp#processSTEvent(com.pelrara.sametime.core.comparch.STEvent)
     */
	protected void processSTEvent(STEvent event) {
		if (event instanceof BLGatewayEvent)
			processBLGatewayEvent((BLGatewayEvent) event);
		else
			super.processSTEvent(event);
	}

	private void processBLGatewayEvent(BLGatewayEvent event) {
		// STATUS_UPDATE and any other id match no case, so they pass through here without
		// listeners being called or the event being consumed.
		switch (event.getId()) {
		case BLGatewayEvent.WATCH:
			watchUser(event);
			event.setConsumed(true);
			break;

		case BLGatewayEvent.UNWATCH:
			unwatchUser(event);
			event.setConsumed(true);
			break;

		case BLGatewayEvent.REMOVE_LOGIN:
			removeLogin(event);
			event.setConsumed(true);
			break;
		}
	}

	private void watchUser(BLGatewayEvent event) {
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "watchUser", "Got a watch user event, informing listeners. "
				                  + "Watcher: " + event.getWatcher() + ", watched user: " + event.getWatchedUser() );
		// The size is read on each pass, so a listener added during the loop is also called.
		for (int i = 0; i < _listeners.size(); i++)
			_listeners.get(i).watchUser(event);
	}

	private void unwatchUser(BLGatewayEvent event) {
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "unwatchUser", "Got an unwatch user event, informing listeners. "
				                  + "Watcher: " + event.getWatcher() + ", watched user: " + event.getWatchedUser() );
		for (int i = 0; i < _listeners.size(); i++)
			_listeners.get(i).unwatchUser(event);
	}

	private void removeLogin(BLGatewayEvent event) {
		if ( s_logger.isLoggable( Level.FINEST ) )
		    s_logger.logp( Level.FINEST, s_className, "removeLogin", "Got a remove login event, informing listeners. "
				                  + "Watcher: " + event.getWatcher() );
		for (int i = 0; i < _listeners.size(); i++)
			_listeners.get(i).removeLogin(event);
	}
}
