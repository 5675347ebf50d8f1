/*
 * Reads a SASL challenge element from the incoming event stream: the caller has already consumed
 * the start tag, then one text event holding base64 data is expected, then the matching end tag.
 * The text is decoded to bytes and those bytes to a UTF-8 string, which is stored for
 * getChallenge. Writing a challenge throws UnsupportedOperationException.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.ws.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;


public class Challenge implements StanzaElement {
    public static final QName QNAME = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "challenge");
    private String challenge;
    
    public void setChallenge(String chal)
    {
    	challenge = chal;
    }
    
    public String getChallenge()
    {
    	return challenge;
    }

    public void readFromStream(StartElement child, XMLReader reader)
            throws SAXException {
        XMLEvent e;

        // The caller must pass the start element it has just read; a null or differently named
        // element is rejected before any event is consumed.
        if (child == null) {
            throw new IllegalArgumentException();
        }
        if (!QNAME.equals(child.getName())) {
            throw new IllegalArgumentException();
        }

        // An empty reader leaves the challenge null; otherwise the first event must be text, and
        // anything else, such as an end tag straight after the start, throws
        // IllegalStateException.
        if (reader.hasNext()) {
            e = reader.nextEvent();
            if (e.isCharacters())
            {
                Characters chars = (Characters)e;
                String base64String = chars.getData();
                try
                {
                    byte[] challengeBytes = Base64.decode(base64String);
                    String decodedChallenge = new String(challengeBytes, "UTF-8");
                    this.setChallenge(decodedChallenge);
                } catch(UnsupportedEncodingException x)
                {
                    // Wrapped in SAXException so callers handle a single checked exception type
                    // for this read.
                    throw new SAXException(x);
                }
            }
            else
            {
                throw new IllegalStateException();
            }
        }

        // The event after the text must be an end element or IllegalStateException is thrown; the
        // challenge end tag returns, and any other end tag or an empty reader also lets the method
        // return without error.
        if (reader.hasNext()) {            
            e = reader.nextEvent();
            if (e.isEndElement()) {
                EndElement end = (EndElement)e;
                if (end.getName().equals(QNAME)) {
                	return;
                }
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement#writeToStream(com.ibm.rtc.gateway.xmpp.xml.XMLWriter)
     */
    public void writeToStream(XMLWriter writer) throws SAXException {
    	throw new UnsupportedOperationException();
    }

}
