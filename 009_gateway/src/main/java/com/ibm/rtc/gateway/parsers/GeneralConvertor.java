package com.ibm.rtc.gateway.parsers;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Converts a presence document from one format to another: the handler reads it and fills its
 * presence document services, whose document is returned.
 */
public class GeneralConvertor {

	private static final String s_className = GeneralConvertor.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className,
			LoggerMultiLangUtil.getRsrcBundleName(GeneralConvertor.class));

	private static final GeneralConvertor s_instance = new GeneralConvertor();

	private final SAXParserFactory _factory = SAXParserFactory.newInstance();

	private GeneralConvertor() {
		// Needed so that startElement receives namespace URIs and local names, which
		// BasicRTCHandler maps to codes.
		_factory.setNamespaceAware(true);
		try {
			// Documents are read without loading external entities, external DTDs or includes. If
			// a factory cannot set these, construction fails with IllegalStateException.
			_factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			_factory.setXIncludeAware(false);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static GeneralConvertor getInstance() {
		return s_instance;
	}

	/**
	 * @return the converted document, or null when the document cannot be read
	 */
	public Object parse(String document, BasicRTCHandler handler) {
		try {
			// A new SAXParser is made for each call. Only the factory is shared by this singleton.
			_factory.newSAXParser().parse(new InputSource(new StringReader(document)), handler);
			// Each handler and its services are meant for one document. The result is whatever
			// getPDoc builds after parsing.
			return handler._presenceDocServices.getPDoc();
		} catch (Exception e) {
			// Any failure, in the parser or in the handler, is logged with the whole document and
			// gives null.
			s_logger.logp(Level.WARNING, s_className, "parse", "warn.parse.failed", new Object[] { e.toString(), document });
			return null;
		}
	}
}
