package com.ibm.rtc.client.http;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpServiceWrapper.Method;
import com.ibm.rtc.client.utils.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;

public abstract class ServiceBase {
	private static final String JSESSIONID = "JSESSIONID";
	private static final Logger logger = Logger.getLogger(ServiceBase.class.getName());
	
	private HttpServiceWrapper httpService=null;
	protected String rtcContextRoot=null;
	protected String loginContextRoot=null;
	protected String loginRoot=null;
	protected String server=null;
	protected String userName;
	protected String userId;
	/**
	 * A ConcurrentHashMap is used because the map is read on request threads while setters may run
	 * on other threads. Such a map does not accept null values, which is why the setters skip
	 * null.
	 */
	Map<String, String> headers = new ConcurrentHashMap<>();
	private String X_ST_CSRF_TOKEN = "X-ST-CSRF-Token";
	private boolean sendCsrfToken=true;
	protected static final String DEFAULT_LOGIN_CONTEXT = "rtcauth";
	private Timer reloginTimer=null;
	
	public  ServiceBase() {
		this.server=null;
		this.userName=null;
		userId=null;
	}
	
	public void shutdown() {
		// The timer is cancelled first so that a pending relogin cannot run against a service that
		// has already been shut down.
		if (logger.isLoggable(Level.FINE)) logger.fine("Shutting down the http service");
		if (reloginTimer != null) {
			reloginTimer.cancel();
			reloginTimer=null;
		}
		if (getHttpService() != null) {
			getHttpService().shutdown();
			setHttpService(null);
		}
	}
	
	/** 
	 * get the server we are connected to
	 * @return
	 */
	public String getServer() {
		return server;
	}

	/** 
	 * Set the user that is connected to the rtc server by this service instance
	 * @param uid
	 * @return the previous user name
	 */
	public String setUser(String uid) {
		String prevUser=this.userName;
		userName = uid;
		return prevUser;
	}
	
	/** 
	 * get the loginId that last logged into rtc
	 * @return
	 */
	public String getUser() {
		return userName;
	}
	
	/** 
	 * Set the userId of logged in user that is connected to the rtc server by this service instance
	 * @param id
	 * @return the previous userId
	 */
	public String setUserId(String id) {
		String prevId=this.userId;
		userId = id;
		return prevId;
	}
	
	/** 
	 * get the userId that last logged into rtc
	 * @return
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the headers from the prior request http request header
	 */
	public Map<String, String> getPriorReqHeaders(){
		// Throws NullPointerException once shutdown has cleared the service. The same applies to
		// the cookie accessors below.
		return httpService.getLastHeaders();
	}
	
	/**
	 * @return the custom headers that are used with each request of this session
	 */
	public Map<String, String> getCustomSessionHeaders() {
		return headers;
	}
	
	/**
	 * set the X-ST-CSRF-Token header that is sent with each request of this session.
	 * @param csrfToken
	 */
	public void setCsrfToken(String csrfToken) {
		if (csrfToken != null)headers.put(X_ST_CSRF_TOKEN, csrfToken);
	}

	/**
	 *  stops sending the CSRF token header
	 */
	public void removeCsrfToken() {
		if (headers != null)headers.remove(X_ST_CSRF_TOKEN);
		sendCsrfToken=false;
	}
	
	/**
	 * @return - the csrf token or null if we are not currently sending a csrf token.
	 */
	public String getCsrfToken() {
		String token = null;
		if (headers != null)token = headers.get(X_ST_CSRF_TOKEN);
		return token;
	}
	
	public List<Cookie> getCookies() {
		return httpService.client.getCookieStore().getCookies();
	}
	
	public Cookie getCookie(String cookieName) {
		List<Cookie> cookies=httpService.client.getCookieStore().getCookies();
		Cookie retCookie = null;
		for (Cookie cookie: cookies) {
			if (cookie.getName().equals(cookieName)) {
				retCookie = cookie;
				break;
			}
		}
		return retCookie;
	}
	
