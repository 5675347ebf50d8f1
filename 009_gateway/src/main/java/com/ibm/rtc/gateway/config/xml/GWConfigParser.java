/*
 * Parses the gateway configuration during construction. It creates a SAX reader with external
 * entity resolution turned off, attaches a GWConfigHandler that pushes settings into
 * XMLConfigMngr, and parses gateway.xml found through the class loader. Afterwards it copies the
 * handler's XML-only flag so callers can query it. SAX and I/O errors are logged rather than
 * thrown.
 */
package com.ibm.rtc.gateway.config.xml;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GWConfigParser {

	/**
	 * Stays false unless the parsed file contained a loadxmlinfoonly element.
	 */
	private boolean _isXmlOnly = false;
	/**
	 * The logger is created with a resource bundle, so logged strings such as
	 * info.xml.config.tryload are message keys looked up in that bundle.
	 */
	private static Logger s_logger = Logger.getLogger(GWConfigParser.class.getName(), LoggerMultiLangUtil.getRsrcBundleName(GWConfigParser.class));
	
    
	public GWConfigParser(){
    	SAXParserFactory factory = SAXParserFactory.newInstance();
    	SAXParser saxParser=null;
	    
    	
    	try {
			saxParser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		} catch (SAXException e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
    	XMLReader parser = null;
    	
    	try {
			parser = saxParser.getXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		}		
    	
	    GWConfigHandler handler = new GWConfigHandler();
	    parser.setContentHandler(handler);
		
		try {
			if (s_logger.isLoggable(Level.INFO))
				s_logger.log(Level.INFO,"info.xml.config.tryload");
			ClassLoader loader = this.getClass().getClassLoader();
			// Resolved through the class loader, so gateway.xml must be on the class path. When it
			// is absent the stream is null, nothing is parsed and no settings change.
			InputStream inputStream = loader.getResourceAsStream("gateway.xml");
			
			if (inputStream != null) {
				parser.parse(new InputSource(inputStream));
			}

		} catch (FileNotFoundException e) {
			if (s_logger.isLoggable(Level.INFO))
				s_logger.info("info.xml.config.filenotfound");
			
		} catch (IOException is) {
			if (s_logger.isLoggable(Level.INFO))
				s_logger.info("info.xml.config.filenotfound");
		} catch (SAXException e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		} 
		
		if(handler.isLoadOnlyXml()){
			_isXmlOnly = true;
		}
	}
	
	public boolean isLoadOnlyXml(){
		return _isXmlOnly;
	}
}
