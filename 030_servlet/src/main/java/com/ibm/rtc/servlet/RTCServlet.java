/*
 * Serves a polled real-time collaboration protocol over HTTP. service picks a handler from the
 * HTTP method (or an indirect method on the request) and the resource type: join, leave, eject,
 * abort-update or get-update. Every handler works on the selector map kept in the caller's HTTP
 * session, which maps real-time session ids to Selector versions. Handlers lock the HTTP session
 * while they read or change that map or the membership. A static ejection cache holds EjectMemento
 * entries keyed by session and user, so later requests from ejected or displaced users get a
 * specific error. init must run first: it registers this servlet with the messaging bridge, takes
 * the UpdateController and reads the large-meeting delay settings, and cluster peers then reach
 * onFullUpdateRequest.
 */
package com.ibm.rtc.servlet;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.accesscontrol.AccessControlFactory;
import com.ibm.rtc.accesscontrol.ApplicationAccessException;
import com.ibm.rtc.accesscontrol.ResourceAccess;
import com.ibm.rtc.common.util.Cache;
import com.ibm.rtc.config.Configuration;
import com.ibm.rtc.messaging.MessageBridgeException;
import com.ibm.rtc.messaging.MessagingBridge;
import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.InvalidSessionException;
import com.ibm.rtc.polled.InvalidVersionException;
import com.ibm.rtc.polled.MapFactory;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionData;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.RemoteChangeRequestListener;
import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.polled.ThreadLocalRequest;
import com.ibm.rtc.polled.UpdateController;
import com.ibm.rtc.polled.UpdateInterpreter;
import com.ibm.rtc.polled.ext.ExtManager;
import com.ibm.rtc.servlet.EjectMemento.Reason;
import com.ibm.rtc.servlet.ResponseFactory.Status;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Of the two RemoteChangeRequestListener callbacks, only onFullUpdateRequest does any work; the
 * remote change callback is left empty.
 */
public class RTCServlet extends HttpServlet implements RemoteChangeRequestListener {

	private static final long serialVersionUID = 2398190569665440674L;

	/**
	 * Name under which Cache.getInstance finds or creates the ejection cache, so every servlet
	 * instance shares the same entries.
	 */
	private static final String EJECT_SERVICE_CACHE = "services/cache/ejections";
	/**
	 * Used for both numeric cache arguments when the configuration has no
	 * "rtc4web.ejectionTimeout" value.
	 */
	private static final int EJECT_SERVICE_CACHE_TTL = 300;
	/**
	 * Update bodies longer than this many raw bytes are gzip-compressed, but only when the
	 * client's Accept-Encoding mentions gzip.
	 */
	private static final int GZIP_THRESHOLD = 512;

	/**
	 * Assigned in init and null before it; doJoinSession checks for null before binding, but the
	 * other handlers call it directly.
	 */
	transient UpdateController updateController = null;
	/**
	 * Static, so one cache serves every request thread and instance. Mementos written here by join
	 * and eject are read back by service to choose the error status for a rejected request.
	 */
	private static final Cache ejectionMap = Cache.getInstance(
			EJECT_SERVICE_CACHE,
			Configuration.getConfiguration().getInteger("rtc4web.ejectionTimeout", EJECT_SERVICE_CACHE_TTL),
			Configuration.getConfiguration().getInteger("rtc4web.ejectionTimeout", EJECT_SERVICE_CACHE_TTL)
	);

	/**
	 * Milliseconds of the large-meeting delay in doGetUpdate; init replaces it with
	 * "RtcLargeMeetingDelay", and a value of zero or less turns that delay off.
	 */
	private long delayTime = 5000;
	/**
	 * A session's user count must be strictly greater than this value (from
	 * "RtcLargeMeetingUserThreshold" after init) before the large-meeting delay can apply.
	 */
	private long delayUserCount = 100;

	static Logger logger = Logger.getLogger(RTCServlet.class.getName());

