/*
 * Contract for a SIP service in the gateway, combining the standard SIP application-session and
 * SIP-session listener interfaces with the WebSphere session state listeners. It redeclares
 * callbacks for session creation, destruction, expiry, passivation and activation. On top of these
 * it adds a method that receives the SipFactory, a handler for SIP responses, and a method
 * reporting which ServiceType the implementation provides.
 */
package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.service.ServiceType;
import com.ibm.websphere.sip.SipApplicationSessionStateListener;
import com.ibm.websphere.sip.SipSessionStateListener;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSessionEvent;
import javax.servlet.sip.SipApplicationSessionListener;
import javax.servlet.sip.SipFactory;
import javax.servlet.sip.SipServletResponse;
import javax.servlet.sip.SipSessionEvent;
import javax.servlet.sip.SipSessionListener;

public interface SipServiceInterface extends SipApplicationSessionListener, SipApplicationSessionStateListener,
        SipSessionListener, SipSessionStateListener {

    public void sipServiceReady(SipFactory sipFactory);

    void doResponse(SipServletResponse resp) throws ServletException, IOException;

    void sessionCreated(SipApplicationSessionEvent ev);

    void sessionDestroyed(SipApplicationSessionEvent ev);

    void sessionExpired(SipApplicationSessionEvent ev);

    void sessionWillPassivate(SipApplicationSessionEvent ev);

    void sessionDidActivate(SipApplicationSessionEvent ev);

    void sessionCreated(SipSessionEvent ev);

    void sessionDestroyed(SipSessionEvent ev);

    void sessionWillPassivate(SipSessionEvent ev);

    void sessionDidActivate(SipSessionEvent ev);

    public ServiceType getServiceType();
}
