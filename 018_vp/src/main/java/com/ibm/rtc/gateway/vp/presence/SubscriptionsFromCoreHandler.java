/*
 * Bridges presence requests between the core gateway and the VP side, and carries VP status
 * changes back to the core. Subscribe, fetch, notify and unsubscribe requests are parked on their
 * gateway session under the request ID. Their destination user is then resolved asynchronously by
 * EmailResolver. emailResolved or emailResolveFailed picks the event back up and dispatches it by
 * event type. Watch lists are shared through a two-level map from server name to originator to
 * WatchList. That map is filled as servers log in and subscriptions arrive, and it is moved to
 * another server when one logs out. Status changes of watched users arrive through
 * userStatusChanged and are pushed to the core as notify events.
 */
package com.ibm.rtc.gateway.vp.presence;

import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.rtc.gateway.common.GatewayReturnCodeMessages;
import com.ibm.rtc.gateway.common.GwUtil;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.parsers.GeneralConvertor;
import com.ibm.rtc.gateway.parsers.rpid.RpidRTCHandler;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.vp.external.UserStatus;
import com.ibm.rtc.gateway.vp.external.VPOutPresenceDocConverter;
import com.ibm.rtc.gateway.vp.external.VPPresenceDocument;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.ibm.rtc.gateway.vp.tk.awareness.AwarenessService;
import com.ibm.rtc.gateway.vp.tk.awareness.WatchList;
import com.ibm.rtc.gateway.vp.tk.awareness.WatchListEvent;
import com.ibm.rtc.gateway.vp.tk.awareness.WatchListListener;
import com.ibm.rtc.gateway.vp.tk.blgw.BLGatewayComp;
import com.ibm.rtc.gateway.vp.util.LocateServerListner;
import com.ibm.rtc.gateway.vp.util.VPUtil;
import com.ibm.rtc.gateway.vp.util.config.VPConfigurationReader;
import com.ibm.rtc.gateway.vp.util.resolve.EmailResolver;
import com.ibm.rtc.gateway.vp.util.resolve.EmailResolverListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for subscribe, fetch, notify or unsubscribe request to VP from core
 * 
 */