	/**
	 * Determine the timeout of this LtpaToken.
	 * @return	timeout	 the tokenTime in milliseconds that this token is valid, -1 if the token check did not succeed
	 * @throws IOException 
	 */
	public long getTokenTimeout() throws IOException {
		if (logger.isLoggable(Level.FINEST))logger.entering(this.getClass().getName(), "getTokenTimeout()");	
		long retval=-1L;
		if (logger.isLoggable(Level.FINER)) logger.finer("TOKEN CHK server["+server+"], user["+userName+"]");

		// The JSON format is requested. A 200 response whose body is not valid JSON is parsed as a
		// plain number instead. Any other status leaves the result at -1.
		HttpResponseWrapper hr = httpRequest(Method.GET, server+"/"+DEFAULT_LOGIN_CONTEXT+"/token_check.jsp?format=json");		
		if (hr.getStatus() == 200) {
			String body = hr.getBody();
			if (body != null) { 
	            setCsrfToken(getCookieValue("JSESSION"));
	            if (hr.isValidJson()) {
	            	JSONObject bodyAsJson = hr.getBodyAsJson();
				    // These casts assume the server sends loginId as a string and tokenTime as an
				    // integral JSON number.
				    userId=(String) bodyAsJson.get("loginId");
				    Long tokenTimeout = (Long) bodyAsJson.get("tokenTime");
				    retval=tokenTimeout;
	            }
	            else {
	            	retval = Long.parseLong(body);     // plain numeric body holding the timeout
	            }
			} 			
		}
		
		if (logger.isLoggable(Level.FINER)) logger.finest("TOKEN CHK RESPONSE jsessionid["+getCookieValue("JSESSION")+"] , loginId["+userId+"], tokenTime["+retval+"]");
		
		if (logger.isLoggable(Level.FINEST))logger.exiting(this.getClass().getName(), "getTokenTimeout()");	
		return retval;
	}
	
	/**
	 * Login to the server with specified credentials. 
	 * @param username Username
	 * @param password Password
	 * 
	 * @return the tokenTimeout	the time in milliseconds the LtpaToken will timeout in. Use the tokenTimeout to determine when you need to login again.
	 * @throws LoginException
	 * @throws IOException e.g. SocketTimeoutException
	 */
	public long login(String username,String password) throws LoginException, IOException  {
		return login(username, password, null);
	}
	
	/**
	 * Login to the server with specified credentials. Used to support automatic relogin in components that are a specialized extension of the generic service
	 * @param username
	 * @param password
	 * @param reloginListener used for callbacks when the user is to be relogged in because an auth token was about to expire
	 * @return the tokenTimeout the time in milliseconds the LtpaToken will timeout in
	 * @throws LoginException
	 * @throws IOException  e.g. SocketTimeoutException
	 */
	public long login(String username,String password, ReloginListener reloginListener) throws LoginException, IOException  {
		long retval=-1L;
		if (logger.isLoggable(Level.FINE)) logger.fine("LOGIN server["+server+"], user["+username+"]");
		
		String[] pnames  = {"j_username", "j_password"};
		String[] pvalues = {username, password};

		// Earlier LTPA cookies are dropped, so that only a token set by this login passes the check
		// below. Other cookies, such as the session of a joined room on a relogin, are kept.
		List<Cookie> kept = new ArrayList<>();
		for (Cookie cookie : getCookies()) {
			if (!cookie.getName().startsWith("LtpaToken")) kept.add(cookie);
		}
		clearState();
		getHttpService().setCookies(kept);
		HttpResponseWrapper hr = httpRequest(Method.POST, loginRoot+"/j_security_check", pnames, pvalues);
		String responseBody = hr.toString();        
		
		// The login counts as successful only when the server has set an LTPA cookie. The HTTP
		// status of the form post is not checked.
		if (!( getHttpService().containsCookie("LtpaToken") || getHttpService().containsCookie("LtpaToken2") ) ) {
			LoginException le = new LoginException(hr,  responseBody + " Login Failed. Check username/password");
			throw le;
		}
		// userName is assigned only after the cookie check, so a failed login keeps the previous
		// user.
		userName = username;     // set username on a successful login only
		// The token check also fills userId and the CSRF header. Its timeout drives the optional
		// relogin callback.
		retval=getTokenTimeout();
		if (reloginListener != null) setReloginCallback(retval, reloginListener);
		return retval;
	}

	/**
	 *  login with an existing Ltpa2Token token.
	 * @param ltpaToken
	 * 
	 * @return tokenTimeout the time in milliseconds the LtpaToken will timeout in
	 * @throws LoginException
	 * @throws IOException  e.g. SocketTimeoutException
	 */
	public long loginWithToken(String ltpaToken) throws LoginException, MalformedURLException, IOException  {
		return loginWithToken(ltpaToken, null);
	}
	
