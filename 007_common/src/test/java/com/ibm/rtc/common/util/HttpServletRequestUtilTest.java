/*
 * Fakes requests with a dynamic proxy that answers only the method, the X-ST-CSRF-Token header and
 * a JSESSIONID cookie. The assertions show that the CSRF check passes only when the header equals
 * the cookie value, that passing false accepts a missing header, and that the method checks ignore
 * case.
 */
package com.ibm.rtc.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** Method and CSRF checks on a request. */
public class HttpServletRequestUtilTest {

	private static HttpServletRequest request(final String method, final String token, final String jsessionid) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getMethod": return method;
					case "getHeader": return "X-ST-CSRF-Token".equals(args[0]) ? token : null;
					// A request without cookies returns a null array here, not an empty one.
					case "getCookies": return jsessionid == null ? null : new Cookie[] { new Cookie("JSESSIONID", jsessionid) };
					// Every other method returns null, so a method with a primitive return type
					// would throw when unboxed.
					default: return null;
					}
				});
	}

	@Test
	public void csrfTokenMustMatchTheSessionCookie() {
		assertTrue(HttpServletRequestUtil.isValidCSRFToken(request("POST", "abc", "abc")));
		assertFalse(HttpServletRequestUtil.isValidCSRFToken(request("POST", "abc", "xyz")));
		assertFalse(HttpServletRequestUtil.isValidCSRFToken(request("POST", null, "abc")));
		// The second argument set to false lets a request without the header through.
		assertTrue(HttpServletRequestUtil.isValidCSRFToken(request("POST", null, "abc"), false));
		// Lower-case "put" still counts as PUT, and a null method counts as no match.
		assertTrue(HttpServletRequestUtil.isPutRequest(request("put", null, null)));
		assertFalse(HttpServletRequestUtil.isDeleteRequest(request(null, null, null)));
	}
}
