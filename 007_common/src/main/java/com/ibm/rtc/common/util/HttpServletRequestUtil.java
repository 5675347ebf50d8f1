package com.ibm.rtc.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

// Utility class for evaluating HttpServletRequest objects
public class HttpServletRequestUtil {
    private static final String CLASS_NAME = HttpServletRequestUtil.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
	/** 
	 * Returns true if the HttpServletRequest object should be treated as a POST request.
	 * @param request
	 * @return true if request method type is POST; false otherwise.
	 */
	public static boolean isPostRequest(HttpServletRequest request) {
		return isMethodType(request, "POST");		
	}
	
	/**
	 * Returns true if the HttpServletRequest object should be treated as a GET request.
	 * @param request
	 * @return true if request method type is GET; false otherwise.
	 */
	public static boolean isGetRequest(HttpServletRequest request) {
		return isMethodType(request, "GET");
	}
	
	/**
	 * Returns true if the HttpServletRequest object should be treated as a PUT request.
	 * @param request
	 * @return true if request method type is PUT; false otherwise.
	 */
	public static boolean isPutRequest(HttpServletRequest request) {
		return isMethodType(request, "PUT");
	}
	
	/**
	 * Returns true if the HttpServletRequest object should be treated as a DELETE request.
	 * @param request
	 * @return true if request method type is DELETE; false otherwise.
	 */
	public static boolean isDeleteRequest(HttpServletRequest request) {
		return isMethodType(request, "DELETE");
	}
		
	private static boolean isMethodType(HttpServletRequest request, String method) {
		boolean found = false;
		if (request != null) {
			// The match ignores case, so "post" also counts as POST. A null method gives false,
			// and so does a null request.
			if (method.equalsIgnoreCase(request.getMethod())) {
				found = true;
			}
		}
		return found;
	}
	
	/**
	 * Return a cookie from the request
	 * @param request  HTTPServletRequest object
	 * @param name     Name of the cookie 
	 */
	public static Cookie getCookie(HttpServletRequest request, String name) {
		Cookie value = null; 
		// A null request throws here; a request with no cookies yields null.
		Cookie[] cookies = request.getCookies(); // Get the list of cookies
		if (cookies != null) {
			for (Cookie cookie:cookies) {	
				// The last cookie whose name matches without regard to case wins. A cookie with a
				// null name would throw.
				if (cookie.getName().equalsIgnoreCase(name)) {
					value = cookie;
				}
			}
		}
		return value;	
	}
	
	/**
	 * Return a cookie value from the request
	 * @param request  HTTPServletRequest object
	 * @param name     Name of the cookie 
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		String value = null;
		Cookie cookie = getCookie(request, name);
		if (cookie != null) {				      
			value = cookie.getValue();		        
		}
		return value;	
	}
	
	public static boolean isValidCSRFToken(HttpServletRequest request) {
		return isValidCSRFToken(request, true); // csrf protection is required by default
	}
	
	public static boolean isValidCSRFToken(HttpServletRequest request, boolean CSRFProtectionRequired) {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "isValidCSRFToken");
		
		// Retrieve the following:
		// - csrftoken request header
		// - JSESSIONID cookie
		// - LtpaToken cookie
		// - LtpaToken2 cookie
		String csrfToken   = request.getHeader("X-ST-CSRF-Token");
		String jsessionid  = null;
		String ltpaToken   = null;
		String ltpaToken2  = null;
		boolean result     = false;
		Cookie[] cookies   = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equalsIgnoreCase("JSESSIONID")) {
					jsessionid = cookie.getValue();
				} else if (cookie.getName().equalsIgnoreCase("LtpaToken")) {
					ltpaToken = cookie.getValue();
				} else if (cookie.getName().equalsIgnoreCase("LtpaToken2")) {
					ltpaToken2 = cookie.getValue();
				}
			}
		}
		
		// Test if any cookies were found
		if (csrfToken != null && (jsessionid != null || ltpaToken != null || ltpaToken2 != null)) {
			// Compare the csrftoken value with the cookie values
			// NOTE: a double-submit cookie approach is used.
			if (csrfToken.equalsIgnoreCase(jsessionid) || 
			    csrfToken.equalsIgnoreCase(ltpaToken) || 
			    csrfToken.equalsIgnoreCase(ltpaToken2)) {
				// Success! The csrftoken request header value matched one of the session cookies
				result = true;
			}
			// NOOP unless logging level is set; only the presence of the tokens is logged
			if (logger.isLoggable(Level.FINEST)) logger.log(Level.FINEST, new StringBuilder()
			    	.append("csrfToken[").append(csrfToken != null).append("] ")
			    	.append("jsessionid[").append(jsessionid != null).append("] ")
			    	.append("ltpaToken[").append(ltpaToken != null).append("] ")
			    	.append("ltpaToken2[").append(ltpaToken2 != null).append("]")
			    	.toString());
		}
		// When protection is not required, a failed check is still logged but returns true.
		if (result == false) {
			// Set the return value to true when CSRF protection has not been required
			if (CSRFProtectionRequired == false) {
				result = true;
			}

			String remoteAddr = request.getRemoteAddr();
			String remoteUser = request.getRemoteUser();
			if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "MISSING OR INVALID CSRF TOKEN ip[" + remoteAddr + "] user[" + remoteUser + "] jsessionid[" + (jsessionid != null) + "]");
		} else {
			if (logger.isLoggable(Level.FINE)) logger.log(Level.FINE, "VALID CSRF TOKEN PROVIDED.");
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "isValidCSRFToken", "isValidCSRFToken[" + result + "]");
		return result;
	}
}
