package com.ibm.rtc.gateway.xmpp.xml.events;

/**
 * Event for the text between two tags, entities already replaced.
 */
public class Characters extends XMLEvent {

    private final String _data;

    /**
     * Kept as given: getData and toString both return this same string, null included.
     */
    public Characters(String data) {
        this._data = data;
    }

    public String getData() {
        return _data;
    }

    public String toString() {
        return _data;
    }
}
