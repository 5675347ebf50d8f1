/*
 * Marks the start of a parsed document and holds no data beyond its type.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

public class StartDocument extends XMLEvent {

	public StartDocument() {
	}

}
