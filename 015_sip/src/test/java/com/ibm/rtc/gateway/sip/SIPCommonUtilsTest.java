/*
 * Checks how SIPCommonUtils maps gateway codes to SIP status codes and back, and how it turns a
 * Contact expires value into minutes.
 */
package com.ibm.rtc.gateway.sip;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.sip.SipServletResponse;

import org.junit.Test;

/**
 * The rules the SIP connectors rest on: gateway and SIP status codes both ways (the gateway code
 * of a Reason header first), and the expiry read from a Contact header.
 */
public class SIPCommonUtilsTest {

	/**
	 * A dynamic proxy answers getStatus with the given status and getHeader("Reason") with the
	 * given text; every other call returns null.
	 */
	private static SipServletResponse response(final int status, final String reason) {
		return (SipServletResponse) Proxy.newProxyInstance(SipServletResponse.class.getClassLoader(),
				new Class<?>[] {SipServletResponse.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getStatus") ? (Object) status
								: m.getName().equals("getHeader") && "Reason".equals(args[0]) ? reason : null;
					}
				});
	}

	@Test
	public void statusCodesMapBothWays() {
		// Pairs of gateway code and SIP status; both 7 and 1 map to 500.
		int[][] gwToSip = {{0, 200}, {12, 480}, {13, 513}, {14, 504}, {7, 500}, {1, 500}};
		for (int[] pair : gwToSip) {
			assertEquals(pair[1], SIPCommonUtils.getSipStatus(pair[0]));
		}
		// Pairs of SIP status and gateway code: 180 and 202 both give 0, while 404 and 500 both
		// give 1.
		int[][] sipToGw = {{180, 0}, {202, 0}, {480, 12}, {513, 13}, {504, 14}, {404, 1}, {500, 1}};
		for (int[] pair : sipToGw) {
			assertEquals(pair[1], SIPCommonUtils.getGwStatus(response(pair[0], null)));
		}
		// a gateway code in the Reason header wins over the status line
		assertEquals(13, SIPCommonUtils.getGwStatus(response(500, "13 - gateway internal error code.")));
		// A number before a hyphen counts even on a 200.
		assertEquals(7, SIPCommonUtils.getGwStatus(response(200, "7-unknown")));
		// With no leading gateway code, the cause=480 in the reason is mapped like status 480,
		// giving 12.
		assertEquals(12, SIPCommonUtils.getGwStatus(response(480, "SIP ;cause=480")));
		// A reason with no usable code falls back to the status, and 403 maps to 1.
		assertEquals(1, SIPCommonUtils.getGwStatus(response(403, "x")));
	}

	@Test
	public void contactExpiryIsInMinutesLessOne() {
		// For example, 3600 seconds are 60 minutes, less one is 59; 120 gives 2 less one, which is
		// 1; 90 divides to 1, less one, which is 0; a missing or valueless expires gives -1.
		assertEquals(59, SIPCommonUtils.handleExpirationTimeChange("<sip:bob@b.example.com>;expires=3600;q=1"));
		assertEquals(1, SIPCommonUtils.handleExpirationTimeChange("<sip:bob@b.example.com>;expires=120"));
		assertEquals(0, SIPCommonUtils.handleExpirationTimeChange("<sip:bob@b.example.com>;expires=90"));
		assertEquals(-1, SIPCommonUtils.handleExpirationTimeChange("<sip:bob@b.example.com>"));
		assertEquals(-1, SIPCommonUtils.handleExpirationTimeChange("<sip:bob@b.example.com>;expires"));
	}
}
