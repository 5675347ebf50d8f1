/*
 * Checks that code 11 maps to its own text and that code 99, having none, gets a generic text
 * naming the number.
 */
package com.ibm.rtc.gateway.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GatewayReturnCodeMessagesTest {

	@Test
	public void describesKnownAndUnknownCodes() {
		GatewayReturnCodeMessages messages = GatewayReturnCodeMessages.getInstance();
		assertEquals("The maximum number of subscriptions is reached", messages.getGwDesc(11));
		assertEquals("Unknown return code 99", messages.getGwDesc(99));
	}
}
