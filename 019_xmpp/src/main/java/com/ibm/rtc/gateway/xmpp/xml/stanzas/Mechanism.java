/*
 * Holds one SASL mechanism name, read from the text of a mechanism element or written back as one.
 * Reading requires the caller to have consumed the start tag and then takes text until the
 * mechanism end tag; writing wraps the name in a mechanism element. The two predicates compare the
 * stored name with DIGEST-MD5 and EXTERNAL exactly.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class Mechanism implements StanzaElement {
    private static final long serialVersionUID = 1L;
    public static final QName QNAME = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "mechanism");

    // constants
    private static final String DIGESTMD5 = "DIGEST-MD5";
    
    private String mechanism;

    private static String classname = Mechanism.class.getName();
    private static final Logger logger = Logger.getLogger(classname);						

	/**
	 * @return the mechanism
	 */
	public String getMechanism() {
		return this.mechanism;
	}

	/**
	 * @param mechanism the mechanism to set
	 */
	public void setMechanism(String mechanism) {
		this.mechanism = mechanism;
	}

    public void readFromStream(StartElement child, XMLReader reader)
            throws SAXException {

        if (child == null) {
            throw new IllegalArgumentException();
        }

        if (!QNAME.equals(child.getName())) {
            throw new IllegalArgumentException(child.getName().toString());
        }
        XMLEvent e;
    	// Each text event overwrites the name, so text split over several events keeps only the
    	// last piece; other tags are skipped and only the mechanism end tag stops the loop, while
    	// an exhausted reader simply returns.
    	while (reader.hasNext()) {
    		e = reader.nextEvent();
    		if (e.isCharacters())
    		{
    			Characters c = (Characters) e;
    			this.mechanism = c.getData();
    			continue;
    		}
    		if (e.isEndElement())
    		{
    			EndElement endelem = (EndElement) e;
    			QName endQName = endelem.getName();
    			if (QNAME.equals(endQName))
    			{
    				return;
    			}
    		}
    	}
    }

    /**
     * Neither flushes nor declares a namespace, giving the SASL URI on the start tag instead; a
     * SAXException is logged at INFO and swallowed, so the caller sees no failure.
     */
    public void writeToStream(XMLWriter writer) {
    	try
    	{
    		writer.writeStartElement("urn:ietf:params:xml:ns:xmpp-sasl", "mechanism");
    		writer.writeCharacters(this.getMechanism());
    		writer.writeEndElement();
    	} catch (SAXException e)
    	{
    		if (logger.isLoggable(Level.INFO)) {
    			logger.logp(Level.INFO, classname,"writeToStream", "failed with: "
    					+ e.getLocalizedMessage());
    		}
    	}
    }
    
    public boolean isDigestMD5()
    {
    	// Exact, case-sensitive match; a null mechanism gives false.
    	return DIGESTMD5.equals(this.getMechanism());
    }
    
    public boolean isExternal()
    {
    	return "EXTERNAL".equals(this.getMechanism());
    }
    
}
