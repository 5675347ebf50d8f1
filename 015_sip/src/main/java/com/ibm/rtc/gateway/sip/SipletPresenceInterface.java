/*
 * Adds SUBSCRIBE and NOTIFY request handlers to the common SIP service contract.
 */
package com.ibm.rtc.gateway.sip;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServletRequest;

public interface SipletPresenceInterface extends SipServiceInterface {

    void doSubscribe(SipServletRequest req) throws ServletException, IOException;

    void doNotify(SipServletRequest req) throws ServletException, IOException;
}
