/*
 * Opens an outgoing XMPP stream and reads the peer's reply: stateEntered writes a version 1.0
 * stream header, reads the peer's first element, then reads its stream features. The results are
 * kept in fields, and isTLSRequired and getMechanisms read them, so those methods reflect the peer
 * only after stateEntered has run. A first element that is an error sets _useDialback instead of
 * storing a stream. Reads must happen in this order because each step pulls the next events from
 * the same reader.
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionIn;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.packet.XMPPStream;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.EndElement;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.Mechanisms;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.StartTLS;
import com.ibm.rtc.gateway.xmpp.xml.stanzas.XMPPError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class InitState extends XMPPState {

    private static final String _classname          = InitState.class.getName();
	private static final Logger _logger = Logger.getLogger(_classname, LoggerMultiLangUtil.getRsrcBundleName(InitState.class));
	/**
	 * Set only when the peer's first element matches XMPPStream.QNAME; otherwise it stays null.
	 */
	private XMPPStream _receivedInitStream;
	private Mechanisms _mechanisms;
	private StartTLS _starttls;
	/**
	 * True only when the peer's first element was an error element; false in every other case.
	 */
	private boolean _useDialback;


    @Override
	public void stateEntered() {
    	// Send initial <stream:stream> and read received stream
    	try {
			initiateToServer();
			readInitFromServer();
			
			if(_useDialback) {
				// dialback is not implemented
			}
			
			readMechanisms();
			if (_starttls != null && _starttls.isRequired()) {
				// TLS negotiation is not implemented
			}
		} catch (SAXException e) {
        	// A SAXException from any step ends stateEntered here, and fields already read keep
        	// their values; the IllegalStateException from readMechanisms is not caught and passes
        	// to the caller.
        	_logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
	}
	
	public boolean isTLSRequired() {
		return _starttls != null && _starttls.isRequired();
	}

	/**
	 * Returns a new raw list each call, empty when no mechanisms element was read, for example
	 * before stateEntered or when the features held only starttls.
	 */
	public List getMechanisms() {
		List mech = new ArrayList();
		Iterator it;
		if(_mechanisms != null) {
			it = _mechanisms.getMechanism();
			while(it.hasNext()) {
				mech.add((String) it.next());
			}
		}
		return mech;
	}

    public InitState(StateManager manager, ConnectionIn connIn, ConnectionOut connOut) {
		super(manager, connIn, connOut);		
	}

	private void initiateToServer() throws SAXException {
    	XMLWriter writer = connOut.getWriter();
    	// The header carries the incoming connection's domain and the local host domain from
    	// DNSUtil.
    	XMPPStream stream = new XMPPStream(connIn.getDomain(), DNSUtil.getInstance().getLocalhostDomain());
    	stream.setVersion("1.0");
    	stream.writeToStream(writer);
    }
	
	private void readInitFromServer() throws SAXException {
		XMLReader reader = connOut.getReader();
		
		if(reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			// Skips the optional start-document event so that the check below sees the first
			// element.
			if(event.isStartDocument()) {
		    	event = reader.nextEvent();
		    }
		    // Text or any other non-element event in this position aborts with a SAXException.
		    if(!event.isStartElement()) {
		    	throw new SAXException();
		    }
		    StartElement startElem = (StartElement)event;
		    
		    if(startElem.getName().equals(XMPPStream.QNAME)) {
		    	_receivedInitStream = new XMPPStream();
		    	_receivedInitStream.readFromStream(startElem, reader);
		    } else if(startElem.getName().getLocalPart().indexOf("error")>-1) {
	    		XMPPError error = new XMPPError();
	    		error.readFromStream(startElem, reader);
	    		ParserHelper.logElement(error);
	    		_useDialback = true;
	    	}
		}
	}
	
	private void readMechanisms() throws SAXException {
		XMLReader reader = connOut.getReader();
		if(reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
		    if(event.isStartElement()) {
			    StartElement startElem = (StartElement)event;
			    // The features element must use the streams namespace; any other first element
			    // raises IllegalStateException.
			    if(!startElem.getName().equals(new QName(
			    		"http://etherx.jabber.org/streams", "features"))) {
			        _logger.logp(Level.FINE, _classname, "readMechanisms", "Unexpected features");
			        throw new IllegalStateException();
			    }
			    // The child events are handed to the StartTLS and Mechanisms readers.
			    event = reader.nextEvent();
			    if (event.isStartElement()) {
			    	// Only the first child is tested for starttls; after it is read, the next
			    	// event is fetched so a mechanisms element can follow it.
			    	if(((StartElement)event).getName().equals(StartTLS.QNAME)) {
			    		// read starttls
			    		_starttls = new StartTLS();
			    		_starttls.readFromStream((StartElement)event, reader);
			            event = reader.nextEvent();
			        }
			        // Any start element here is read as mechanisms without checking its name.
			        if (event.isStartElement()) {
			            // read mechanisms
			            _mechanisms = new Mechanisms();
			            _mechanisms.readFromStream((StartElement)event, reader);
			        }
			    }
		    }
		    // Consumes one more event after the children, which is expected to close the features
		    // element; nothing further is done with it.
		    event = reader.nextEvent();
		    if(event.isEndElement()) {
		    	EndElement endElem = (EndElement)event;
		    }
		}
	}

}
