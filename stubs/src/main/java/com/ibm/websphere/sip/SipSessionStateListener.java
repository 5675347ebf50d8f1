// Stand-in for the application server's SIP session state listener: told when a replicated SIP
// session is passivated or activated on this server.
package com.ibm.websphere.sip;

import java.util.EventListener;

import javax.servlet.sip.SipSessionEvent;

public interface SipSessionStateListener extends EventListener {

	void sessionWillPassivate(SipSessionEvent ev);

	void sessionDidActivate(SipSessionEvent ev);
}
