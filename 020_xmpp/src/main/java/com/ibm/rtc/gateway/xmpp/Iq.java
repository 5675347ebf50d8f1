/*
 * Keeps a presence listener as its IQ listener and, on receiving an XMPP IQ packet, only logs it
 * at FINEST level, without answering or forwarding it.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.xmpp.packet.XMPPIq;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class Iq extends BaseXMPPImpl implements XMPPInfoQuery {

    private static final String _className = InstantMessager.class.getName();
    
    public static final QName pingQname = new QName("urn:xmpp:ping", "ping");

    private static final Logger _logger = Logger.getLogger(_className);
    
    protected PresenceListener _iqListener;
    
    /**
     * With this constructor _iqListener stays null.
     */
    public Iq(){
    	
    }

    public Iq(PresenceListener iqListener)
    {
        _iqListener = iqListener;

    }

	public void iqReceived(XMPPIq xmppIq) {
		// TODO: for now just log that it was received.
		if (_logger.isLoggable(Level.FINEST)) _logger.logp(Level.FINEST, _className, "iqReceived", xmppIq.toString());
	}
	
}
