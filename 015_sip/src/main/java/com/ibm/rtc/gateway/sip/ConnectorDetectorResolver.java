/*
 * Contract for extracting a list of addresses and a single domain string from a SIP request.
 */
package com.ibm.rtc.gateway.sip;

import java.util.List;

import javax.servlet.sip.SipServletRequest;

public interface ConnectorDetectorResolver {
	public List retrieveIpsFromRequest(SipServletRequest request);
	public String retrieveDomainFromRequest(SipServletRequest request);
}
