// Stand-in for the application server's SIP application-session state listener: told when a
// replicated application session is passivated or activated on this server.
package com.ibm.websphere.sip;

import java.util.EventListener;

import javax.servlet.sip.SipApplicationSessionEvent;

public interface SipApplicationSessionStateListener extends EventListener {

	void sessionWillPassivate(SipApplicationSessionEvent ev);

	void sessionDidActivate(SipApplicationSessionEvent ev);
}