	public void init() throws ServletException {
		super.init();
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "init");
		}
		
		
		// The returned instance is discarded; the call only obtains the extension manager
		// singleton before any request arrives.
		ExtManager.getInstance();
		MessagingBridge b =  MessagingBridge.getInstance();
		// Registration is what makes the bridge call onFullUpdateRequest and onRemoteChangeRequest
		// on this servlet.
		b.addRemoteChangeListener(this);

		updateController = UpdateController.getInstance();
		
		// Both settings are read once here, so later configuration changes take effect only after
		// the servlet is initialised again.
		delayTime = Configuration.getConfiguration().getInteger("RtcLargeMeetingDelay", 5000); 
		delayUserCount = Configuration.getConfiguration().getInteger("RtcLargeMeetingUserThreshold", 100); 
		

		// The result is discarded here; destroy later calls the same factory method and clears the
		// map it returns.
		MapFactory.createMap();

		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "init");
		}

	}

	public void destroy() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "destroy");
		}
		try {
			// The bridge is shut down before the map is cleared; if either throws, the failure is
			// only logged and the finally block still runs super.destroy.
			MessagingBridge.getInstance().shutdown();
			MapFactory.createMap().clear();
		} catch (Exception e) {
			logger.warning("Exception caught while shutting down resources: " + e.getMessage());
		} finally {
			super.destroy();
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "destroy");
		}
	}

	/*
	 * Dispatches GET update requests, PUT join/endUpdate requests and
	 * DELETE leave/eject requests.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A GET carrying a "method" parameter is not treated as an update poll; it falls through
		// to the indirect PUT and DELETE checks below.
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "service");
		}

		// request and response vehicles
		RTCRequest rr = new RTCRequest(request);
		RTCResponse rp = new RTCResponse(response);

		if (logger.isLoggable(Level.FINEST)) {
			rr.dumpRequestDetails(Level.FINEST);
		}

			
		try 
			{
			
			
			// Stores the raw request for code further down this thread; the finally block clears
			// it so a pooled thread does not carry it into its next request.
			ThreadLocalRequest.set(request);
			
			if (rr.getMethod().equalsIgnoreCase("GET") && rr.getParameter("method") == null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("servicing GET ...");
				}
				Map selMap = rr.getSelectorMap();
				if (selMap != null) {
					// Locked on the HTTP session so joins and leaves on other threads cannot
					// change the map while each session id in it is checked. A failed authenticity
					// or access check throws into the catch blocks below. An empty map skips all
					// checks, and doGetUpdate then reports that the user is no longer joined.
					synchronized (rr.getSession()) {
						Iterator selMapIt = selMap.keySet().iterator();
						for (; selMapIt.hasNext();) {
							String sessionId = (String) selMapIt.next();
							rr.validateAuthenticity();
							rr.getAccess(sessionId);
						}
					}
				} else {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("servicing GET UPDATE - selMap is NULL");
					}
				}
				doGetUpdate(rr, rp);
			} else if (rr.getMethod().equalsIgnoreCase("PUT") || rr.isIndirectMethod("PUT")) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("servicing PUT ...");
				}

				// Joining checks authenticity and access first, then looks in the ejection cache.
				// Only an EXPLICIT_EJECT memento refuses the join with 400, until the cache drops
				// the entry. REMOTE_LOGIN and SESSION_ENDED mementos do not block a rejoin here.
				if (rr.getResourceType().equals("user")) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("servicing PUT user ...");
					}

					rr.validateAuthenticity();
					rr.getAccess(false, true);
					
					String key = EjectMemento.generateKey( rr.getSessionId(), rr.getUser() );
					EjectMemento memento = (EjectMemento) ejectionMap.get(key);
					if ( memento != null) {
						if ( memento.getReason() == EjectMemento.Reason.EXPLICIT_EJECT ) {
							throw new ApplicationAccessException(HttpServletResponse.SC_BAD_REQUEST,
									memento.getFormattedReason(), rr.getSessionId());
						}	
					}
					
					doJoinSession(rr, rp);
				} else if (rr.getResourceType().equals("endUpdate")) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("servicing DELETE endUpdate ...");
					}
					// Cancels the pending update poll for this HTTP session's selector map;
					// doAbortUpdate itself writes no response body.
					doAbortUpdate(rr, rp);
				}  else {
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning("request not processed:");
						rr.dumpRequestDetails(Level.WARNING);
					}
				}

			} else if (rr.getMethod().equalsIgnoreCase("DELETE") || rr.isIndirectMethod("DELETE")) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("servicing DELETE ...");
				}
				if (rr.getResourceType().equals("eject")) {

					// Access is checked before doEjectUser runs, and doEjectUser then requires
					// full access to the ejectUser resource on top of this. Leaving a session, in
					// the next branch, has no access check here.
					rr.getAccess(true, false);
					doEjectUser(rr, rp);
				} else if (rr.getResourceType().equals("user")) {
					doLeaveSession(rr, rp);
				}
			} else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("request not processed:");
					rr.dumpRequestDetails(Level.WARNING);
				}
			}
		} catch (AuthTimeoutException te) {
			// An expired authentication gets a delayed 400 with USER_NO_LONGER_AUTHENTIC rather
			// than going through the access-denied handling below.
			rr.delayResponse(updateController, rp);
			rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.USER_NO_LONGER_AUTHENTIC, te.getMessage());
			logger.warning("ACCESS user[" + te.getUserName() + "] is no longer authentic");
		} catch (ApplicationAccessException e1) {
			// Picks the denial status from the ejection cache. An explicit ejection unbinds that
			// session's selector and reports USER_EJECTED. An ended session does the same with
			// SESSION_ENDED. Any other case falls through to the remote-login and reason-code
			// checks.
			String user = rr.getUser();
			String sessionId = e1.getSessionId();

			EjectMemento ema = (EjectMemento) ejectionMap.get(EjectMemento.generateKey(sessionId, user));
			if (ema != null &&  ema.getReason() == EjectMemento.Reason.EXPLICIT_EJECT) {
				this.updateController.unbindSelector(rr.getSelectorMap(), e1.getSessionId(), false);

				rr.delayResponse(updateController, rp);

				rp.sendErrorResponse(e1.getSessionId(),  HttpServletResponse.SC_BAD_REQUEST, Status.USER_EJECTED, new Object[]{user, e1.getSessionId(), ema.getFormattedReason()});
				logger.warning(MessageFormat.format(Status.USER_EJECTED.getReason(), new Object[]{user, e1.getSessionId(), ema.getFormattedReason()}));

			} else if ( ema != null && ema.getReason() == EjectMemento.Reason.SESSION_ENDED ) {

				// Removing the memento makes SESSION_ENDED a one-time report: the next denied
				// request for this session and user takes the generic path instead.
				ejectionMap.remove(ema.getKey());

				this.updateController.unbindSelector(rr.getSelectorMap(), e1.getSessionId(), false);

				rr.delayResponse(updateController, rp);

				rp.sendErrorResponse(e1.getSessionId(),  HttpServletResponse.SC_BAD_REQUEST, Status.SESSION_ENDED, new Object[]{user, e1.getSessionId(), ema.getFormattedReason()});
				logger.warning(MessageFormat.format(Status.SESSION_ENDED.getReason(), new Object[]{user, e1.getSessionId(), ema.getFormattedReason()}));


			} else {
				
				// rr.getUser() can differ from the principal name, so the cache is also searched
				// under the principal name, which is the key doJoinSession writes for
				// REMOTE_LOGIN. A hit consumes the memento and marks this HTTP session with
				// "ejectedUser".
				if ( rr.getUserPrincipal() != null) {
				
					ema = (EjectMemento) ejectionMap.get(EjectMemento.generateKey(sessionId, rr.getUserPrincipal().getName()));
					if ( ema != null ) {
						ejectionMap.remove(ema.getKey());
						rr.getSession().setAttribute("ejectedUser", "remoteLogin");
					}
				} 
								
				// The attribute is not cleared on this path, so once it is set every later denied
				// request in this HTTP session reports USER_LOGGED_IN_ELSEWHERE.
				if ( rr.getSession().getAttribute("ejectedUser") != null ) {		
					rr.delayResponse(updateController, rp);
					rp.sendErrorResponse(e1.getSessionId(), HttpServletResponse.SC_BAD_REQUEST, Status.USER_LOGGED_IN_ELSEWHERE, new Object[] {rr.getUser()});
					logger.warning(MessageFormat.format(Status.USER_LOGGED_IN_ELSEWHERE.getReason(), new Object[] {rr.getUser()} ));
				} else if ( e1.getReasonCode() == Status.SESSION_LOCKED.getStatus() ) {		
					rr.delayResponse(updateController, rp);
					rp.sendErrorResponse(e1.getSessionId(), e1.getStatusCode(), Status.SESSION_LOCKED, new Object[] {rr.getUser(), e1.getSessionId()});
					logger.warning(MessageFormat.format(Status.SESSION_LOCKED.getReason(), new Object[] {rr.getUser(), e1.getSessionId()} ));
				} else if ( e1.getReasonCode() == Status.ACCESS_BLOCKED.getStatus() ) {		
					rr.delayResponse(updateController, rp);
					rp.sendErrorResponse(e1.getSessionId(), e1.getStatusCode(), Status.ACCESS_BLOCKED, new Object[] {rr.getUser(), e1.getSessionId()});
					logger.warning(MessageFormat.format(Status.ACCESS_BLOCKED.getReason(), new Object[] {rr.getUser(), e1.getSessionId()} ));			
				} else {
					// The fallback denial USER_HAS_NO_ACCESS is logged only at FINER, unlike the
					// cases above, which log a warning.
					rr.delayResponse(updateController, rp);
					rp.sendErrorResponse(e1.getSessionId(), e1.getStatusCode(), Status.USER_HAS_NO_ACCESS, new Object[] {rr.getUser(), e1.getMessage()});
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(MessageFormat.format(Status.USER_HAS_NO_ACCESS.getReason(), new Object[] {rr.getUser(), e1.getSessionId()} ));
					}
				}

			}
				
		} catch (Exception e) {
			// Any other failure is written to FFDC together with the request, selector map,
			// cookies and both socket endpoints, then answered with a delayed 400 naming the path.
			rr.dumpRequestDetails(Level.WARNING);
			FFDCFilter.processException(e, "RTCServlet", "getUpdate", new Object[] { "request: " + rr, "selectorMap: " + rr.getSelectorMap(), "cookies: begin", rr.getCookies(), "cookies:end", "IP INFO: Begin", "remote: " + rr.getRemoteAddr(), "remote: " + rr.getRemotePort(), "local: " + rr.getLocalAddr(), "local: " + rr.getLocalPort(), "IP INFO: End" });
			rr.delayResponse(updateController, rp);
			rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.RTC_ERROR_PROCESSING_REQUEST, rr.getPathInfo());
		} finally {
			// The thread-local is both removed and set to null.
			ThreadLocalRequest.remove();
			ThreadLocalRequest.set(null);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "service");
		}
	}

	/**
	 * Adds the user to the requested real-time session, or treats the request as a rejoin that
	 * changes nothing when the selector map already holds that id. It then resets cookies for the
	 * update mode and writes the user-info JSON with the access nonce. Failures become error
	 * responses here, so only IOException leaves the method.
	 */
	public void doJoinSession(RTCRequest rr, RTCResponse rp) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doJoinSession", rr.getUser());
		}

		JSONObject info = null;
		try {
			synchronized (rr.getSession()) {
				if (logger.isLoggable(Level.FINE)) {
					rr.dumpHttpSessionInfo(Level.FINE, "PRE-JOIN");
				}
				
				// Repairs the join state before the selector map is read, so the decisions below
				// see the repaired map.
				rr.repairInvalidJoinState();
				
				// Get or create selectormap
				Map selMap = rr.getSelectorMap();
				// The first join in an HTTP session creates the selector map and stores it on the
				// request; later joins add to the same map.
				if ( selMap == null) {				
					rr.setSelectorMap(new HashMap());
					selMap = rr.getSelectorMap();
				}
								
				if (false == selMap.containsKey(rr.getSessionId()) ) {
					RealTimeSession rs = rr.getRealTimeSession(null, null);					
					
				
					// An authenticated user who already has a UserMap entry in this session is
					// treated as logged in elsewhere. A REMOTE_LOGIN memento is keyed by principal
					// name, the old membership and access are removed, and access is checked
					// again. Example: principal p1 joins from browser A and then browser B; when
					// A's next request is denied, service finds the (sid, p1) memento and answers
					// USER_LOGGED_IN_ELSEWHERE.
					if ( ( rr.getUserPrincipal() != null) && ( null != rs.getMapAttribute("UserMap", rr.getUser())) ) {
						logger.warning("CHANGE ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "] sid["+ rs.getId() +"] forcing removal, resetting access control");

						EjectMemento ema = EjectMemento.create(rr.getSessionId(), rr.getUserPrincipal().getName(), rr.getUserPrincipal().getName(), EjectMemento.Reason.REMOTE_LOGIN);
						ejectionMap.put(ema.getKey(), ema);					
						
						rs.removeUser(rr.getUser());
						AccessControlFactory.invalidateUserSession(rr.getUser(), rs.getId());
						rr.getAccess(false, true);						
					}	
					
					if (updateController != null) {
						// Binding puts this session's selector into the map; addUser then
						// registers the user under this HTTP session id, the same pair
						// doLeaveSession later removes.
						updateController.bindSelector(selMap, rs);
					}
					rs.addUser(rr.getUser(), rr.getSession().getId());					
					info = getUserInfo(rr);					
					// The info is stored in the UserMap under "<user>.userInfo" before the nonce
					// is added, so the nonce goes only to this client and is not shared through
					// the map.
					rs.setMapAttribute("UserMap", rr.getUser() + ".userInfo", info.serialize());
					
					// The handler shares this selMap instance, so when the HTTP session drops it
					// the user is removed from every session bound at that time.
					rr.setTimeoutHandler(new TimeoutHandler(rr.getUser(), selMap));
					info.put("Rtc4web-Nonce", rr.getAccessNonce());

				} else {
					info = getUserInfo(rr);
					info.put("Rtc4web-Nonce", rr.getAccessNonce());
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("user[" + rr.getUser() + "]/[" + rr.getSession().getId() + "] re-joining session[" + rr.getSessionId() + "], no state change or update");
					}
				}
			}

			// Cookies are cleared before the selector map cookie is set again, so the client keeps
			// only the cookies written after this point.
			rp.clearAllCookies(rr, true, "JOIN");

			// "unified" (any case) gets the selector map cookie; any other explicit mode is stored
			// without one; no parameter defaults to unified with the cookie.
			if (rr.getParameter("updateMode") != null) {
				String updateMode = rr.getParameter("updateMode");

				if (updateMode.equalsIgnoreCase("unified")) {
					// set cookies
					rp.setSelectorMapCookie(rr);
				}

				// set session var
				rr.getSession().setAttribute("updateMode", updateMode);

			} else {
				// set cookies
				rp.setSelectorMapCookie(rr);

				// set session var
				rr.getSession().setAttribute("updateMode", "unified");
			}

			rp.setContentType("application/json");
			rp.setStatus(HttpServletResponse.SC_OK);

			if (info != null) {
				rp.getWriter().println(info.toString());
			}

		} catch (InvalidFormatException ine) {
			rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.RTC_USER_FAILED_TO_JOIN, rr.getRemoteAddr(), ine.getMessage());
			logger.warning(MessageFormat.format(Status.RTC_USER_FAILED_TO_JOIN.getReason(), new Object[] {rr.getRemoteAddr(), ine.getMessage()}));			
		} catch (ApplicationAccessException ae) {
			rr.delayResponse(updateController, rp);
			rp.sendErrorResponse(ae.getSessionId(), ae.getStatusCode(), Status.USER_HAS_NO_ACCESS, new Object[] {rr.getUser(), ae.getMessage()});
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(MessageFormat.format(Status.USER_HAS_NO_ACCESS.getReason(), new Object[] {rr.getUser(), ae.getSessionId()} ));
			}
		} catch (Throwable t) {
			t.printStackTrace();			
			String msg = "RTC05 User[" + rr.getUser() + "] failed to join, exception[" + t.getMessage() + "]";			
			logger.warning(msg);			
			rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.RTC_USER_FAILED_TO_JOIN, rr.getUser(), t.getMessage());						
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("JOIN   ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "]");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doJoinSession", info);
		}
	}

	/**
	 * Falls back to an empty object when userInfo is absent or does not parse. displayName
	 * overrides the parsed value when present. isAnon and loginId are always overwritten from the
	 * server's view: with principal p1, a client sending {"loginId":"x"} gets loginId "p1" and
	 * isAnon false.
	 */
	private JSONObject getUserInfo(RTCRequest rr) {
		JSONObject info = null;
		try {
			if ( rr.getUserInfo() != null) {
				info = JSONObject.parse(rr.getUserInfo());
			}
		} catch (Exception e) {
			logger.warning(e.getMessage() + " ... can't parse userInfo[" + rr.getParameter("userInfo") + "]");
		}

		if ( info == null ) {
			info = new JSONObject();
		}
		
		if ( rr.getParameter("displayName") != null )
			info.put("displayName", rr.getParameter("displayName"));
	
		if ( rr.getUserPrincipal() == null) {
			info.put("isAnon", true);
			info.put("loginId", rr.getUser());			
		}
		else {
			info.put("isAnon", false);
			info.put("loginId", rr.getUserPrincipal().getName());		
		}
		
		return info;
	}

	/**
	 * The selector is unbound before the user is removed, and access is invalidated only when
	 * removeUser reports a removal. An empty or null map afterwards means the user left their last
	 * session, so all cookies and user attributes are cleared. Otherwise the other sessions'
	 * cookies are kept, and the unified cookie is written back when that mode is set.
	 */
	public void doLeaveSession(RTCRequest rr, RTCResponse rp) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doLeaveSession", rr.getUser());
		}

		boolean removed = false;
		int sessCnt = -1;
		synchronized (rr.getSession()) {
			Map selMap = rr.getSelectorMap();
			RealTimeSession rs = rr.getRealTimeSession(null, null);
			updateController.unbindSelector(selMap, rs.getId(), false);
			removed = rs.removeUser(rr.getUser(), rr.getSession().getId());
			if (removed) {
				rr.invalidateUserSessionAccess();
			}

			if (selMap == null || selMap.isEmpty()) {
				rp.clearAllCookies(rr, false, "FINAL-LEAVE");
				rr.clearUserAttributes();
			} else {
				rp.clearAllCookies(rr, true, "NON-FINAL-LEAVE");

				// Put back the unified cookie, if they are in that mode
				if (rr.getSession().getAttribute("updateMode") != null && ((String)rr.getSession().getAttribute("updateMode")).equalsIgnoreCase("unified")) {
					rp.setSelectorMapCookie(rr);
				}

			}

		}

		rp.sendOKResponse();

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("LEAVE  ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] removed[" + removed + "] user[" + rr.getUser() + "]");
		}

		if (logger.isLoggable(Level.FINE)) {
			rr.dumpHttpSessionInfo(Level.FINE, "POST-LEAVE");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doLeaveSession");
		}
	}

	/**
	 * The caller must be authenticated and hold access 15 on rtc4web/ejectUser. An anonymous
	 * caller or one without that access gets 403. A missing list gets 404. A single ejection
	 * answers 200, or 404 if removal fails. A bulk or wildcard ejection always answers 200.
	 */
	public void doEjectUser(RTCRequest rr, RTCResponse rp) throws IOException, ApplicationAccessException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doEjectUser", rr.getUser());
		}

		Collection ejections = null;
		List exclusions = null;
		boolean removed = false;
		String remove = null;
		boolean allusers = false;
		synchronized (rr.getSession()) {
			if (rr.getRemoteUser() == null) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("...remote caller is anonymous");
				}
				rp.sendErrorResponse(rr.getSessionId(), HttpServletResponse.SC_FORBIDDEN, Status.RTC_ERROR_PROCESSING_REQUEST, new Object[] {"user at [" + rr.getRemoteAddr() + "] is anonymous, but attempting ejection"});
				logger.warning(MessageFormat.format(Status.RTC_ERROR_PROCESSING_REQUEST.getReason(), new Object[] {"user at [" + rr.getRemoteAddr() + "] is anonymous, but attempting ejection"} ));
			} else {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("...checking remote caller's resourceAccess");
				}
				ResourceAccess ra = rr.getAccess(rr.getSessionId()).getResourceAccess("rtc4web", "ejectUser");

				// 15 is full access to the resource
				if (ra == null || ra.getAccess() != 15) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("...remote caller's resourceAccess is null or no access to resource");
					}
					rp.sendErrorResponse(rr.getSessionId(), HttpServletResponse.SC_FORBIDDEN, Status.NOT_ALLOWED, new Object[] {rr.getUser(), "ejectUser"});
					logger.warning(MessageFormat.format(Status.NOT_ALLOWED.getReason(), new Object[] {rr.getUser(), "ejectUser"} ));
				} else {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer("...remote caller's resourceAccess is non-null and access is FULL_ACCESS");
					}

					RealTimeSession rs = rr.getRealTimeSession(null, null);
					ejections = rr.getEjections();
					if (ejections != null && ejections.size() > 0) {

						String remUser = null;
						Map connMap = rs.getConnectivityMap();

						// a single, non-wildcard ejection
						if (ejections.size() == 1 && !ejections.toArray()[0].equals("*")) {

							remUser = (String) ejections.toArray()[0];

							// The connectivity map gives the target's HTTP session id, which
							// removeUser and the access invalidation both need.
							String remSid = (String) connMap.get(remUser);
							
							// The memento is written before the removal, so the ejected client's
							// next denied request finds EXPLICIT_EJECT and its rejoin is refused.
							EjectMemento ema = EjectMemento.create(rr.getSessionId(), rr.getUser(), remUser, Reason.EXPLICIT_EJECT);
							ejectionMap.put(ema.getKey(), ema);
							
							
							
							removed = rs.removeUser(remUser, remSid);
							if (removed) {
								rr.invalidateUserSessionAccess(remUser, remSid);

								remove = remUser;
								if (logger.isLoggable(Level.FINER)) {
									logger.finer("user[" + remUser + "] removed, invalidated[" + remSid + "] access.");
								}
								rp.sendOKResponse();
							} else {
								// Remove user from eject service
								
								ejectionMap.remove(rr.getSessionId() + ";" + remUser);
								
								// Even when removal fails, the name is recorded in remove, which
								// is used in the 404 message below.
								remove = remUser;							
								if (logger.isLoggable(Level.FINER)) {
									logger.finer("user[" + remUser + "] NOT removed.");
								}
								rp.sendErrorResponse(HttpServletResponse.SC_NOT_FOUND, Status.RTC_ERROR_PROCESSING_REQUEST, "user[" + remove + "] not found");
							}
						} else {
							// Example: ejections ["*"], exclusions ["h"] and connected users {h,
							// a, b} give a new set {a, b}. The other entries of the original
							// ejection list play no part.
							if (ejections.toArray()[0].equals("*")) {
								allusers = true; 
								exclusions = rr.getExclusions();

								if (logger.isLoggable(Level.FINER)) {
									logger.finer("wildcard detected, excluding [" + exclusions + "]");
								}

								
								
								// wildcard: eject every connected user except the exclusions
								ejections = new HashSet(rs.getConnectivityMap().keySet());

								if (logger.isLoggable(Level.FINER)) {
									logger.finer("wildcard detected, connectivityMap[" + ejections + "]");
								}

								if (exclusions != null) {
									ejections.removeAll(exclusions);
								}

								if (logger.isLoggable(Level.FINER)) {
									logger.finer("wildcard detected, ejecting[" + ejections + "]");
								}
							}

							// we are in bulk and/or wildcard ejection
							for (java.util.Iterator it = ejections.iterator(); it.hasNext();) {
								remUser = (String) it.next();

								String remSid = (String) connMap.get(remUser);
								remove = null;
								
								EjectMemento ema = null;
								// A wildcard gives each user a SESSION_ENDED memento: it does not
								// block a rejoin and is removed after its first report in service.
								// A named bulk ejection gives EXPLICIT_EJECT, which blocks a
								// rejoin until the cache drops it.
								if ( allusers ) {
									ema = EjectMemento.create(rr.getSessionId(), rr.getUser(), remUser, Reason.SESSION_ENDED);
								} else {
									ema = EjectMemento.create(rr.getSessionId(), rr.getUser(), remUser, Reason.EXPLICIT_EJECT);
								}
																
								ejectionMap.put(ema.getKey(), ema);															
								// The removal result is tracked per user but does not change the
								// response: the bulk path always finishes with sendOKResponse.
								removed = rs.removeUser(remUser, remSid);
								if (removed) {
									rr.invalidateUserSessionAccess(remUser, remSid);

									remove = remUser;
									if (logger.isLoggable(Level.FINER)) {
										logger.finer("user[" + remUser + "] removed, invalidated[" + remSid + "] access.");
									}
								} else {
									// Remove user from eject service
									ejectionMap.remove(rr.getSessionId() + ";" + remUser);									
									
									remove = remUser;													
									if (logger.isLoggable(Level.FINER)) {
										logger.finer("user[" + remUser + "] NOT removed.");
									}							
								}
							}

							rp.sendOKResponse();

						}
					} else {
						rp.sendErrorResponse(HttpServletResponse.SC_NOT_FOUND, Status.RTC_ERROR_PROCESSING_REQUEST, "no users supplied");
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			// In the log a wildcard ejection shows as "*", a missing list as empty, and a named
			// list as the collection's text.
			String ej = "*";
			if (!allusers) {
				if (ejections != null)
					ej = ejections.toString();
				else
					ej = "";
			}
			logger.fine("EJECT  ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] ejections[" + ej + "] exlusions[" + exclusions + "]");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doEjectUser");
		}
	}

	/**
	 * Cancels the pending update for this HTTP session's selector map; a missing map does nothing,
	 * and no body or status is set here.
	 */
	public void doAbortUpdate(RTCRequest rr, HttpServletResponse rp) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doAbortUpdate", rr.getUser());
		}

		synchronized (rr.getSession()) {
			Map selMap = rr.getSelectorMap();
			if (selMap != null) {
				updateController.abortUpdate(selMap);
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("ABORT  ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "]");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doAbortUpdate", rr.getUser());
		}
	}

	/**
	 * Serves one poll. It applies any flush cookie to the selector map, then may hold the response
	 * back through the per-session UpdateGovernor or the large-meeting delay. Otherwise it fetches
	 * an update for one session or the whole map and writes it either plain or gzip-compressed.
	 * Version and session errors are turned into cookie resets and error responses.
	 */
	public void doGetUpdate(RTCRequest rr, RTCResponse rp) throws IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "doGetUpdate()", rr.getUser());
		}

		Map selMap = rr.getSelectorMap();

		// A null or empty selector map means the user has never joined any
		// session or is no longer in any session; an error is returned then
		if (selMap != null && !selMap.isEmpty()) {
			try {

				boolean delayed = false;

				// The flush cookie is applied before anything else, so the update is fetched
				// against the selector the client says it already holds.
				adjustSelectorForFlush(rr, selMap);

				UpdateInterpreter ui = null;

				// Disallow cache on GETs
				// this ensures that any proxies will take us literally
				// per not caching
				rp.setHeader("Cache-Control", "no-cache");
				rp.setHeader("Pragma", "no-cache");
				// The anti-caching headers and the content type, built from the request's format,
				// are set before any possible delay, so every outcome below carries them.
				rp.setDateHeader("Expires", 0);
				rp.setContentType("text/" + rr.getFormat() + "; charset=UTF-8");
				rp.setStatus(HttpServletResponse.SC_OK);

				// The governor is kept in the HTTP session and sees every poll time; a result of
				// -1 means no throttling, and any other value is passed to delayResponse instead
				// of fetching an update.
				UpdateGovernor ugov = (UpdateGovernor) rr.getSession().getAttribute("UpdateGovernor");
				if (ugov == null) {
					ugov = new UpdateGovernor();
					rr.getSession().setAttribute("UpdateGovernor", ugov);
				}
				ugov.addTime(System.currentTimeMillis());
				long delay = ugov.getDelayForTarget(250);
				if (delay != -1) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("UDELAY ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "] avg[" + ugov.getAvgPeriod() + "] delay[" + delay + "]");
					}
					delayed = true;
					updateController.delayResponse(delay, rp);
				}

				// Only the first key of the selector map is examined, so with several sessions the
				// choice of session follows the map's iteration order. The "delayedLastResponse"
				// flag alternates delays: with 150 users, a threshold of 100 and delayTime 5000,
				// poll 1 is delayed and sets the flag, poll 2 fetches an update and clears it, and
				// poll 3 may be delayed again.
				if (this.delayTime > 0 && !delayed) {
					String rtcSessionId = (String) selMap.keySet().toArray()[0];
					RealTimeSession rs = RealTimeSessionFactory.lookup(rtcSessionId);
					if (rs != null) {
						if (rs.getUserCount() > this.delayUserCount && rs.calculateDelay() > 0 && rr.getSession().getAttribute("delayedLastResponse") == null) {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("SDELAY ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "] sid["+ rs.getId() +"] delay[" + this.delayTime + "]");
							}

							rs.incrementDelayCount();
							updateController.delayResponse(this.delayTime, rp);
							rr.getSession().setAttribute("delayedLastResponse", true);
							delayed = true;

						}
					}
				}

				if (!delayed) {
					// The flag is cleared only when a real update is fetched; a governor delay
					// leaves it unchanged.
					rr.getSession().setAttribute("delayedLastResponse", null);

					int timeout = rr.getTimeout();

					// "individual" mode polls only the session named by the request; every other
					// mode polls all sessions in the selector map.
					if (rr.getSession().getAttribute("updateMode") != null && ((String) rr.getSession().getAttribute("updateMode")).equalsIgnoreCase("individual")) {
						ui = updateController.getUpdate(rr.getSessionId(), (Selector) selMap.get(rr.getSessionId()), rr.getFormat(), rp, timeout);
					} else {
						ui = updateController.getUpdate(selMap, rr.getFormat(), rp, timeout);
					}
					// A null or empty result writes no body: the status and headers set above are
					// all the client gets.
					if (ui == null || ui.isEmpty()) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("QUEUE  ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "]");
						}
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("\tEND UPDATE: EMPTY user[" + rr.getUser() + "] sel[" + selMap + "] fmt[" + rr.getFormat() + "]");
						}
					} else {
						String sid = null;
						sid = ui.getSessionId();
						RealTimeSession rs = RealTimeSessionFactory.lookup(sid);
						if (rs != null) {

							boolean cached = ui.isCached();
							long span = ui.getSpan();

							// The gap is how far the session has moved beyond what this update
							// covers, and it is only logged: current version 120, from-version 100
							// and span 15 give a gap of 5.
							long delta = rs.getCurrentSelectorClone().getVersion() - (ui.getFromVersion() + span);
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("UPDATE ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "] sid[" + rs.getId() + "] cached[" + cached + "] span[" + span + "] gap[" + delta + "]");
							}

						} else {
							logger.warning("got update, but no session[" + sid + "]");
						}

						// In unified mode the selector map cookie is rewritten under the session
						// lock, because other threads can change the map it is built from.
						if (rr.getSession().getAttribute("updateMode") != null && ((String) rr.getSession().getAttribute("updateMode")).equalsIgnoreCase("unified")) {
							// refresh the selector map cookie
							synchronized (rr.getSession()) {
								rp.setSelectorMapCookie(rr);
							}
						}

						// The raw bytes are always built because the threshold test needs their
						// length. The gzip path sends getEncodedBytes and sets Content-Length to
						// its size: 2000 raw bytes with "gzip, deflate" are sent compressed, while
						// 512 bytes are sent plain.
						byte[] raw = ui.toBytes();
						String acceptEncoding = rr.getHeader("accept-encoding");
						if (raw.length > RTCServlet.GZIP_THRESHOLD && acceptEncoding != null && acceptEncoding.indexOf("gzip") != -1) {
							// use GZIP compression
							rp.setHeader("Content-Encoding", "gzip");
							rp.setContentLength(ui.getEncodedBytes().size());
							ui.getEncodedBytes().writeTo(rp.getOutputStream());
							if (logger.isLoggable(Level.FINER)) {
								// Integer division: 400 zipped bytes from 2000 raw bytes log as 20
								// percent.
								logger.finer("\tEND UPDATE: GZIP user[" + rr.getUser() + "] raw[" + raw.length + "] zipped[" + (ui.getEncodedBytes().size()) + "] percent of original size[" + (ui.getEncodedBytes().size() * 100) / raw.length + "]");
							}
						} else {
							rp.setContentLength(raw.length);
							rp.getOutputStream().write(raw);
							if (logger.isLoggable(Level.FINER)) {
								logger.finer("\tEND UPDATE:  STD user[" + rr.getUser() + "] size[" + raw.length + "]");
								logger.finer("End update response: " + Arrays.toString(raw));
							}
						}

					}
				}
			} catch (InvalidVersionException ive) {

				String msg = null;
				// reset the selector to whatever is correct in the session
				RealTimeSession rs = RealTimeSessionFactory.getInstance(ive.getSessionId());

				// The selector is corrected only if the user still holds one for that session. It
				// is reset to a clone of the session's current selector, or dropped if the session
				// no longer exists, so the next poll starts from a valid version.
				if (rr.getSelectorMap().get(ive.getSessionId()) != null) {
					if (rs != null) {
						selMap.put(ive.getSessionId(), rs.getCurrentSelectorClone());
					} else {
						// Remove the selector for this session
						selMap.remove(ive.getSessionId());
					}
				}

				// The two messages differ only in whether the bad version came from the "UserMap"
				// container; both are followed by the same recovery.
				if (!ive.getContainerName().equals("UserMap")) {
					msg = "RTC01 Invalid Version detected [" + ive.getMessage() + "], from user["+ rr.getUser() +"], clearing cookies returning 200 OK";
				} else {
					msg = "RTC02 Invalid UserMap version was detected: attempting to reset map state: Version detected [" + ive.getMessage() + "], from user["+ rr.getUser() +"]";
				}
				logger.warning(msg);

				// null out pertinent cookies
				rp.clearAllCookies(rr, false, "UPDATE-INVALID-VER");
				// This is answered with a delayed 200 after the cookies are cleared, not with an
				// error status, and the details go to FFDC.
				rp.setStatus(HttpServletResponse.SC_OK);
				rr.delayResponse(updateController, rp);

				ffdcDump(ive, rr);
			} catch (InvalidSessionException ise) {
				// a session of the selector map no longer exists
				rp.clearAllCookies(rr, false, "UPDATE-INVALID-SESSION");
				// Unlike the other error paths in this method, this 400 is sent without a delay.
				rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.RTC_USER_NO_LONGER_JOINED, rr.getUser(), rr.getSession().getId());
			}
		} else {
			String msg = null;
			// null out the cookies; the user is not in any session
			rp.clearAllCookies(rr, false, "UPDATE-INVALID-SELMAP");
			// A null map means the user never joined and an empty map means the user has left
			// every session; both clear the cookies and get a delayed 400.
			if (selMap == null) {
				msg = "RTC03  ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "] is requesting update, but has never been in any sessions";
				rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.RTC_USER_NEVER_JOINED, rr.getUser(), rr.getSession().getId());
			} else {
				msg = "RTC04  ip[" + rr.getRemoteAddr() + "] jsessionid[" + rr.getSession().getId() + "] user[" + rr.getUser() + "] is requesting update, but no longer in any sessions";
				rp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, Status.RTC_USER_NO_LONGER_JOINED, rr.getUser(), rr.getSession().getId());
			}
			logger.warning(msg);
			rr.delayResponse(updateController, rp);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "doGetUpdate", rr.getUser());
		}
	}

	private void ffdcDump(InvalidVersionException ive, RTCRequest rr) {
		RealTimeSessionData sessionData = null;
		// The session data is attached only when the session still exists; otherwise an empty
		// string stands in its place in the FFDC record.
		RealTimeSession rs = RealTimeSessionFactory.getInstance(ive.getSessionId());
		if (rs != null) {
			sessionData = rs.getRealTimeSessionData();
		}

		FFDCFilter.processException(ive, "RTCServlet", "getUpdate", new Object[] { "user: " + rr.getUser(), "session: " + ive.getSessionId(), "container: " + ive.getContainerName(), "containerType: " + ive.getContainerType(), "selectorMap: " + rr.getSelectorMap(), "cookies: begin", rr.getCookies(), "cookies:end", "IP INFO: Begin", "remote: " + rr.getRemoteAddr(), "remote: " + rr.getRemotePort(), "local: " + rr.getLocalAddr(), "local: " + rr.getLocalPort(), "IP INFO: End", "sessionData:begin", sessionData != null ? sessionData.toString() : "", "sessionData:end" });
	}

	// Applies the selector from the flush cookies to the selector map when
	// the user is in that session and not on version 0
	private void adjustSelectorForFlush(RTCRequest rr, Map<String, Selector> selMap) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "adjustSelectorForFlush()");
		}

		// "x-Q-App-Context" carries the URL-encoded selector and "flushedId" the session id. A
		// value of "invalid" (any case) or a missing cookie skips the adjustment. A missing
		// flushedId cookie makes decode throw, which the catch below logs.
		String sel = rr.getCookieValue("x-Q-App-Context");
		String rtcSessionId = null;
		String selStr = null;
		Selector selector = null;

		if (sel != null && !sel.equalsIgnoreCase("invalid")) {
			try {

				rtcSessionId = URLDecoder.decode(rr.getCookieValue("flushedId"), "UTF8");
				selStr = URLDecoder.decode(sel, "UTF8");
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Q-Context-Cookie detected: sessionId[" + rtcSessionId + "] sel[" + selStr + "]");
				}

				// An empty decoded selector changes nothing.
				if (selStr.length() > 0) {
					selector = new Selector(selStr);

					synchronized (rr.getSession()) {
						Selector updateSelector = selMap.get(rtcSessionId);

						// Only an existing selector with a non-zero version is replaced; a session
						// the user is not in, and a version 0 entry, are left as they are.
						if (updateSelector == null) {
							if (logger.isLoggable(Level.FINER)) {
								logger.finer("Incoming Cookie for user[" + rr.getUser() + "]/sid[" + rtcSessionId
										+ "] but user not in that session currently");
							}
						} else if (updateSelector.getVersion() == 0) {
							if (logger.isLoggable(Level.FINER)) {
								logger
										.finer("Incoming Cookie for user[" + rr.getUser() + "]/sid[" + rtcSessionId + "]/version[" + selector.getVersion()
												+ "] but user is on version[" + updateSelector + "]");
							}
						} else {
							selMap.put(rtcSessionId, selector);
						}

					}
				}
			} catch (Throwable t) {
				logger.warning("exception[" + t.getMessage() + "] on sessionId[" + rtcSessionId + "] cookieValue[" + sel + "] selStr[" + selStr + "] newSel[" + selector + "]");
			}
		} else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Invalid Q-Context-Cookie detected: not updating selector");
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "adjustSelectorForFlush()");
		}

	}	

	/**
	 * Bound into the HTTP session at join. The servlet container calls valueUnbound when the
	 * attribute is removed or the session is invalidated or times out. The handler holds the user
	 * name and the same selector map instance as the session, so it can undo every membership the
	 * user still has.
	 */
	public class TimeoutHandler implements HttpSessionBindingListener, Serializable {

		private static final long serialVersionUID = 1797371245369996752L;
		private final String userName;
		private final Map<String, Selector> selMap;

		public TimeoutHandler(String user, Map<String, Selector> sm) {
			userName = user;
			selMap = sm;
		}

		public void valueBound(HttpSessionBindingEvent arg0) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("TimeoutHandler: ValueBound " + arg0);
			}
		}

		public void valueUnbound(HttpSessionBindingEvent arg0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("TimeoutHandler: valueUnbound " + arg0);
				logger.finer("TimeoutHandler: Session timed out for user[" + userName + "]");
			}

			// All cleanup happens on unbind; binding only logs.
			this.handleRealTimeSessions(arg0);
		}

		// Removes the user from each real time session in the selector map
		// and unbinds the selectors.
		private void handleRealTimeSessions(HttpSessionBindingEvent arg0) {
			
			if (selMap != null) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("TIMEOUT jsessionid[" + arg0.getSession().getId() + "] user[" + this.userName + "] mapsize[" + this.selMap.size() + "]");
				}

				// Iterates over a copy of the map because unbindSelector changes selMap inside the
				// loop, which would break a live key iterator.
				Iterator rtcsIt = new HashMap(selMap).keySet().iterator();
				for (; rtcsIt.hasNext();) {
					String rtcSessionId = (String) rtcsIt.next();
					RealTimeSession rs = RealTimeSessionFactory.lookup(rtcSessionId);
					if (rs != null) {
						// Locks the HTTP session like the request handlers do. The selector is
						// unbound even when removeUser reports that nothing was removed.
						synchronized (arg0.getSession()) {					
							RealTimeSession rsLocal = rs;
							boolean ret = rsLocal.removeUser(userName, arg0.getSession().getId());
							updateController.unbindSelector(selMap, rsLocal.getId(), false);

							if (logger.isLoggable(Level.FINER)) {
								logger.finer("TimeoutHandler: Attempt to remove user[" + userName + "] from session[" + rsLocal.getId() + "] removed[" + ret + "]");
							}
						}
					} else {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("TIMEOUT - Unable to locate realtime session for rtcSessionId[" + rtcSessionId + "]");
						}
					}
				}

			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("TIMEOUT jsessionid[" + arg0.getSession().getId() + "] user[" + this.userName + "] mapsize[" + 0 + "]");
				}
			}
		}
	}

	/**
	 * Notification of a full update request from another node in the cluster
	 */
	public void onFullUpdateRequest(String sessionId, String selectorString, String format) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(this.getClass().getName(), "onFullUpdateRequest:");
		}
		
		try {
			RealTimeSession session = RealTimeSessionFactory.getInstance(sessionId, null, null);
			Selector selector = new Selector(selectorString);
			
			// A version 0 selector asks for a full update
			if (selector.getVersion() == 0) {				
				selector = session.createResetSelector();				
			}
			// clone the selector 
			Selector updatedSelector = selector.getClone();
			
			// generate the update from the cloned selector
			UpdateInterpreter ui = session.getUpdate(updatedSelector, format, false, false); 
			
			//there may not be any more updates available
			if (ui != null) {
				if (selector.getVersion() == 0) {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(new StringBuilder()
									.append("Processing FULL update request: sid[")
									.append(sessionId).append("]")
									.append("origSel[").append(selector).append("]")
									.append(" updatedSel[").append(updatedSelector).append("]")
									.toString());
					}
				} else {
					if (logger.isLoggable(Level.FINER)) {
						logger.finer(new StringBuilder()
									.append("Processing VERSIONED update request: sid[")
									.append(sessionId).append("]")
									.append(" origSel[").append(selector).append("]")
									.append(" updatedSel[").append(updatedSelector).append("]")
									.toString());						
					}					
				}
				// Both the starting selector and the update go out, so receivers can tell which
				// versions the update spans.
				MessagingBridge.getInstance().sendUpdateToCluster(sessionId, selector, ui);
			} else {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer(new StringBuilder()
								.append("No additional updates were available for sid[")
								.append(sessionId).append("]")
								.append(" ")
								.append("origSel[").append(selector).append("]")
								.append(" updatedSel[").append(updatedSelector).append("]")
								.toString());					
				}
			}
		} catch (MessageBridgeException mbe) {
			logger.log(Level.WARNING, "Error sending message to cluster", mbe);
		} catch (InvalidVersionException e) {
			logger.log(Level.WARNING, "Invalid version processing full update request", e);					
		} catch (InvalidFormatException e) {		
			logger.log(Level.WARNING, "Invalid format processing full update request", e);
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(this.getClass().getName(), "onFullUpdateRequest:");
		}
		
	}

	/**
	 * Left empty, so remote change requests from the bridge have no effect here.
	 */
	@Override
	public void onRemoteChangeRequest(String sessionId, String path, String op,
			String type, String name, String user) {
		//We do not handle requests here
		
	}
}
