/*
 * Adds handlers for MESSAGE, ACK, INVITE, BYE, INFO and CANCEL requests to the common SIP service
 * contract. Each handler may throw ServletException or IOException.
 */
package com.ibm.rtc.gateway.sip;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipServletRequest;

public interface SipletSessionInterface extends SipServiceInterface {

    void doMessage(SipServletRequest req) throws ServletException, IOException;

    /**
     * In SIP an ACK gets no response, unlike the other requests handled here.
     */
    void doAck(SipServletRequest req) throws ServletException, IOException;

    void doInvite(SipServletRequest req) throws ServletException, IOException;

    void doBye(SipServletRequest req) throws ServletException, IOException;

    void doInfo(SipServletRequest req) throws ServletException, IOException;

    void doCancel(SipServletRequest req) throws ServletException, IOException;

}
