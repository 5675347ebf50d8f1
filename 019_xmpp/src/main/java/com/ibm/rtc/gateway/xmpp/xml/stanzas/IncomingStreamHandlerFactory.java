/*
 * Chooses a handshake handler for an incoming stream through one shared factory instance.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;

public class IncomingStreamHandlerFactory {

    /**
     * Public and non-final, so the shared instance can be replaced from outside, and getInstance
     * then returns the replacement.
     */
    public static IncomingStreamHandlerFactory _instance = new IncomingStreamHandlerFactory();
	
	public static IncomingStreamHandlerFactory getInstance()
	{		 
		return _instance;
	}
	
	public IncomingStreamHandler createIncomingStreamHandler(XMPPStream stream)
	{
		IncomingStreamHandler retval = null;
		
		if (stream.isDialback()){
			// dialback streams get no handler
		} 
		else {
			// Any stream that is not dialback is refused with the message unsupported-version; a
			// dialback stream gets null, so callers never receive a non-null handler.
			throw new IllegalArgumentException("unsupported-version");
		}
		return retval;
	}
}