	/**
	 * set the ltpa token and login with the token against the RTC server.
	 * @param ltpaToken - the value of a valid token
	 * @param reloginListener - listener which is used if a token is about to expire
	 * @return the tokenTimeout timeout of the specified LtpaToken
	 * @throws LoginException
	 * @throws MalformedURLException
	 * @throws IOException -  e.g. SocketTimeoutException
	 */
	public long loginWithToken(String ltpaToken, ReloginListener reloginListener) throws LoginException, MalformedURLException, IOException  {
		long retval=-1L;
		URL url = new URL(server);
		
		if (logger.isLoggable(Level.FINE)) logger.fine("LOGIN server["+server+"] with LtpaToken");
		
		// The token is placed as an LtpaToken2 cookie scoped to the server host. The token check
		// that follows then confirms that the server accepts it.
		BasicClientCookie2 cookie = new BasicClientCookie2("LtpaToken2", ltpaToken);
		cookie.setDomain(url.getHost());
		List<Cookie> cookieList = new ArrayList<>();
		cookieList.add(cookie);
		getHttpService().setCookies(cookieList);
		HttpResponseWrapper hr = httpRequest(Method.GET, server+"/rtcauth/token_check.jsp");		

		if (hr.getStatus() != 200 || !( getHttpService().containsCookie("LtpaToken") || getHttpService().containsCookie("LtpaToken2") ) ) {
			LoginException le = new LoginException(hr,  "Login Failed. Check that you have a valid LtpaToken");
			throw le;
		}

		retval=getTokenTimeout();
		if (reloginListener != null) setReloginCallback(retval, reloginListener);
		return retval;
	}

