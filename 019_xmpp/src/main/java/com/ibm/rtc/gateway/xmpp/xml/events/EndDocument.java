/*
 * Marks the end of a parsed document; it carries no data, only its type.
 */
package com.ibm.rtc.gateway.xmpp.xml.events;

public class EndDocument extends XMLEvent {

	public EndDocument() {
	}

}