public class SubscriptionsFromCoreHandler implements PresenceService,
		WatchListListener, EmailResolverListener, VPServerLoginListener,
		LocateServerListner {

	/**
	 * Used as the source class name in every logp, entering and exiting call below.
	 */
	private static String s_className = SubscriptionsFromCoreHandler.class
			.getName();

	/**
	 * Logger bound to the resource bundle that LoggerMultiLangUtil names for this class.
	 */
	private static final Logger s_logger = Logger.getLogger(s_className,
			LoggerMultiLangUtil.getRsrcBundleName(SubscriptionsFromCoreHandler.class));

	/**
	 * Attribute key under which handleNotifyFromCore passes the icon URL taken from the incoming
	 * status.
	 */
	private static final int ICON_ATTR_KEY = 132;

	/**
	 * Created eagerly in the static initializer, so the constructor's login-listener registration
	 * happens as soon as the class is loaded.
	 */
	private static SubscriptionsFromCoreHandler s_instance = new SubscriptionsFromCoreHandler();

	private transient EmailResolver _emailResolver = EmailResolver
			.getInstance();

	private transient GeneralConvertor _convertor = GeneralConvertor
			.getInstance();

	/**
	 * Server name maps to a table of originator user to WatchList. A server's table is created on
	 * login and removed on logout. handleEvent scans every server table for the originator, so
	 * each originator is expected to have a single watch list across all servers. createWatchList
	 * rechecks every table under a lock to keep it that way.
	 */
	private ConcurrentMap<String /* ST server*/, ConcurrentMap<String /* user email */, WatchList>> _server2User2WatchList = new ConcurrentHashMap<String /* ST server*/, ConcurrentMap<String /* user email */, WatchList>>();

	private transient VPServerLoginManager _loginManager = VPServerLoginManager
			.getInstance();

	private transient CoreManager _coreManager = CoreManager.getInstance();

	private transient SessionManager _sessionManager = SessionManager
			.getInstance();

	private SubscriptionsFromCoreHandler() {
		// Registering here routes serverLoggedIn and serverLoggedOut to the singleton, which keeps
		// _server2User2WatchList in step with the set of logged-in servers.
		VPServerLoginManager.getInstance().addServerLoginListener(this);
	}

	public static SubscriptionsFromCoreHandler getInstance() {
		return s_instance;
	}

	/**
	 * All four public entry points only log and hand off to resolveDestUser. The kind of request
	 * travels in the event's type and is acted on later in handleEvent.
	 */
	public void subscribe(SubscriptionEventImpl event) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "subscribe",
					event.toString());

		resolveDestUser(event);
	}

	public void fetch(PresenceEventImpl event) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger
					.logp(Level.FINEST, s_className, "fetch", event.toString());

		resolveDestUser(event);
	}

	public void notify(PresenceEventImpl event) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "notify", event.toString());

		resolveDestUser(event);
	}

	public void unsubscribe(SubscriptionEventImpl event) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "unsubscribe", event
					.toString());

		resolveDestUser(event);
	}

	/**
	 * Stores the event on its gateway session under the request ID, then starts asynchronous
	 * resolution of the destination user. The callbacks find the event again through the same
	 * session ID and request ID. The attribute is therefore set before resolve is called, so it is
	 * present even if the callback runs immediately.
	 */
	private void resolveDestUser(PresenceEvent event) {
		String gwSessionID = event.getSessionID();
		String requestID = event.getRequestID();
		String destUser = event.getDestinationUser();

		GatewaySession session = _sessionManager.getSession(gwSessionID);
		// Without a session the request is dropped here and nothing is reported to the core.
		if (null == session) {
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "resolveDestUser",
						"Session does not exist, returning " + event.toString());

			return;
		}

		session.setAttribute(requestID, event);
		_emailResolver.resolve(destUser, this, gwSessionID, requestID);
	}

	public int getProtocolType() {
		return VPUtil.getProtocolType();
	}

	/**
	 * Nothing is released: server tables and watch lists stay in the map.
	 */
	public void terminate() {
	}

	/**
	 * VP API callback when a watched user status changes
	 */
	public void userStatusChanged(WatchListEvent e) {
		// The watched user carries the core session IDs watching it. One notify event is built for
		// each such session that the session manager returns.
		List sessions = e.getWatchedUser().getCoreSessionIDs();
		for (int i = 0; i < sessions.size(); i++) {
			String sessionID = (String) sessions.get(i);
			GatewaySession session = _sessionManager.notify(sessionID);
			// A null session from _sessionManager.notify skips that session ID and moves on to the
			// next one.
			if (null != session) {
				// The presence document is built for the user ID in the session's destination
				// details, from the watched user's current status.
				String presenceSt = convertToGatewayStatus(session
						.getDestinationUserDetails().getUserId(), e
						.getWatchedUser().getUserStatus());

				// Type 3 is the type handleEvent routes to the notify path. Each event gets a
				// fresh unique request ID from GwUtil and passes the session's destination details
				// before its originator details.
				PresenceEventImpl notifyEvent = new PresenceEventImpl(this,
						3, sessionID,
						GwUtil.getInstance().getUniqueID(), session
								.getDestinationUserDetails(), session
								.getOriginatorUserDetails(), presenceSt);

				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST, s_className,
							"userStatusChanged", session.toString() + notifyEvent);
				_coreManager.notify(notifyEvent);
			}
		}
	}

	/**
	 * Called by EmailResolver on success with the parameters given to resolve in resolveDestUser.
	 */
	public void emailResolved(String email, STId stId, String gwSessionID,
			String requestID) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "emailResolved", new Object[] {
					email, stId, gwSessionID, requestID });

		GatewaySession session = _sessionManager.getSession(gwSessionID);
		if (null == session) {
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "emailResolved",
						"GW session not found. " + gwSessionID);

			return;
		}

		// Removing rather than reading the attribute makes each request single-use: a repeated
		// callback for the same request ID finds nothing and returns.
		PresenceEvent event = (PresenceEvent) session
				.removeAttribute(requestID);
		if (null == event) {
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "emailResolved",
						"Presence event not found. " + session);

			return;
		}
		
		handleEvent(stId, event);

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "emailResolved");
	}

	/**
	 * Finds the originator's existing watch list and the server holding it, then dispatches by
	 * event type.
	 */
	private void handleEvent(STId stId, PresenceEvent event) {
		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder(100);
			sb.append("Resolved user is ");
			sb.append(stId.toString());
			sb.append(", event is: ");
			sb.append(event);
			s_logger.logp(Level.FINEST, s_className, "handleEvent", sb
					.toString());
		}
		
		WatchList wl = null;
		ConcurrentMap<String, WatchList> email2Wl = null;
		String serviceName = null;
		
		// Stops at the first server table that contains the originator. Example: tables A={} and
		// B={u} with originator u give serviceName B and u's list. If no table matches, wl stays
		// null and serviceName holds the last key iterated, or null when the map is empty.
		for (Iterator<String> serverNames = _server2User2WatchList.keySet().iterator(); serverNames.hasNext(); ) {
			serviceName = serverNames.next();
			email2Wl = _server2User2WatchList.get(serviceName);
			// The lookup key is the raw originator user string, the same key createWatchList
			// stores under.
			wl = email2Wl.get(event.getOriginatorUser());
			if (wl != null) {
				break;
			}
		}

		// Type 3 is notify, 1 subscribe, 2 unsubscribe and 5 fetch. Any other type is logged and
		// dropped without a reply to the core.
		switch (event.getEventType()) {
		case 3:
			// The notify path ignores wl; it pushes status outward through BLGatewayComp.
			handleNotifyFromCore(stId, event);
			break;

		case 1:
			handleSubscribeFromCore(stId, wl, serviceName, event);
			break;

		case 2:
			// The argument order differs from the subscribe call: the server name comes first
			// here.
			handleUnsubscribeFromCore(serviceName, wl, stId, event);
			break;

		case 5:
			respondToCoreFetch(stId, event, wl);
			break;

		default:
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "handleEvent",
						"Event type not supported, returning. " + event);
			
			return;
		}
	}

	/**
	 * Failure callback from EmailResolver. The parked event is removed and sent back to the core
	 * with status 4 and a reason carrying the resolver's error code, through the core call that
	 * matches its type.
	 */
	public void emailResolveFailed(String email, int errorCode, String gwSessionID,
			String requestID) {
		GatewaySession session = _sessionManager.getSession(gwSessionID);
		if (null == session) {
			if (s_logger.isLoggable(Level.FINE)) {
				StringBuilder sb = new StringBuilder(100);
				sb.append("GW session not found. ");
				sb.append(email);
				sb.append(" ");
				sb.append(errorCode);
				sb.append(" ");
				sb.append(gwSessionID);
				sb.append(" ");
				sb.append(requestID);
				s_logger
						.logp(Level.FINE, s_className, "emailResolveFailed", sb
								.toString());
			}

			return;
		}

		PresenceEvent e = (PresenceEvent) session.removeAttribute(requestID);
		if (null == e) {
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "emailResolveFailed",
						"Presence event not found. " + session);

			return;
		}

		e.setStatus(4);
		e.setReason("Resolve failed due to " + errorCode);
		
		if (s_logger.isLoggable(Level.SEVERE))
			s_logger.logp(Level.SEVERE, s_className, "emailResolveFailed",
					session.toString() + e);

		String gatewaySessionID = session.getSessionID();
		// The community name is paired with the session ID for the session manager, as the
		// successful notify and unsubscribe paths also do.
		String serverName = _loginManager.getCommunity().getName();
		
		// Types other than 1, 2, 3 and 5 fall through with no report to the core.
		switch (e.getEventType()) {
		case 3:
			_sessionManager.onNotify(gatewaySessionID, serverName);
			_coreManager.onNotify((PresenceEventImpl) e);
			break;

		case 1:
			// For subscribe and fetch only the core is told. The session manager hears only about
			// notify and unsubscribe, matching the handlers.
			_coreManager.onSubscribe((SubscriptionEventImpl) e);
			break;

		case 2:
			_sessionManager.onUnsubscribe(gatewaySessionID, serverName);
			_coreManager.onUnsubscribe((SubscriptionEventImpl) e);
			break;

		case 5:
			_coreManager.onFetch((PresenceEventImpl) e);
			break;
		}
	}
	
	/**
	 * Each login installs an empty table. A repeated login under the same server name replaces the
	 * existing table together with the watch lists in it.
	 */
	public void serverLoggedIn(VPServerLogin vpLogin) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "serverLoggedIn",
				"Server " + vpLogin + "is logged in");
		
		ConcurrentMap<String /* user email */, WatchList> emailToWl = new ConcurrentHashMap<String /* user email */, WatchList>();
		_server2User2WatchList.put(vpLogin.getServerName(), emailToWl);
	}
	
	/**
	 * Removes the logged-out server's table and moves each of its watch lists to a server chosen
	 * by getRandomServerForNewRequest.
	 */
	public void serverLoggedOut(VPServerLogin vpLogin) {
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "serverLoggedOut",
				"Server " + vpLogin + "is logged out");

		ConcurrentMap<String /* user email */, WatchList> wlTable = _server2User2WatchList.remove(vpLogin.getServerName());
		// Checked after the removal: when no server table remains, the lists are not moved.
		if (_server2User2WatchList.isEmpty()) {
			// there is no need to re-route watch lists from the server 
			// which is logged out.
			return;
		}
		
		if (null == wlTable && s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "serverLoggedOut",
			"The server is not found in the table");
		}
		if (null == wlTable)
			return;

		VPServerLogin newServer;
		ConcurrentMap<String, WatchList> newServerTable = null;
		
		// A server is chosen per entry, so the originators of one logged-out server can be spread
		// over several servers.
		for (Iterator<String> i = wlTable.keySet().iterator(); i.hasNext();) {
			String originatorEmail = i.next();
			WatchList wl = wlTable.get(originatorEmail);
			newServer = _loginManager.getRandomServerForNewRequest();

			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST, s_className, "serverLoggedOut",
						"Transferring watch lists of " + wl.getWatcher()
						+ " from server" + vpLogin.getServerName()
						+ "to " + newServer);

			newServerTable = _server2User2WatchList.get(newServer.getServerName());

			if (null == newServerTable) {
				newServerTable = new ConcurrentHashMap<String /* user email */, WatchList>();
			}

			// Builds a new list for the old list's watcher on the new server's session. The helper
			// also stores it under the new server name in _server2User2WatchList.
			WatchList newWl = createWatchListOnFaileover(
			newServer, originatorEmail, wl);
			newServerTable.put(originatorEmail, newWl);

			// Called on the new list with the new server's session only after the list is stored
			// and has this handler as listener.
			newWl.renewWatchList(newServer.getSTSession(), true);
		}
	}

	/**
	 * Process a subscribe request from core to VP
	 * 
	 */
	private void handleSubscribeFromCore(STId stId, WatchList wl, String wlHostName,
			PresenceEvent e) {
		// With an empty exclude list the user is added at once. Otherwise the login manager
		// locates the user's home server asynchronously, and serverLocated or locatedServerFailed
		// continues the request. Those callbacks read wl, host name and event from the
		// three-element array by position, so the order built here must be kept.
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "handleSubscribeFromCore");
				
		if (VPConfigurationReader.getInstance().getExcludeListSize() == 0) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "handleSubscribeFromCore", "excluded servers list is empty");
			}
			addUser(stId, wl, wlHostName, e);
		} else {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "handleSubscribeFromCore", "Excluded servers are found.");
			}
			Object[] locatorParams = new Object[] { wl, wlHostName, e };
			_loginManager.getHomeServerForNewRequest(this, stId, locatorParams);
		}

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "handleSubscribeFromCore");
	}

	/**
	 * Returns the originator's existing list or creates one. The fast path reads the wlHostName
	 * table without locking. The locked section rechecks every server table, so concurrent
	 * subscribes for one originator don't both create a list.
	 */
	private WatchList createWatchList(String wlHostName, PresenceEvent e) {
		STUserInstance sametimeWatcher = VPUtil.getSTUserInstance(e
				.getOriginatorUser(), e.getOriginatorCommunityName());

		// The server is picked before any lookup, even when an existing list is returned. A new
		// list is created on this server, which need not be wlHostName.
		VPServerLogin vpServerLogin = _loginManager
				.getRandomServerForNewRequest();
		STSession stSession = vpServerLogin.getSTSession();

		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("Creating watch list for ");
			sb.append(sametimeWatcher);
			sb.append(", request going to server ");
			sb.append(stSession);
			s_logger.logp(Level.FINEST, s_className, "createWatchList", sb
					.toString());
		}

		ConcurrentMap<String /* user email */, WatchList> wlTable000 = _server2User2WatchList.get(wlHostName);
		WatchList wl = wlTable000.get(e.getOriginatorUser());
		
		if (null != wl) return wl;
		
		synchronized (this) {
			for (ConcurrentMap<String /* user email */, WatchList> table : _server2User2WatchList.values()) {
				wl = table.get(e.getOriginatorUser());
				if (null != wl) return wl;
			}
			
			// The awareness component is fetched from the session by its name string. The new list
			// reports back to this handler through userStatusChanged.
			AwarenessService awarenessService = (AwarenessService)stSession.getCompApi("com.ibm.rtc.gateway.vp.tk.awareness.AwarenessComp");
			
			wl = awarenessService.createWatchList(sametimeWatcher);
			wl.addWatchListListener(this);

			ConcurrentMap<String /* user email */, WatchList> wlTable = _server2User2WatchList.get(vpServerLogin.getServerName());
			// A missing table is created here and installed by the put below; the lock makes this
			// check-and-put atomic among creators.
			if (null == wlTable)
				wlTable = new ConcurrentHashMap<String /* user email */, WatchList>();

			wlTable.put(e.getOriginatorUser(), wl);
			_server2User2WatchList.put(vpServerLogin.getServerName(), wlTable);

			return wl;
		}
	}

	/**
	 * Failover variant: no existence check and no lock. It always creates a new list for oldWl's
	 * watcher on the given server and stores it under the given originator.
	 */
	private WatchList createWatchListOnFaileover(VPServerLogin newConsumerLogin,
			String origenatorEmail, WatchList oldWl) {
		STUserInstance sametimeWatcher = oldWl.getWatcher();

		STSession stSession = newConsumerLogin.getSTSession();

		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder(200);
			sb.append("Failover state: Creating watch list for ");
			sb.append(sametimeWatcher);
			sb.append(", request going to server ");
			sb.append(stSession);
			s_logger.logp(Level.FINEST, s_className,
					"createWatchListOnFaileover", sb.toString());
		}

		AwarenessService awarenessService = (AwarenessService)stSession.getCompApi("com.ibm.rtc.gateway.vp.tk.awareness.AwarenessComp");
		WatchList newWl = awarenessService.createWatchList(sametimeWatcher);

		newWl.addWatchListListener(this);

		ConcurrentMap<String /* user email */, WatchList> wlTable = _server2User2WatchList
				.get(newConsumerLogin.getServerName());
		if (null == wlTable)
			wlTable = new ConcurrentHashMap<String, WatchList>();

		wlTable.put(origenatorEmail, newWl);
		_server2User2WatchList.put(newConsumerLogin.getServerName(), wlTable);

		return newWl;
	}

	/**
	 * Process an unsubscribe request from core to VP
	 * 
	 */
	private void handleUnsubscribeFromCore(String wlHostName, WatchList wl,
			STId stId, PresenceEvent e) {

		// Both branches set a status and then tell the session manager and the core. A missing
		// watch list yields status 1 with a reason instead of being dropped.
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "handleUnsubscribeFromCore",
					new Object[] { wl, stId, e });

		String sessionID = e.getSessionID();
		if (null == wl) {
			e.setStatus(1, "Watch list not found");
			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className,
						"handleUnsubscribeFromCore",
						"Watch list not found " + e);

		} else {
			// When removeUser returns true, the originator's entry is dropped from the host
			// server's table, so a later subscribe creates a fresh list through createWatchList.
			if (wl.removeUser(stId, sessionID)) {
				String originatorEmail = VPUtil.convertExternalUserToEmail(e
						.getOriginatorUser());
				_server2User2WatchList.get(wlHostName).remove(originatorEmail);
			}

			e.setStatus(0);
		}

		_sessionManager.onUnsubscribe(sessionID, _loginManager.getCommunity()
				.getName());
		_coreManager.onUnsubscribe((SubscriptionEventImpl) e);

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "processCoreUnsubscribe");
	}

	/**
	 * Process a notify request from core
	 * 
	 * @param stID
	 *            the STID
	 * @param e
	 *            a presence event
	 */
	private void handleNotifyFromCore(STId stID, PresenceEvent e) {
		// Parses the status carried by the event and pushes it outward with the icon URL under
		// ICON_ATTR_KEY. The watcher and the watched-user ID come from two session attributes.
		if (s_logger.isLoggable(Level.FINER))
			s_logger
					.entering(s_className, "handleNotifyFromCore", new Object[] {
							stID, e });

		String sessionID = e.getSessionID();

		UserStatus userSt = getUserStatus(e);
		String avatarId = userSt.getIconURL();

		BLGatewayComp comp = BLGatewayComp.getInstance();

		// Update Sametime status
		GatewaySession session = _sessionManager.getSession(sessionID);
		// With no session, status 7 is reported, but the session manager's onNotify is still
		// called first, as on the success path.
		if (null == session) {
			_sessionManager.onNotify(sessionID, _loginManager.getCommunity()
					.getName());
			e.setStatus(7);

			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className,
						"handleNotifyFromCore", "GW session not found. " + e);

			_coreManager.onNotify((PresenceEventImpl) e);

			return;
		}

		// These attribute names must match what is stored on the session elsewhere. The casts
		// assume STId and STUserInstance.
		STId watchedUserSTId = (STId) session.getAttribute("VP watched user ST ID");
		STUserInstance watcherSTUserInst = (STUserInstance) session
				.getAttribute("VP watcher ST user instance");

		// Type and description come from the parsed status; the middle argument is passed as 0.
		STUserStatus userStatus = new STUserStatus(userSt.getStatusType(),
				0, userSt.getStatusDescription());

		comp.updateStatus(watcherSTUserInst, watchedUserSTId, e
				.getOriginatorCommunityName(), userStatus, new STAttribute[] {
			new STAttribute(ICON_ATTR_KEY, avatarId)
		});
		
		// The session manager is told before the core is given status 0.
		_sessionManager.onNotify(sessionID, _loginManager.getCommunity()
				.getName());

		e.setStatus(0);
		_coreManager.onNotify((PresenceEventImpl) e);

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "handleNotifyFromCore");
	}

	/**
	 * Process a fetch request from core
	 * 
	 * @param stID
	 *            the user
	 * @param e
	 *            a presence event
	 */
	private void respondToCoreFetch(STId stID, PresenceEvent e, WatchList wl) {
		// Without a watch list the fetch is answered with status 1 and an empty user status
		// string.
		if (null == wl) {
			e.setStatus(1, "Watch list not found");
			((PresenceEventImpl) e).setUserStatus("");

			if (s_logger.isLoggable(Level.FINE))
				s_logger.logp(Level.FINE, s_className, "respondToCoreFetch",
						"Watch list not found " + e);

			_coreManager.onFetch((PresenceEventImpl) e);

			return;
		}

		// Reads the current status for the resolved ID. convertToGatewayStatus turns a null result
		// into type 0 with description "closed".
		STUserStatus userStatus = wl.getUserStatus(stID);

		String presenceSt = convertToGatewayStatus(e.getDestinationUser(),
				userStatus);

		e.setStatus(0);
		((PresenceEventImpl) e).setUserStatus(presenceSt);

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "respondToCoreFetch", e
					.toString());

		_coreManager.onFetch((PresenceEventImpl) e);
	}

	/**
	 * Convert a Sametime user state to gateway state
	 * 
	 * @param user
	 *            the user name
	 * @param aStStatus
	 *            the Sametime status
	 * @return gateway status as string
	 */
	private String convertToGatewayStatus(String user, STUserStatus aStStatus) {
		// Example: a null status for user u becomes UserStatus(u, 0, "closed") before
		// VPOutPresenceDocConverter serializes it into the string returned.
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "convertToGatewayStatus",
					new Object[] { user, aStStatus });

		short type;
		String statusDescription;

		if (aStStatus == null) {
			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST, s_className,
						"convertToGatewayStatus", "Sametime user status is NULL");

			type = 0;
			statusDescription = "closed";
		} else {
			type = aStStatus.getStatusType();
			statusDescription = aStStatus.getStatusDescription();
		}

		UserStatus userStatus = new UserStatus(user, type, statusDescription);

		String presenceSt = new VPOutPresenceDocConverter()
				.createPresenceDocument(userStatus);

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "convertToGatewayStatus", presenceSt);

		return presenceSt;
	}

	/**
	 * Constructs a UserStatus object from a presence event
	 * 
	 * @param e
	 *            a presence event
	 * @return a user status
	 */
	private UserStatus getUserStatus(PresenceEvent e) {
		if (s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "getUserStatus", e);

		// A non-empty status string is parsed through RpidRTCHandler into a VPPresenceDocument. A
		// null or empty string yields type 0 with an empty description for the originator.
		UserStatus status = null;
		String presenceSt = (String) e.getUserStatus();
		if (null != presenceSt && !presenceSt.equals("")) {
			VPPresenceDocument doc = new VPPresenceDocument();
			RpidRTCHandler handler = new RpidRTCHandler(doc);

			status = (UserStatus) _convertor.parse(presenceSt, handler);
		} else {
			status = new UserStatus(e.getOriginatorUser(), (short) 0,
					"");
		}

		// A null description becomes "", so handleNotifyFromCore always passes a non-null
		// description to STUserStatus.
		if (status.getStatusDescription() == null)
			status.setStatusDescription("");

		if (s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className, "getUserStatus " + status);

		return status;
	}
	/**
	 * Cancelling a subscription does nothing in this handler.
	 */
	public void cancelSubscribe(PresenceEventImpl event) {
	}

	/**
	 * Reached only from the subscribe path, so params[2] is the subscribe event and the cast to
	 * SubscriptionEventImpl holds. It is reported with status 3 and a reason taken from
	 * GatewayReturnCodeMessages.
	 */
	public void locatedServerFailed(STId userRequiringLocation, Object[] params) {
		PresenceEvent event = (PresenceEvent)params[2];
		event.setStatus(3);
		event.setReason(
				"Falied to send a message due to " + GatewayReturnCodeMessages.getInstance().getGwDesc(3));
		if (s_logger.isLoggable(Level.FINE))
			s_logger.logp(Level.FINE, s_className, "serverLocated", "Located server failed.");
		GatewaySession session = _sessionManager.getSession(event.getSessionID());
		if (null != session)
			session.removeAttribute(event.getRequestID());
		_coreManager.onSubscribe((SubscriptionEventImpl)event);
	}

	/**
	 * params holds wl, host name and event in the order handleSubscribeFromCore built them.
	 */
	public void serverLocated(VPServerLogin serverLocated, STId userRequiringLocation, Object[] params) {
		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Received home server is ");
			sb.append(serverLocated);
			sb.append("for user");
			sb.append(userRequiringLocation);
			s_logger.logp(Level.FINEST, s_className, "serverLocated", sb.toString());
		}
		WatchList wl = (WatchList)params[0];
		String wlHostName = (String)params[1];
		PresenceEvent event = (PresenceEvent) params[2];

		// A null server means the user's home server is excluded. The subscribe is rejected with
		// status 15 and its reason, and no watch list is touched.
		if (null == serverLocated) {
			if (s_logger.isLoggable(Level.FINE)) {
				StringBuilder sb = new StringBuilder(100);
				sb.append("The server ");
				sb.append(serverLocated);
				sb.append(" is in exclude list. The subscribe request for ");
				sb.append(userRequiringLocation);
				sb.append(" will be rejected");
				s_logger.logp(Level.FINE, s_className, "serverLocated", sb.toString());
			}
			GatewaySession session = _sessionManager.getSession(event.getSessionID());
			event.setStatus(15);
			event.setReason("Subscribe failed due to " + GatewayReturnCodeMessages.getInstance().getGwDesc(15));
			if (null != session)
				session.removeAttribute(event.getRequestID());
			_coreManager.onSubscribe((SubscriptionEventImpl)event);
			return;
		}
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "serverLocated", "The server " 
					+ serverLocated 
					+ " is not in the exclude list. Going to add user to watch list.");
		}
		addUser(userRequiringLocation, wl, wlHostName, event);
	}
	
	/**
	 * Creates the list when none was found, answers the core with status 0, and only then adds the
	 * user to the list.
	 */
	private void addUser(STId stId, WatchList wl, String wlHostName, PresenceEvent event) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "addUser", new Object[] {wl, wlHostName, event });
		}
		if (null == wl)
			wl = createWatchList(wlHostName, event);

		event.setStatus(0);
		_coreManager.onSubscribe((SubscriptionEventImpl) event);
		// The session ID given here is the one removeUser takes back on unsubscribe.
		wl.addUser(stId, event.getSessionID());
		
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "addUser");
		}
	}
}
