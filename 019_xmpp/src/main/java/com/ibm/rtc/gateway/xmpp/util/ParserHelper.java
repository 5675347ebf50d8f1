package com.ibm.rtc.gateway.xmpp.util;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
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

public abstract class ParserHelper{

	private static final String _className = ParserHelper.class.getName();
	private static final Logger _logger = Logger.getLogger(_className, 
			LoggerMultiLangUtil.getRsrcBundleName(ParserHelper.class));
	
	/**
	 * Returns the value of the named attribute of the tag,
	 * or null if the tag has no such attribute.
	 * @param tag
	 * @param name
	 * @return
	 */
	public static final String getAttribute(StartElement tag , String name){
		Attributes attribs=tag.getAttributes();
		return attribs.getValue(name);
	}
	
	/**
	 * Returns the next character event encountered before the next
	 * start element.
	 * 
	 * @param reader
	 * @return null if a start element is encountered before any character
	 * event.
	 * @throws SAXException 
	 */
	public static final Characters forwardToChar(XMLReader reader) throws SAXException{
		// The loop keeps reading until a start element or a characters event appears, or the
		// stream has no more events.
		if(reader.hasNext()){
			XMLEvent event = null;
			while(!((event = reader.nextEvent()).isStartElement())){
				if(event.isCharacters()){
					return (Characters)event;
				}
				if(!reader.hasNext()){
					break;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns a map of all the attributes of the tag.
	 * If there no attributes an empty map is returned.
	 * Attribute key -> value
	 * @param tag
	 * @return
	 */
	public static final Map getAttributes(StartElement tag) {
		HashMap attribs = new HashMap();
		
		Attributes attributes = tag.getAttributes();
		// Keys are local names, so attributes that differ only by namespace prefix overwrite each
		// other and the last one read is kept.
		for(int index = 0; index < attributes.getLength(); ++index){
			attribs.put(attributes.getLocalName(index), 
					attributes.getValue(index));
		}		
		return attribs;
	} 
	
	/**
	 * Utility method to retrieve the CDATA present between this
	 * startTag and the next endTag.
	 * 
	 * @param tagStr
	 * @param reader
	 * @return null in case no CDATA is found.
	 * @throws SAXException 
	 */
	public static final Map getCDATA(String tagStr, XMLReader reader) throws SAXException {			
		
		XMLEvent event = null;
		HashMap cdata = new HashMap();
		// Text found before the first start element is stored under the empty-string key.
		String tag = "";
		
		while(reader.hasNext()){
			
			//Assumption : In case of CDATA the first non White space
			//read from stream is of Characters type.
			event = reader.nextEvent();
			if(event.isStartElement()){
				tag = ((StartElement)event).getName().getLocalPart();				
				if(_logger.isLoggable(Level.FINEST)){
					_logger.logp(Level.FINEST, _className, "getCDATA", "startTag: "+tag);
				}
			}
			else if(event.isCharacters()){
				// When one tag yields several characters events, only the last is kept.
				cdata.put(tag, ((Characters)event).getData());
			}
			else if(event.isEndElement()){
				// Returns at the first end tag with this local name, whatever its depth; null if
				// the stream ends first.
				if(((EndElement)event).getName().getLocalPart().equals(tagStr))
					return cdata;
			}
			
		}	
		return null;
	}
	
	public static final Characters nextChar(XMLReader reader) throws SAXException{
		if(reader.hasNext()) {						
			XMLEvent event = null;						
			// Reads past start and end elements alike until text is found; only the first call
			// checks hasNext.
			while(!((event = reader.nextEvent()).isCharacters())){}
			return (Characters)event;
		}	
		return null;
	}	
	/**
	 * Forwards the stream to next occurrence of a tag
	 * with the indicated prefix and tag string. Any other events
	 * encountered before the tag are ignored, except an XMPP error
	 * element, which causes a SAXException.
	 * 
	 * @param prefix
	 * @param tagStr
	 * @param reader
	 * @return null if the stream ends before the tag is found.
	 * @throws SAXException 
	 */
	public static final StartElement forwardToTag(String prefix, String tagStr, XMLReader reader) throws SAXException{
		StartElement tag = null;
		if(_logger.isLoggable(Level.FINER)){
			_logger.entering(_className, "forwardToTag", new Object[] {prefix, tagStr, reader});
		}
		XMLEvent event = null;
		// The loop stops once the tag is found, or when the stream reports no more events.
		while(reader.hasNext() && (tag == null) ){
			event = reader.nextEvent();
			// Non-start events are read past while the stream has more events.
			while(!(event.isStartElement()) && reader.hasNext()){event = reader.nextEvent();}
			if(!(event.isStartElement())){break;}
			StartElement startElement = (StartElement)event;
			if((startElement.getName().getPrefix().equals(prefix)) 
					&& (startElement.getName().getLocalPart().equals(tagStr))){
				tag = startElement;
			} else if (((StartElement)event).getName().equals(XMPPError.QNAME)){  
			 	XMPPError error = new XMPPError();
			 	error.readFromStream((StartElement)event, reader);
			 	_logger.log(Level.SEVERE, error.toString());
			 	throw new SAXException(error.toString());
			}
		}
		if(_logger.isLoggable(Level.FINER)){
			_logger.exiting(_className, "forwardToTag", tag);
		}
		return tag;
	}
	
	/**
	 * This method will drop the prefix. Use this carefully.
	 * @param tagStr
	 * @param reader
	 * @return
	 * @throws SAXException
	 */
	public static final StartElement forwardToTag(String tagStr, XMLReader reader) throws SAXException{
		StartElement tag = null;
		XMLEvent event = null;
		while(reader.hasNext()){
			event = reader.nextEvent();
			while(!(event.isStartElement()) && reader.hasNext()){event = reader.nextEvent();}
			if(!(event.isStartElement())){break;}
			StartElement startEvent = ((StartElement)event);
			// Only the local part is compared, so any prefix or namespace matches.
			if(startEvent.getName().getLocalPart().equals(tagStr)){
				tag = startEvent; break;
			}
		}
		return tag;
	}
		
	/**
	 * Cuts the text between the first <body> and the first </body> so that logs leave out message
	 * content. Returns null when either token is missing or sits at the very end, and also for
	 * null input.
	 */
	private static final String removeMessageBody(String message){
		String _msgBodyStartToken = "<body>";
		String _msgBodyCloseToken = "</body>";
		int _msgBodyStartTokenLen = _msgBodyStartToken.length();
		int _msgBodyCloseTokenLen = _msgBodyCloseToken.length();
		String updateMsg = null;
		if (message != null) {
			int startIndex = message.indexOf(_msgBodyStartToken);
			int closeIndex = message.indexOf(_msgBodyCloseToken);
			int msgLen = message.length();
			if ( startIndex != -1 && ((startIndex + _msgBodyStartTokenLen) < msgLen) &&
				closeIndex != -1 && ((closeIndex + _msgBodyCloseTokenLen) < msgLen) ) {
				// For example, "<m><body>hi</body></m>" becomes "<m><body></body></m>".
				updateMsg = message.substring(0,startIndex + _msgBodyStartTokenLen) + message.substring(closeIndex);
			}
		}
		return updateMsg;
	}

	/**
	 * To use for logging APIs in xmpp package only
	 * 
	 * @param elem
	 * @return
	 */
	public static final String logElement(StanzaElement elem) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String resp = null;
		try {
			XMLWriter writer = XMLFactory.createXMLWriter(out);
			writer
					.setNamespaceContext(XMPPNSContext
							.getInstance());
			elem.writeToStream(writer);
			resp = new String(out.toByteArray(), "UTF-8");
			// Messages go through body removal, so they can log as null when no body is present.
			if (elem instanceof XMPPMessage) {
				resp = ParserHelper.removeMessageBody(resp);
			}
		} catch (SAXException e) {
			_logger.log(Level.SEVERE, e
					.getLocalizedMessage(), e);
		} catch (UnsupportedEncodingException e) {
			_logger.log(Level.SEVERE, e
					.getLocalizedMessage(), e);
		}
		// Null when writing or decoding fails.
		return resp;
	}
}
