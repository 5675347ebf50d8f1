package com.ibm.rtc.gateway.xmpp.conn;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

/**
 * Base implementation for reading the gateway tag, subclasses can override this
 * to perform custom functionality
 * 
 */
public abstract class GWTagHandler {

	/**
	 * Null until setInstance is called; while null, PacketListener skips gateway-specific tags.
	 */
	private static GWTagHandler instance;

	public static GWTagHandler getGWTagHandler() {
		return instance;
	}

	/**
	 * Set a custom implementation for the GWTagHandler
	 * 
	 * @param instance
	 */
	public static void setInstance(GWTagHandler instance) {
		// No synchronization here, so set this before any incoming stream is parsed.
		GWTagHandler.instance = instance;
		return;
	}

	/**
	 * Gateway specific tag found in the XML Stream, subclasses can override
	 * this to perform custom functionality
	 * 
	 * @param se
	 * @param reader
	 */
	public abstract void readGatewayTag(StartElement se, XMLReader reader);

}
