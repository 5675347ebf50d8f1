package com.ibm.rtc.servlet;

import com.ibm.rtc.accesscontrol.AccessControlFactory;
import com.ibm.rtc.accesscontrol.ApplicationAccess;
import com.ibm.rtc.accesscontrol.ApplicationAccessException;
import com.ibm.rtc.config.Configuration;
import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.polled.UpdateController;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class RTCRequest extends HttpServletRequestWrapper {
    private static final int DELAY_LIMIT = 1;
    private static final String DELAY_COUNT = "delayCount";
    private static final long RESPONSE_DELAY_TIME = 500L;
    protected static final String AUTHENTIC_FLAG = "authenticUser";
    protected static final String WAS_AUTHENTIC_PREFIX = "wasAuthentic:";

    // Session Expiration Timeout (i.e. 1 and a half minutes)
    public static final int TIME_OUT_SECONDS = 90;

    private String pathArray[] = null;
    private String userInfo = null;

    public static final String COOKIE_USER = "rtcUser";
    public static final String RTC_USER = "rtc4web.user";
    public static final String USER_NONCE = "userNonce";
    public static final String SELECTOR_MAP = "selectorMap"; // maps session id to Selectors
    public static final String TIMEOUT_HANDLER = "timeoutHandler";
    
    private static final String PASSWORD_PARAMETER = "password";
    
    public static final String POST_PARAM_EXCLUDE = "exclude";
    public static final String POST_PARAM_EJECT = "eject";

    private static Logger logger = Logger.getLogger(RTCRequest.class.getName());

    public static RTCRequest getRequest(HttpServletRequest req) {
        return new RTCRequest(req);
    }

    /**
     * Only requests with path info, meaning RTC resources, shorten the HTTP session timeout.
     * getSession() creates the session if needed.
     */
    public RTCRequest(HttpServletRequest req) {
        super(req);
        
        // this checks to see if the request is to a resource that should be subject to timeouts
	if(this.getPathInfo() != null) {
            // each request resets the server timeout
            setSessionTimeout(TIME_OUT_SECONDS);
	}
    }
    
    public void dumpRequestDetails(final Level level) {
        logger.log(level, "Method[" + getMethod() + "]" +
                  " RequestURI[" + getRequestURI() + "]" + 
                  " QueryString[" + getQueryString() + "]" + 
                  " sessionId[" + getSession().getId() + "]" + 
                  " UserPrincipal[" + getUserPrincipal() + "]"
                );
    }

    public String getSessionId() {
        return getPathPart(1);
    }

    /**
     * Returns null when the factory reports an invalid format.
     */
    public RealTimeSession getRealTimeSession(String clientId, String encSessionKey) {
        RealTimeSession rtSession = null;
        try {
            rtSession = RealTimeSessionFactory.getInstance(getSessionId(), clientId, encSessionKey);
        } catch (InvalidFormatException ife) {
            ife.printStackTrace();
        }
        return rtSession;
    }

    public String getResourceType() {
        return getPathPart(2);
    }

    public String getResourceName() {
        return getPathPart(3);
    }

    /**
     * Splits the path info on '/' into at most five parts and caches them for the life of this
     * wrapper. Path info starts with '/', so index 0 is always the empty string. For example
     * "/abc/user/bob" gives ["", "abc", "user", "bob", null], so 1 is the session id, 2 the
     * resource type and 3 the resource name.
     */
    protected String[] getPathArray() {
        if (pathArray == null) {
            pathArray = new String[5];
            String pathInfo = getPathInfo();
            int start = 0;
            int p = 0;
            int i = 0;
            while ( (p = pathInfo.indexOf('/', start)) != -1) {
                pathArray[i++] = pathInfo.substring(start, p);
                start = p + 1;
            }
            // remainder after the last slash
            if (i < pathArray.length)
                pathArray[i] = pathInfo.substring(start);
        }
        return pathArray;
    }

    /**
     * Returns null for an index of 5 or more and for any part the path did not contain.
     */
    protected String getPathPart(int p) {
        String s = null;
        if (getPathArray() != null && getPathArray().length > p) {
            s = pathArray[p];
        }
        return s;
    }

    /**
     * Try to recover from situations that would cause new JOIN requests
     * to be rejected.
     *
     * One known instance of this is when the http session timeout expires
     * before the rtc session. This will repair the status and allow a new Join.
     */
    public boolean repairInvalidJoinState() {

        boolean recovered = false;

        if (logger.isLoggable(Level.FINEST)) logger.entering(getClass().getName(), "repairInvalidJoinState", getUser());

        Map selectorMap = (Map) getSession().getAttribute(SELECTOR_MAP);
        if (selectorMap != null) {
            String cookieSelectorMap = getCookieValue(SELECTOR_MAP);
            if (cookieSelectorMap == null) { // this is bad, remove selector

                // This is vestigial code. The whole selector map object should be within the cookie
                // instead we replace the entry that matches the session ID; ie. the current selector.
                selectorMap.remove(getSessionId());

                recovered = true;
            }
        }

        if (logger.isLoggable(Level.FINEST)) logger.exiting(getClass().getName(), "repairInvalidJoinState", recovered);

        return recovered;
    }

    public void dumpHttpSessionInfo(Level userLevel, String debugContext) {
        if (logger.isLoggable(userLevel)) {
            StringBuffer sb = new StringBuffer("ATTRS "+ " context["+ debugContext + "] jsessionid[" + getSession().getId() + "] user[" + getUser() + "] ");
            Enumeration<String> iter = getSession().getAttributeNames();
            String attName = null;
            boolean atxs = false;
            while (iter.hasMoreElements()) {
                attName = iter.nextElement();
                sb.append("[" + attName + "=" + getSession().getAttribute(attName) + "]," );
                atxs = true;
            }
            // trim last comma
            if (atxs) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            logger.log(userLevel, sb.toString());
        }
    }

    /**
     * clears all user attributes except the timeout handler & the user nonce.
     * This allows the USERS to be able to login and logout in the expiration thread.
     */
    public void clearUserAttributes() {

        if (logger.isLoggable(Level.FINEST)) logger.entering(getClass().getName(), "clearUserAttributes", getUser());
        String user = getUser();

        // iterate over all attributes just to be sure we get everything possible
        Enumeration<String> iter = getSession().getAttributeNames();
        String attName = null;
        while (iter.hasMoreElements()) {
            attName = iter.nextElement();
            // skip these because we use these in the destroy thread. The rest of these attributes should
            // get cleared on logout and reset again on re-login
            if (attName.equals(TIMEOUT_HANDLER) || attName.equals(USER_NONCE)) {
                continue;
            }
            // set the attribute to null, this clears them from the session
            getSession().setAttribute(attName, null);
            if (logger.isLoggable(Level.FINEST)) logger.finest("cleared attr[" + attName + "] for user["+ user + "]");
        }
        if (logger.isLoggable(Level.FINEST)) logger.exiting(getClass().getName(), "clearUserAttributes", user);
    }

    /**
     * One UUID per HTTP session, created on first use. clearUserAttributes keeps it, so it
     * survives a logout.
     */
    public String getUserNonce() throws RuntimeException {
        String nonce = null;

        if (logger.isLoggable(Level.FINEST)) logger.entering(getClass().getName(), "getUserNonce", getSession().getId());

        if ((nonce = (String)getSession().getAttribute(USER_NONCE)) == null) {
            nonce = UUID.randomUUID().toString();
            getSession().setAttribute(USER_NONCE, nonce);
            if (logger.isLoggable(Level.FINE)) logger.fine("CNONCE ip["+this.getRemoteAddr()+"] jsessionid["+ getSession().getId() + "] user[" + getUser() + "] nonce[" + nonce + "]");
        }
        else {
            if (logger.isLoggable(Level.FINE)) logger.fine("RNONCE ip["+this.getRemoteAddr()+"] jsessionid["+ getSession().getId() + "] user[" + getUser() + "] nonce[" + nonce + "]");
        }

        if (logger.isLoggable(Level.FINEST)) logger.exiting(getClass().getName(), "getUserNonce", nonce);

        return nonce;
    }

    /**
     * Lookup order is session attribute, principal, "userName" parameter, then the rtcUser cookie.
     * The parameter and cookie values are stored in the session, so they take precedence over a
     * principal on later requests. The principal name is never stored. "Anonymous" is returned
     * without being stored.
     */
    public String getUser() throws RuntimeException {

        String userName = null;

        if (logger.isLoggable(Level.FINEST)) logger.entering(getClass().getName(), "getUser");

        if ( (userName = (String) getSession().getAttribute(RTC_USER)) == null) {
            if (logger.isLoggable(Level.FINEST)) logger.finest("userName not in users HttpSession ...");

            if (getUserPrincipal() != null) {
                userName = getUserPrincipal().getName();
            } else if (getParameter("userName") != null) {
                // this depends on the authenticate script to send it in
                userName = getParameter("userName");
                getSession().setAttribute(RTC_USER,userName);
            } else {
                // see if the get method was used via a previous login
                if(getCookieValue(COOKIE_USER) == null)
                    return "Anonymous";
                userName = getCookieValue(COOKIE_USER);
                getSession().setAttribute(RTC_USER,userName);
            }
            if (logger.isLoggable(Level.FINEST)) logger.finest("userName[" + userName + "] set in users HttpSession ...");
        }
        else {
            if (logger.isLoggable(Level.FINEST)) logger.finest("userName[" + userName + "] found in users HttpSession ...");
        }

        if (logger.isLoggable(Level.FINEST)) logger.exiting(getClass().getName(), "getUser", userName);


        return userName;
    }

    public void clearSelector() {
        getSession().removeAttribute("selectorMap");
    }

    public void setSelectorMap(HashMap<String, Selector> selectorMap) {
        getSession().setAttribute(SELECTOR_MAP, selectorMap);
    }

    /**
     * The cookie and session maps are merged only when both are present. Otherwise the session map
     * is returned untouched, and it may be null.
     */
    public Map<String, Selector> getSelectorMap() {
	// Reads the selectorMap from the user's javax.servlet.http.HttpSession
	// and syncs it with the one held in the client's cookie.

        Map<String,Selector> selectorMap = (Map<String,Selector>) getSession().getAttribute(SELECTOR_MAP);
        String serializedMap = getCookieValue(SELECTOR_MAP);

        // The selector map from the client's cookie is used to synchronize the update with the 
        // selector map previously set in the user's HTTP session.
        if (selectorMap != null && serializedMap != null) {
            try{

                // Bypass synchronization. We are processing a user join and we don't want to sync
                // the selector maps. The sync has to happen in the real time thread.
                if (getRequestURI().endsWith("/user") && (getMethod().equalsIgnoreCase("POST") || getMethod().equalsIgnoreCase("PUT"))) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("User Join detected http and cookie based selector maps are present and we are not syncing: ");
                        logger.finer("Current SelectorMap State:");
                        for (Map.Entry<String,Selector> entry : selectorMap.entrySet()) { 
                            logger.finer("session[" + entry.getKey() + "] sel[" + entry.getValue().toString() + "]");
                        }
                        logger.finer("serializedMap : " + serializedMap);
                    }
                } else {
                    if (logger.isLoggable(Level.FINER)) logger.finer("Detected http and cookie based selector maps performing sync.");

                    // this is vestigial code. The whole selector map object should be within the cookie
                    Map<String,Selector> cookieSelectorMap = null;
                    // The decoded cookie map is cached on the request so the cookie is decoded
                    // once per request. On a later call in the same request the attribute is
                    // already set, so cookieSelectorMap stays null and syncSelectorMaps returns
                    // the session map unchanged.
                    if (this.getAttribute("selMapFromCookie") == null) {
                        cookieSelectorMap = Selector.decode(serializedMap.getBytes());
                        this.setAttribute("selMapFromCookie", cookieSelectorMap);
                    }

                    selectorMap = syncSelectorMaps(selectorMap, cookieSelectorMap);
                    if (logger.isLoggable(Level.FINER)) logger.finer("Selector sync completed.");
                }
            }catch(IOException ioe) {
                logger.warning("There was an IO error decoding client state from the client's cookie: " + ioe.getMessage());
                logger.warning("Keeping original selector state.");
            }catch(DataFormatException dfe) {
                logger.warning("There was an error decoding client state from the client's cookie: " + dfe.getMessage());
                logger.warning("Verify that cookies are enabled on the client and all servers binaries in /optionalLibraries/rtc are the same version.");
                logger.warning("Keeping original selector state.");
            }
            getSession().setAttribute(SELECTOR_MAP, selectorMap);
	}
        return selectorMap;
    }

    public String getFormat() {
        String format = "json";
        if (getParameter("format") != null) {
            format = getParameter("format");
        }
        return format;
    }

    /**
     * The first handler stored in a session is kept, and later ones are ignored.
     */
    public void setTimeoutHandler(RTCServlet.TimeoutHandler timeoutHandler) {
        if (getSession().getAttribute(TIMEOUT_HANDLER) == null) {
            getSession().setAttribute(TIMEOUT_HANDLER, timeoutHandler);
        }
    }

    /**
     * Sets the HttpSession timeout period, if the current one is longer than
     * {@link #TIME_OUT_SECONDS}.
     *
     * @param maxInactiveSeconds Number of session inactive seconds before timeout.
     */
    public void setSessionTimeout(int maxInactiveSeconds) {
        if (getSession().getMaxInactiveInterval() > TIME_OUT_SECONDS)
            getSession().setMaxInactiveInterval(maxInactiveSeconds);
    }

    /**
     * Cookie names are matched case-insensitively. The first match wins, and null is returned when
     * none matches.
     */
    protected Cookie getCookie(String name) {
        Cookie o = null;
        if (getCookies() != null) {
            for (Cookie aCookie : getCookies()) {
                if (name.equalsIgnoreCase(aCookie.getName()))
                    return aCookie;
            }
        }
        return o;
    }


    protected String getCookieValue(String name) {
        String value = null;
        Cookie cookie = getCookie(name);
        if (cookie != null) {
            value = cookie.getValue();
        }
        return value;
    }

    /**
     * Only POST and GET can tunnel another method. "method" is read before "_method", so when both
     * are sent "_method" is ignored.
     */
    public boolean isIndirectMethod(String method) {
        boolean isMethod = false;
        if (this.getMethod().equalsIgnoreCase("POST") || this.getMethod().equalsIgnoreCase("GET")) {
            String indirect = this.getParameter("method");
            if (indirect == null)
                indirect = this.getParameter("_method");
            if (indirect != null && indirect.equalsIgnoreCase(method))
                isMethod = true;
        }
        return isMethod;
    }

    /**
     * Keeps track of repeated calls from the users and delays the responses.
     *
     * @param uc - {@link UpdateController} that performs the delay
     * @param response - {@link HttpServletResponse}
     */
    public void delayResponse(UpdateController uc, HttpServletResponse response) {
        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "delayResponse");

        int delayCount = 0;
        String delayCountStr = (String) getSession().getAttribute(DELAY_COUNT);
        if( delayCountStr != null) {
            delayCount = Integer.parseInt(delayCountStr);
        }
        delayCount ++;
        getSession().setAttribute(DELAY_COUNT,Integer.toString(delayCount));

        if (delayCount > DELAY_LIMIT) {
            uc.delayResponse(RESPONSE_DELAY_TIME * delayCount, response);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finest("delayCount["+ delayCount +"] delayCountStr["+ delayCountStr +"]");
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "delayResponse");
    }
    
    /**
     * Invalidates the access of both users to the current session.
     * 
     * @param userId The authenticated session userId
     * @param anonUserId The secondary (anonymous) session userID
     */
    public void invalidateUserSessionAccess(String userId, String anonUserId)
    {
        String sessionId = getSessionId();
    	AccessControlFactory.invalidateUserSession(userId, sessionId);
	AccessControlFactory.invalidateUserSession(anonUserId, sessionId);
    }
    
    /**
     * Same as the above, but with no parameter input:
     */
    public void invalidateUserSessionAccess()
    {
        String sessionId = getSessionId();
        if (getUserPrincipal() != null)
            AccessControlFactory.invalidateUserSession(getUserPrincipal().getName(), sessionId);
        else
            AccessControlFactory.invalidateUserSession(getSession().getId(), sessionId);
    }

    /**
     * Gets the Access info from the {@link AccessControlFactory}
     *
     * @return {@link ApplicationAccess}
     */
    public ApplicationAccess getAccess() throws ApplicationAccessException {
        return getAccess(null);
    }
	
    /**
     * Gets the Access info from the {@link AccessControlFactory}
     *
     * @return {@link ApplicationAccess}
     */
    public ApplicationAccess getAccess(boolean enforceNonce, boolean checkContext) throws ApplicationAccessException {
        return getAccess(null, enforceNonce,checkContext);
    }

	
    /**
     * Gets the Access info from the {@link AccessControlFactory}
     *
     * @return {@link ApplicationAccess}
     */
    public ApplicationAccess getAccess(String sessionId) throws ApplicationAccessException {
        // Single-argument and no-argument forms verify the nonce but do not pass the user nonce to
        // the factory.
        return getAccess(sessionId, true);
    }
    
    /**
     * Gets the Access info from the {@link AccessControlFactory}
     *
     * @param sessionId The rtc Session Id, used to allow the access object to be invalidated.
     * 
     * @return {@link ApplicationAccess}
     */
    public ApplicationAccess getAccess(String sessionId, boolean verifyNonce) throws ApplicationAccessException
    {
        return getAccess(sessionId, verifyNonce, false);
    }
    /**
     * A null sessionId falls back to the path's session id. checkContext decides whether the user
     * nonce is passed to the factory. verifyNonce decides whether the Rtc4web-Nonce header must
     * match the access nonce.
     */
    public ApplicationAccess getAccess(String sessionId, boolean verifyNonce, boolean checkContext) throws ApplicationAccessException {
        ApplicationAccess access = null;

        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "getAccess", new Object[] {sessionId, Boolean.valueOf(verifyNonce)});

        if(sessionId==null) {
            sessionId = getSessionId();
        }
 
        AccessControlFactory acFactory = AccessControlFactory.getInstance();

        // the password is taken from the password request parameter
        String password = this.getParameter(PASSWORD_PARAMETER);

        if (getUserPrincipal() != null) {
            access = acFactory.getAuthenticatedApplicationAccess("", sessionId, getUserPrincipal(), password, 
                                                    checkContext ? getUserNonce():null);
            if (logger.isLoggable(Level.FINEST)) logger.finest("got access for user["+ getUserPrincipal().getName() + "]");
        }
        else {
            access = acFactory.getAnonymousApplicationAccess("", sessionId, this, password,
                                                    checkContext ? getUserNonce():null);
            if (logger.isLoggable(Level.FINEST)) logger.finest("got access for Anon user["+ getUser() + "]");
        }
	    
        if (access == null)
        {
            throw new ApplicationAccessException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An unknown server error has been encountered.", sessionId);            
        }
        
        // Nonce parameter check
        if (verifyNonce) 
        {
            if (logger.isLoggable(Level.FINEST)) logger.finest("enforcing nonce ...");
            boolean enforce = enforceNonce();

            String reqNonce = getHeader("Rtc4web-Nonce");
            String currentNonce = access.getNonce();

            // A missing or mismatched header is rejected with 400 only when enforcement is on.
            // Otherwise it is just logged at FINE and the access is returned.
            if ((reqNonce == null) || (! reqNonce.equals(currentNonce))) 
            {
                if (enforce) {
                    if (reqNonce == null) {
                        logger.log(Level.WARNING, "Rtc4web nonce is null: " + access.toString());
                        throw new ApplicationAccessException(HttpServletResponse.SC_BAD_REQUEST, "Rtc4web-Nonce was not supplied.", sessionId);  
                    } else {
                        if (getUserPrincipal() != null)
                            logger.log(Level.WARNING, "Rtc4web nonce is invalid: recv'd nonce ["+reqNonce+"] principal["+getUserPrincipal().getName()+"] access info: " + access.toString());
                        else
                            logger.log(Level.WARNING, "Rtc4web nonce is invalid: recv'd nonce ["+reqNonce+"] access info: " + access.toString());
	
                        throw new ApplicationAccessException(HttpServletResponse.SC_BAD_REQUEST, "Rtc4web-Nonce is invalid", sessionId);
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) logger.fine("MISSING NONCE" + 
                        " method[" + getMethod() + "]" +
                        " uri[" + getRequestURI() + "]" + 
                        " qs[" + getQueryString() + "]" + 
                        " ip[" +this.getRemoteAddr() + "]" + 
                        " js[" + getSession().getId() + "]"
                    );
                }
            }
        }
        
        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "getAccess",access);

        return access;
    }

    /**
     * Use Configuration param rtc4web.enforceNonce, which defaults to TRUE
     */
    private boolean enforceNonce() {

        boolean isProp = true;

        String prop = "rtc4web.bypassNonce";
        if (Boolean.getBoolean(prop)) {
            isProp = false;
        } else try {
            prop = "rtc4web.enforceNonce";
            Configuration conf = Configuration.getConfiguration();

            isProp = conf.getBoolean(prop, isProp);
        } catch (Throwable t) {
            isProp = Boolean.getBoolean(prop);
        }

        return isProp;
    }


    /**
     * The parameter is cached once read. A null result is read again on the next call.
     */
    public String getUserInfo() {
        if (userInfo == null) {
            userInfo = this.getParameter("userInfo");
        }
        return userInfo;
    }

    /**
     * Gets the timeout parameter, this is used for the ad-hoc sessions to set the
     * timeout for getting the updates. If not set 30 seconds is used.
     *
     * @return millis of the timeout.
     */
    public int getTimeout() {

        int timeout = 30000;
        String tos = getParameter("timeout");
        if (tos != null) {
            try {
                timeout = Integer.parseInt(tos) * 1000;
            } catch (NumberFormatException nfe) {
                timeout = 30000;
            }
        }
        return timeout;
    }

    /**
     * This merges the updated session maps with the existing session. It gives preference to the map with the highest versioning
     * Selector. Also, if a selector is omitted from the updated selector map it is considered to be OK.
     *
     * @param sessionMap        - {@link Map} from the user's http session
     * @param updateSessionMap  - {@link Map} from the http request
     * @return synchronized {@link Map} of {@link Selector}s
     */
    public Map<String,Selector> syncSelectorMaps(Map<String,Selector> sessionMap, Map<String,Selector> updateSessionMap) {

        if (null == sessionMap) {
            if (updateSessionMap != null)
                sessionMap = updateSessionMap;
            else
                sessionMap = new HashMap<String,Selector>();
        } else if (null != updateSessionMap) {

            for (Map.Entry<String, Selector> entry : updateSessionMap.entrySet()) {
                String sessionId = entry.getKey();
                Selector updateSelector = entry.getValue();

                Selector sessionSel = sessionMap.get(sessionId);
                if (sessionSel != null) {

                    // merge selectors - look at versioning
                    if (updateSelector.getVersion() > sessionSel.getVersion()) {
                        if (logger.isLoggable(Level.FINER)) logger.finer("Updating sel from http req: sid[" + sessionId + "] targetSel[" + sessionSel + "] updatedSel[" + updateSelector + "]");
                        // set the session
                        sessionMap.put(sessionId, updateSelector);
                    }
                } else { // not yet in the session map
                    if (logger.isLoggable(Level.FINER)) logger.finer("Adding sel to http session from http req: sid[" + sessionId + "] updatedSel[" + updateSelector + "]");
                    sessionMap.put(sessionId, updateSelector);
                }
            }
        }
        return sessionMap;
    }

    /**
     * This method validates the authenticity of the user across the rtc session.
     *
     * @return - boolean result, if user has not changed
     * @throws AuthTimeoutException if user is no longer authenticated, either by re-login or by expiration of user cookie
     */
    public boolean validateAuthenticity() throws AuthTimeoutException {

        boolean isValidated = false;

        if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "validateAuthenticity", getUserPrincipal());

        String authUser = (String) getSession().getAttribute(AUTHENTIC_FLAG);

        // user is not authenticated
        if (getUserPrincipal() == null) {
            if (authUser != null) {
                // it's BAD if the authenticated user's page, somehow, is once again running in an unauthenticated session.
                if (authUser.startsWith(WAS_AUTHENTIC_PREFIX)) {
                    authUser = authUser.substring(WAS_AUTHENTIC_PREFIX.length());
                } else {
                    getSession().setAttribute(AUTHENTIC_FLAG, WAS_AUTHENTIC_PREFIX + authUser);
                }
                getSession().invalidate();
                throw new AuthTimeoutException("User ["+authUser+"] was once authentic, but is now anonymous", authUser);
            }
            isValidated = false;
        }
        // user is authenticated
        else {
            // this is a serious breech in security: if the user is different, someone got past the authentication & validity checks
            if (authUser != null && !authUser.equalsIgnoreCase(getUserPrincipal().getName())) {
                // this also flags the current jsessionid as invalid
                getSession().invalidate();
                throw new AuthTimeoutException("Invalidating session, because new user ["+getUserPrincipal().getName()+"] is attempting to use ["+authUser+"] session", authUser);
            }
            // set authenticated user
            getSession().setAttribute(AUTHENTIC_FLAG, getUserPrincipal().getName());
            isValidated = true;
        }

        if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "validateAuthenticity", isValidated);

        return isValidated;
    }


    /**
     * This gets an Access nonce w/o verifying the nonce.
     * @return the nonce, or null if the access could not be obtained
     */
    public String getAccessNonce() 
    {
        String nonce = null; 
        try 
        {
            ApplicationAccess access = getAccess(getSessionId(), false);
            nonce = access.getNonce();
        } 
        catch (ApplicationAccessException aae)
        {
            aae.printStackTrace();
        }

      return nonce;
    }
        
        
 
    /**
     * This gets a list result from a post
     * @param name
     * @return List<String>
     */
    private List<String> getPostedList(String name) {

    	List<String> list = null;
    	if (logger.isLoggable(Level.FINER)) logger.entering(getClass().getName(), "getPostedList", name);
    	
        String[] vals = getParameterValues(name);
        if (vals != null && vals.length > 0) {
        	list = Arrays.asList(vals);
    	}
    	
    	if (logger.isLoggable(Level.FINER)) logger.exiting(getClass().getName(), "getPostedList", list);
        return list;
    }
    
    /**
     * This gets a list of eject user Ids from a post
     * @return List<String>
     */
    public List<String> getEjections() {
    	return getPostedList(POST_PARAM_EJECT);
    }
    
    /**
     * This gets a list of excluded user Ids from a post
     * @return List<String>
     */
    public List<String> getExclusions() {
    	return getPostedList(POST_PARAM_EXCLUDE);
    }
}