	/**
	 * Schedule the relogin callback shortly before the token expires
	 * @param timeoutMS
	 * @param listener
	 */
	protected void setReloginCallback(final long timeoutMS, final ReloginListener listener) {
		// The relogin fires two minutes before expiry, e.g. a tokenTime of 7200000 ms gives a
		// delay of 7080000 ms. A timeoutMS below 120000 gives a negative delay, which is raised
		// to zero. The -1 from a failed token check schedules nothing.
		long relogin=timeoutMS - 2*60*1000;    //  login 2 minutes before the timeout
		// Only one relogin timer is kept per service. A new login cancels the pending callback
		// before scheduling another.
		if (reloginTimer != null) {
			reloginTimer.cancel();
			reloginTimer = null;
		}
		if (timeoutMS < 0) return;
		if (relogin < 0) relogin = 0;
		// Each Timer owns its own thread. It is cancelled here on replacement and in shutdown.
		reloginTimer = new Timer();
		reloginTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				listener.relogin();
			}
			
		}, relogin);
		
	}
	
	protected String getCookieValue(String cookieName) {
		List<Cookie> cookies=getHttpService().client.getCookieStore().getCookies();
		String value=null;
		for (Cookie cookie: cookies) {
			// Matches by name prefix and returns the first hit in cookie-store order, so
			// "JSESSION" also matches "JSESSIONID" and "Ltpa" matches either LtpaToken or
			// LtpaToken2. Returns null when nothing matches.
			if (cookie.getName().startsWith(cookieName)) {
				value=cookie.getValue();
				break;
			}
		}
		return value;
	}
	
	protected String getState() {
		String retval="jsid["+getCookieValue("JSESSION");
		retval+="] ltpa[";
		String ltpaValue = getCookieValue("Ltpa");
		if (ltpaValue != null) {
			// Logs at most the first 10 characters of the LTPA value, so the full token is never
			// written to the log.
			if (ltpaValue.length() > 11) {
				retval+=ltpaValue.substring(0,10); 
			}
			else {
				retval+=ltpaValue;
			}
		}
		retval+="]";
		return retval;
	}
	
	/**
	 * Clear an existing login. Does not invoke a logout on the server - all it does is remove locally known auth cookies - i.e. sets auth to "not logged in"
	 */
	public void clearState() {
		// Only local cookies are removed. The server session stays valid until it expires or
		// logout is called.
		getHttpService().client.getCookieStore().clear();
	}
	
	/** Logout of server. Invokes a logout
	 *
	 * @throws IOException
	 * @throws LoginException if there's an issue trying to logout
	 */
	public void logout() throws IOException, LoginException {
		HttpResponseWrapper hr = httpRequest(Method.POST, loginRoot+"/ibm_security_logout");		
		// Any status other than 200 is treated as a failed logout.
		if (hr.getStatus() != 200) {
			LoginException le = new LoginException(hr, "problem logging out");
			throw le;			
		}
	}
	
	public HttpResponseWrapper httpRequest(Method method, String uri) throws IOException {
		return httpRequest(method, uri, (String[])null, (String[])null, null, true);
	}

	public HttpResponseWrapper httpRequest(Method method, String uri, boolean logResponse) throws IOException, InterruptedException {
	    // Calls with expectSuccess set to false. The logResponse argument is not used.
	    return httpRequest(method, uri, (String[])null, (String[])null, null, false);
	}
	
	public HttpResponseWrapper httpRequest(Method method, String uri, String pName, String pValue) throws IOException {
	    return httpRequest(method, uri, new String[]{pName}, new String[]{pValue}, null, true);
	}

	public HttpResponseWrapper httpRequest(Method method, String uri, String[] pName, String[] pValue) throws IOException {
	    return httpRequest(method, uri, pName, pValue, null, true);
	}
	
	public HttpResponseWrapper httpRequest(Method method, String uri, String contentType, InputStream content, long contentLen) throws IOException {
		return getHttpService().execute(method, uri, contentType, content, contentLen);
	}
	
	/** execute an http request
	 * @param method
	 * @param uri
	 * @param pName
	 * @param pValue
	 * @param file
	 * @param expectSuccess
	 * @return
	 * @throws IOException
	 */
	public HttpResponseWrapper httpRequest(Method method, String uri, String[] pName, String[] pValue,File[] file,boolean expectSuccess) throws IOException {
		if (logger.isLoggable(Level.FINER)) logger.finer("Request "+method.hashCode()+" jsessionid["+getCookieValue(JSESSIONID)+"]"+
							" method["+method+"] url["+uri+"]");
		
		HttpResponseWrapper hr = null;
		String jsessionId=null;
		// Before every request, the CSRF header is refreshed from the current JSESSIONID cookie,
		// so it follows session changes. setCsrfToken ignores null, so an earlier token stays when
		// no cookie exists yet. After removeCsrfToken this step is skipped for the rest of the
		// session.
		if (sendCsrfToken) {
			jsessionId=getCookieValue(JSESSIONID);
            setCsrfToken(jsessionId);
		}
		// The shared headers map is passed on every call, so the CSRF token and nonce go with
		// every request made through this overload.
		hr = getHttpService().execute(method, uri, pName, pValue, file, headers, expectSuccess);
		hr.setMethod(method.toString());
		hr.setUrl(uri);
		if (logger.isLoggable(Level.FINER))logger.finer("Response "+method.hashCode()+" jsessionid["+getCookieValue(JSESSIONID)+"] "+hr.toString());
		return hr;
		
	}

	/**
	 * set the Rtc4web-Nonce http header
	 * @param nonce
	 */
	public void setNonce(String nonce) {
		if (nonce != null)headers.put("Rtc4web-Nonce", nonce);
	}
	
	/**
	 * get the Rtc4web-Nonce http header
	 * @return
	 */
	public String getNonce() {
		String nonce = null;
		if (headers != null)nonce = headers.get("Rtc4web-Nonce");
		return nonce;
	}

	/** Used for parsing JSON from RTC server.
	 * @param json
	 * @return
	 * @throws IOException
	 */
	protected ArrayList<JSONObject> parseJson(String json) throws IOException  {
	       JSONObject jsonObj;
	       ArrayList<JSONObject> list=null;
	       try {
	           jsonObj = JSONObject.parse(json);
	           if (jsonObj != null ) {
	               // Returns null when the parsed object has no "update" entry.
	               list = (ArrayList<JSONObject>) jsonObj.get("update");
	           }
	       } catch (IOException e) {
	    	   // The bad input is logged and dumped before the exception is rethrown, so callers
	    	   // still see the failure.
	    	   logger.warning(e.getMessage());
	           JsonUtils.dumpBadJson(json);
	    	   throw e;
	       }
	       return list;
	}
	
	public void setHttpService(HttpServiceWrapper httpService) {
		this.httpService = httpService;
	}

	/** 
	 * get http service
	 * @return
	 */
	public HttpServiceWrapper getHttpService() {
		return httpService;
	}
}
