package com.ibm.rtc.servlet;

import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.servlet.ResponseFactory.Status;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/** 
 * Round trip constructs
 */
public class RTCResponse extends HttpServletResponseWrapper {
	
	public static final String COOKIE_FLUSHED_ID    = "flushedId";
	public static final String COOKIE_X_Q_APP_CONTEXT = "x-Q-App-Context";
	public static final String COOKIE_SELECTOR_MAP  = "selectorMap";
	
	public static final String ROOT_PATH            = "/";
	
	private static final String rtc4webCookies[]   = { COOKIE_FLUSHED_ID,
		                            				   COOKIE_X_Q_APP_CONTEXT,
		                            				   COOKIE_SELECTOR_MAP
	};

	static Logger logger = Logger.getLogger(RTCResponse.class.getName());
	
	/**
	 * @param response
	 */
	public RTCResponse(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Send canned response indicating operation succeeded.
	 * This function takes advantage of the fact that the message contains no 
	 * user specific information so a cached copy can be used.
	 * 
	 * @throws IOException
	 */
	public void sendOKResponse()
		throws IOException
	{
		this.setContentType(ResponseFactory.getContentType());
		this.setStatus(HttpServletResponse.SC_OK);
		ServletOutputStream outStream = this.getOutputStream();
		outStream.println(ResponseFactory.getOKStatus());
	}
	
	public void sendErrorResponse(int oststat,
                                  Status status,
                                  Object ... args)
	    throws IOException
	{
		sendErrorResponse(null, oststat, status, args);
	}

	public void sendErrorResponse(String sid,
			                      int ostat, 
			                      Status status, 
			                      Object ... args)
    	throws IOException
	{
		this.setContentType(ResponseFactory.getContentType());
		this.setStatus(ostat);
		
		String jsonresp = null;
		
		if (sid != null){
			jsonresp = ResponseFactory.createErrorStatus(sid, status, args);
		}
		else{
			jsonresp = ResponseFactory.createErrorStatus(status, args);
		}
						
		// send response
		ServletOutputStream outStream = this.getOutputStream();
		outStream.println(jsonresp);
	}
	
	
	/**
	 * Matching is case sensitive here, while the selector check in clearAllCookies ignores case.
	 */
	boolean isRtc4webCookie(Cookie ck) {
		boolean isit = false;
		
		for (String ths : rtc4webCookies) {
			if (ths.equals(ck.getName())) {
				isit = true;
				break;
			}
		}
		return isit;
	}

	
	public void setFlushedId(RTCRequest rtcRequest)
	{
		// Reuses the request's cookie object when the client sent one, so only the value and path
		// change; either way the cookie goes back with the current session id as its value.
		Cookie flushidCookie = rtcRequest.getCookie(COOKIE_FLUSHED_ID);
		if (flushidCookie != null) {
			// set the flushedId value to the session id
			flushidCookie.setValue(rtcRequest.getSessionId());
		} else{
  		    // add flushedId cookie
		    flushidCookie = new Cookie(COOKIE_FLUSHED_ID, rtcRequest.getSessionId());
		}
		// Path is forced to the root so this cookie replaces the one written elsewhere; a cookie
		// with another path would sit beside it rather than overwrite it.
		flushidCookie.setPath(ROOT_PATH);

		this.addCookie(flushidCookie);
	}

	
	/**
	 * Set cookie containing selector map in response. If the cookie is already set, it is 
	 * simply updated. Otherwise, a new cookie is set. If the selector map is empty, any 
	 * existing cookie is deleted.
	 * 
	 * @param rtcRequest
	 */
	@SuppressWarnings("unchecked")
	public void setSelectorMapCookie(RTCRequest rtcRequest)
	{
		if (logger.isLoggable(Level.FINEST)) {
			logger.entering(RTCServlet.class.getName(), "setSelectorMapCookie");
		}
		// Fetch user selector map from the session
		HttpSession mysesh = rtcRequest.getSession();
		// Unchecked cast: the session attribute under this name is taken to be a map from string
		// to selector; any other type fails here with a ClassCastException.
		Map<String, Selector> mymap = (Map<String, Selector>) mysesh.getAttribute(RTCResponse.COOKIE_SELECTOR_MAP);
		if (mymap != null) {

			try {
				// If the cookie was sent in the request, then update the cookie
				Cookie selMapCookie = rtcRequest.getCookie(COOKIE_SELECTOR_MAP);
				if (selMapCookie != null) {
					if (mymap.isEmpty()) {
						// Max age zero with an empty value tells the browser to drop the cookie,
						// so an empty selector map leaves no cookie rather than an empty one.
						selMapCookie.setMaxAge(0);
						selMapCookie.setValue("");
						selMapCookie.setPath(ROOT_PATH);
						if (logger.isLoggable(Level.FINER))
							logger.finer("delete cookie in JSESSIONID[" + rtcRequest.getSession().getId() + "]: old[" + selMapCookie.getValue() + "]");

					} else {
						String oldValue = selMapCookie.getValue();
						String newValue = new String( Selector.encode(mymap ));
						selMapCookie.setValue( newValue );
						selMapCookie.setPath(ROOT_PATH);
						if (logger.isLoggable(Level.FINER))
							logger.finer("reset  cookie in JSESSIONID[" + rtcRequest.getSession().getId() + "]: old[" + oldValue + "] new[" + newValue + "]");
					}
				} else {
					String newValue = new String( Selector.encode( mymap ));
					selMapCookie = new Cookie(COOKIE_SELECTOR_MAP,newValue);
					selMapCookie.setPath(ROOT_PATH);
					if (logger.isLoggable(Level.FINER))
						logger.finer("create cookie in JSESSIONID[" + rtcRequest.getSession().getId() + "]: new[" + newValue + "]");
				}
				// Reached for every branch above, including the delete case, so the expiry is
				// actually sent to the client.
				this.addCookie(selMapCookie);
			} catch (IOException ex) {
				logger.warning("Unable to encode and set user's meeting state via HTTP cookie." +
						ex.getMessage());
			}
		} else {
			// With no map in the session nothing is sent, so a cookie the client already holds is
			// left untouched.
			logger.warning("setSelectorMapCookie: HttpSession selectorMap is null");
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(this.getClass().getName(), "setSelectorMapCookie");
		}
	}
	
	void clearAllCookies(RTCRequest rtcRequest,
			             boolean skipSelectors,
			             String ctx)
	{
		if (logger.isLoggable(Level.FINER)) logger.entering(this.getClass().getName(),"clearAllCookies",rtcRequest.getUser());

		if (rtcRequest.getCookies() != null) {
			// The buffer exists only when FINE is enabled; every append below is guarded by the
			// same level check so it is never touched while null.
			StringBuffer buf = null;
			if (logger.isLoggable(Level.FINE)) {
				buf = new StringBuffer("COOKIE context[" + ctx +
						               "] jsessionid[" + rtcRequest.getSession().getId() +
						               "] user[" + rtcRequest.getUser() + "] ");
			}

			for (Cookie ck : rtcRequest.getCookies()) {
				if (isRtc4webCookie(ck)) {
					// With skipSelectors set, the selector map cookie survives while the other
					// cookies of this class are expired.
					if (ck.getName().equalsIgnoreCase(COOKIE_SELECTOR_MAP) && skipSelectors) {
						if (logger.isLoggable(Level.FINE)) {
							buf.append("SKIPPING[" + ck.getName() + "] ");
						}
					} else {
						// Expiry needs the same root path the cookies were set with, otherwise the
						// browser keeps the original.
						ck.setMaxAge(0);
						ck.setValue("");
						ck.setPath(RTCResponse.ROOT_PATH);
						this.addCookie(ck);

						if (logger.isLoggable(Level.FINE)) {
							buf.append("CLEARED[" + ck.getName() + "] ");
						}
					}
				} else {
					if (logger.isLoggable(Level.FINE)) {
						buf.append("KEPT[" + ck.getName() + "] ");
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(buf.toString());
			}
		}

		if (logger.isLoggable(Level.FINER)) logger.exiting(this.getClass().getName(),"clearAllCookies");
	}
}
