/*
 * Static helpers that walk an XMLReader event stream and read or write XML for XMPP stanzas. Each
 * method pulls events from the caller's reader, so the stream is left just past the last event it
 * inspected. The forwardTo methods skip ahead to a start element, and forwardToChar and nextChar
 * skip ahead to character data. getCDATA collects text per child element up to a closing tag, and
 * getAttribute and getAttributes read a start element's attributes. The prefixed forwardToTag
 * turns an XMPP error element met on the way into a logged SAXException; logElement serializes a
 * stanza for the log, and filterXMLReservedChars escapes text.
 */
package com.ibm.rtc.gateway.xmpp.util;

import com.ibm.rtc.gateway.xmpp.xml.XMLFactory;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StanzaElement;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPNSContext;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class StAXHelper {

    private static final String _className = StAXHelper.class.getName();
    private static final Logger _logger = Logger.getLogger(_className,
                                                           "com.ibm.rtc.gateway.xmpp.util.util");   

    /**
     * A missing attribute gives null from the SAX lookup, and any exception thrown while reading,
     * such as getAttributes yielding null, also ends in null instead of propagating.
     */
    public static final String getAttribute(StartElement e, String name) {

        String value = null;
        try {
            value = e.getAttributes().getValue(name);
        }
        catch (Exception ex) {
        }

        return value;
    }

    /**
     * Returns the next character event, or null if the stream runs out or a start
     * element comes first; a start element met here has already been consumed and is lost to the
     * caller.
     */
    public static final Characters forwardToChar(XMLReader parser) throws SAXException {

        Characters c = null;
        if (parser.hasNext()) {

            XMLEvent event = null;
            // End and other events are skipped; only a start element or the stream's end stops the scan early.
            do {
                event = parser.nextEvent();
                if (event.isStartElement())
                    return c;
                // If the stream ends on a non-character event, the method returns null instead of
                // asking for another event.
                if (!event.isCharacters() && !parser.hasNext())
                    return c;

            } while (!event.isCharacters());

            // The loop only exits on a character event, so the cast holds here.
            c = (Characters) event;
        }
        return c;
    }
    
    /**
     * Keys are local names only, so two attributes that share a local name in different namespaces
     * collapse into one entry and the one with the higher index wins.
     */
    public static final Map getAttributes(StartElement e){
        
        Map attrs = new HashMap();
        Attributes a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
            attrs.put(a.getLocalName(i), a.getValue(i));
        }
        return attrs;
    }
    
    /**
     * Each character event is stored under the local name of the most recently started element,
     * and a later text event replaces an earlier one under the same key. For example,
     * <a>x</a><b>y</b></q> with endTag "q" gives {a=x, b=y}. Text that arrives after </a> but
     * before <b>, such as whitespace if the reader reports it, overwrites "x". If the stream ends
     * before the end tag, the method returns null and not the partial map.
     */
    public static final Map getCDATA(String endTag, XMLReader reader) throws SAXException {
        
        Map <String, String> cdatas = new HashMap <String, String>(); 
        // Text seen before any start element is keyed under this empty name.
        String startTag = "";
        
        XMLEvent event = null;
        while (reader.hasNext()) {
            event = reader.nextEvent();
            if (event.isStartElement()) {
                startTag = ((StartElement) event).getName().getLocalPart();
                if (_logger.isLoggable(Level.FINEST))
                    _logger.logp(Level.FINEST, _className, "getCDATA", "startTag: " + startTag);
            }
            else if (event.isCharacters()) {
                cdatas.put(startTag, ((Characters) event).getData());
            }
            else if (event.isEndElement()) {
                String localPart = ((EndElement) event).getName().getLocalPart();
                // Other end elements are passed over, and a matching end tag stops the scan at
                // whatever depth it appears.
                if(localPart.equals(endTag))
                    return cdatas;
            }
        }
        return null;
    }
    
    /**
     * Unlike forwardToChar, this does not stop at start elements: it skips every event until a
     * character event, and it returns null only when the reader has nothing left at entry.
     */
    public static final Characters nextChar(XMLReader parser) throws SAXException {

        Characters c = null;
        if (parser.hasNext()) {

            XMLEvent event = null;
            do {
                event = (XMLEvent) parser.nextEvent();

            } while (!event.isCharacters());

            c = (Characters) event;
        }

        return c;
    }    
    
	/**
	 * Forwards the parser events from the current location until we get to a
	 * parser event that matches the given prefix and local name.
	 * 
	 * @throws SAXException if an XMPP error element is encountered first
	 */
    public static final StartElement forwardToTag(String prefix, String localName,XMLReader parser) throws SAXException {
    	
    	if (_logger.isLoggable(Level.FINEST))
    		_logger.entering(_className, "forwardToTag", new Object[] {prefix, localName, parser});
        StartElement e = null;
        // The outer loop repeats until a start element matches. The inner loop skips non-start
        // events and returns null when the stream runs dry. The prefix is compared as written and
        // not by namespace URI, so the same element under a different prefix does not match.
        while (parser.hasNext() && e == null) {
            XMLEvent event = parser.nextEvent();
            while (!event.isStartElement()) {
                if (!parser.hasNext())
                    return null;
                event = (XMLEvent) parser.nextEvent();
            }
            StartElement se = (StartElement)event;
            if(se.getName().getPrefix().equals(prefix) && se.getName().getLocalPart().equals(localName)) {
            	e= (StartElement) event;
            } else if (se.getName().equals(XMPPError.QNAME)){
            	XMPPError error = new XMPPError();
            	error.readFromStream(se, parser);
            	// log the error and abort
            	_logger.log(Level.SEVERE, error.toString());
            	throw new SAXException(error.toString()); 
            }
        }
        
        if (_logger.isLoggable(Level.FINEST))
    		_logger.exiting(_className, "forwardToTag", e);

        return e;
    }

    /**
     * Matches on the local name alone, whatever the prefix or namespace, and gives error elements
     * no special handling, so they are skipped like any other element.
     */
    public static final StartElement forwardToTag(String localName,XMLReader parser) throws SAXException {
    	
        StartElement e = null;
        while (parser.hasNext()) {
            XMLEvent event = parser.nextEvent();
            while (!event.isStartElement()) {
                if (!parser.hasNext())
                    return null;
                event = parser.nextEvent();
            }
            StartElement se = (StartElement)event;
            if(se.getName().getLocalPart().equals(localName)) {
            	e = se;
                break;
            }
        }

        return e;
    }
    
    /**
     * Writes the stanza into an in-memory buffer using the XMPP namespace context, decodes the
     * bytes as UTF-8, and logs the result at INFO through the caller's logger. Write or decode
     * failures are logged at SEVERE and not rethrown.
     */
    public static final void logElement(Logger logger, StanzaElement e){
    	
    	ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            
        	XMLWriter writer = XMLFactory.createXMLWriter(os);
            writer.setNamespaceContext(XMPPNSContext.getInstance());
            e.writeToStream(writer);
            String xml = new String(os.toByteArray(), "UTF-8");
            logger.logp(Level.INFO, "StAXHelper", "logElement", xml);
        } 
        catch (SAXException se){
            logger.log(Level.SEVERE, se.getLocalizedMessage(), se);
        }
        catch (UnsupportedEncodingException ues){
            logger.log(Level.SEVERE, ues.getLocalizedMessage(), ues);
        }
    }
    
    /**
     * Replaces the XML reserved characters with their entity references.
     */
    public static final String filterXMLReservedChars(String s){

    	
    	// Null comes back as null, and an empty string comes back as an empty string.
    	if(s==null)
    		return null;
    	
    	// The buffer starts at the input length and grows as entities lengthen the text, for
    	// example "a<b" becomes "a&lt;b".
    	StringBuffer buf = new StringBuffer(s.length());
    	final char[] chars = s.toCharArray();
    	for (int i=0; i<chars.length; i++){
    		// The ampersand is handled in the same single pass as the others, so entities already
    		// present are escaped again: "&lt;" becomes "&amp;lt;".
    		if(chars[i] == '&')
    			buf.append("&amp;");
    		else if (chars[i] == '\"')
    			buf.append("&quot;");
    		else if (chars[i] == '\'')
    			buf.append("&apos;");
    		else if (chars[i] == '<')
    			buf.append("&lt;");
    		else if (chars[i] == '>')
    			buf.append("&gt;");    			
    		else
    			buf.append(chars[i]);
    	}
    	return buf.toString();
    }
}
