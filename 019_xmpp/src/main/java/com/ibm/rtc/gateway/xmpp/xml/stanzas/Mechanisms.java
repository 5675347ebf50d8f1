/*
 * Collects the mechanisms offered in a SASL mechanisms element. Reading walks events until the
 * mechanisms end tag, handing each mechanism child to a new Mechanism that consumes through its
 * own end tag and is appended in document order; getMechanisms then returns their names in that
 * order. Writing emits the outer element, sets the SASL default namespace and asks each Mechanism
 * to write itself.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class Mechanisms implements StanzaElement {

	private static final long serialVersionUID = 7169848306033400789L;
    public static final QName QNAME = new QName("urn:ietf:params:xml:ns:xmpp-sasl", "mechanisms");
	
    /**
     * Holds Mechanism objects rather than strings; readFromStream is the only method that adds to
     * it.
     */
    private final List mechanism = new ArrayList();

    private static String classname = Mechanisms.class.getName();
    private static final Logger logger =
        Logger.getLogger(classname);						

    public Mechanisms() {
    }

    /**
     * Returns an iterator straight over the internal list; getMechanisms instead copies the names
     * into a new array at call time.
     */
    public Iterator getMechanism() {
        return mechanism.iterator();
    }

    public String[] getMechanisms() {
        String[] retval = new String[mechanism.size()];
        for(int i=0; i < mechanism.size(); i++) {
            retval[i] = ((Mechanism)mechanism.get(i)).getMechanism();
        }
        return retval;
    }

    public void readFromStream(StartElement child, XMLReader reader) {

        if (child == null) {
            throw new IllegalArgumentException();
        }

        QName childQName = child.getName();
        if (!childQName.equals(QNAME)) {
            throw new IllegalArgumentException(childQName.toString());
        }
        
        try
        {
        	XMLEvent e;
	        while (reader.hasNext()) {
	    		e = reader.nextEvent();
	    		if (e.isStartElement())
	    		{
	    			StartElement mechElem = (StartElement) e;
	    			QName mechanismQName = mechElem.getName();
	    			// Start tags with another name are skipped, but their content events then
	    			// reach this loop, so a mechanism element nested inside one is still
	    			// collected.
	    			if (Mechanism.QNAME.equals(mechanismQName))
	    			{
	    				Mechanism mechanism = new Mechanism();
	    				// The child consumes events up to its own end tag, so the next event read
	    				// here follows that mechanism's end.
	    				mechanism.readFromStream(mechElem, reader);
	    				this.mechanism.add(mechanism);
	    			}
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
        } catch(SAXException x)
        {
        	// SAX errors are rethrown unchecked because this method declares no checked exception;
        	// an empty reader simply returns with whatever was collected.
        	throw new IllegalArgumentException(x);
        }    	
   }

	/**
	 * The outer end tag is written after the children; errors are logged and swallowed.
	 */
	public void writeToStream(XMLWriter writer) {

		try {
			writer.writeStartElement(QNAME.getLocalPart());
			writer.setDefaultNamespace("urn:ietf:params:xml:ns:xmpp-sasl");
			Iterator mechit = this.getMechanism();
			while (mechit.hasNext()) {
				Mechanism mechanism = (Mechanism) mechit.next();
				// Each child writes its start tag with the SASL URI given explicitly; a child's
				// write error is logged inside Mechanism and does not stop this loop.
				mechanism.writeToStream(writer);
			}
			writer.writeEndElement();
			writer.flush();
		} catch (SAXException e) {
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, classname, "writeToStream",
						"failed with: " + e.getLocalizedMessage());
			}
		}
	}
}
