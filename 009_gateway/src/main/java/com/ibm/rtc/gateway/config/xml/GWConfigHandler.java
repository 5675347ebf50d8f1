/*
 * SAX content handler that turns the gateway XML configuration into calls on the XMLConfigMngr
 * singleton. For each start tag it checks plug-ins, connectors, connections, communities and
 * domains first, then interval elements, then file names, constants and the XML-only marker. Its
 * end tags close modes and register each finished community. Boolean mode flags record which
 * container element is open, so nested elements such as plug-in, domain or interval act only
 * inside their parent. The community being built is kept in a field from its start tag, through
 * its connection and domain children, to its end tag.
 */
package com.ibm.rtc.gateway.config.xml;

import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.config.ConfigMngrBase;
import com.ibm.rtc.gateway.config.GWPlugins;
import com.ibm.rtc.gateway.config.XMLConfigMngr;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.MessageHandlerImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.RTCServerImpl;
import com.ibm.rtc.gateway.service.bo.CustomProperty;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GWConfigHandler extends DefaultHandler {
	private static String s_className = GWConfigHandler.class.getName();
	private static Logger s_logger = Logger.getLogger(s_className);

	/**
	 * Set while inside a plug-ins element; a plug-in element outside it is ignored.
	 */
	boolean _pluginMode = false;

	/**
	 * Set when a community starts; only then can a domains element switch on domain mode.
	 */
	boolean _communityMode = false;

	/**
	 * True from the start to the end of a domains element inside a community; loadDomain adds
	 * domains only while it is set.
	 */
	boolean _communityDomainsMode = false;
	
	/**
	 * Set by a filenames element; only after that does a filename element change the log file
	 * name.
	 */
	boolean _fileNameMode = false;
	
	/**
	 * Set by an intervals element; it gates the interval and sessiontimeoutinterval elements.
	 */
	boolean _intervalMode = false;
	
	/**
	 * Set once any loadxmlinfoonly element is seen; the parser reads it through isLoadOnlyXml
	 * after parsing.
	 */
	boolean _loadOnlyXml=false;

	/**
	 * Community currently being built: created at its start tag, filled by connection and domain
	 * elements, and registered at its end tag.
	 */
	CommunityImpl _community;
	
	GWPlugins _plugins = new GWPlugins();
	
	//needed for RTCObjects processing.
	private static final String NAME = "name".intern();
	
//	custom props
	public static final String SUB_EXP_SEC = ConfigMngrBase.s_subscriptionTimeout;
	/**
	 * Along with SUB_EXP_SEC, an attribute name read on domain elements; its value is stored as a
	 * community custom property under the same name.
	 */
	public static final String IM_EXP_SEC = ConfigMngrBase.s_sessionTimeout;


	/**
	 * Process the end of an element. We will use this to switch modes and to register
	 * a completed community.
	 * 
	 */
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		// The message is built only when FINER logging is enabled, which avoids the string work
		// otherwise.
		if (s_logger.isLoggable(Level.FINER)){
			StringBuffer sb = new StringBuffer("endElement - namespaceURI: ");
			sb.append(namespaceURI);
			sb.append(" localName: ").append(localName).append(" qName: ").append(qName);
			
			s_logger.entering(s_className, sb.toString());
		}
		
		// Closing plug-ins stops later plug-in tags from loading. Closing community hands the
		// built community to the manager, so its connections and domains must appear before this
		// tag.
		if (qName.equalsIgnoreCase("plug-ins"))
		{
	    	_pluginMode = false;
		}
		else if (qName.equalsIgnoreCase("community")){
			XMLConfigMngr.getInstance().addCommunity(_community);
		}
		else if (qName.equalsIgnoreCase("domains")&&_communityMode){
			_communityDomainsMode = false;
		}
		
		super.endElement(namespaceURI, localName, qName);
	}
	
	

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if (s_logger.isLoggable(Level.FINER)){
			StringBuffer sb = new StringBuffer("startElement - namespaceURI: ");
			sb.append(namespaceURI);
			sb.append(" localName: ").append(localName).append(" qName: ").append(qName);
			
			s_logger.entering(s_className, sb.toString());
		}
		
		// The element names in the three checks do not overlap, so each start tag triggers at most
		// one action.
		checkRTCObjects(qName, atts);
		
		checkIntervals(qName,atts);
		
		// Names are matched case-insensitively, so FileName and filename behave alike.
		if (qName.equalsIgnoreCase("filenames"))
		{
	    	_fileNameMode =true;
		}
		else if (qName.equalsIgnoreCase("filename") && _fileNameMode)
		{
	    	setFileName(atts);
		}
		else if(qName.equalsIgnoreCase("constants")){
	    	loadConstants(atts);
		}
		else if (qName.equalsIgnoreCase("loadxmlinfoonly")){
			_loadOnlyXml = true;
		}
		
		super.startElement(namespaceURI, localName, qName, atts);
	}
	
	
	private void checkRTCObjects(String qName, Attributes atts){
		//process the plugin tag
		if (qName.equalsIgnoreCase("plug-ins"))
		{
			// Each plug-ins element starts a fresh GWPlugins.
			_plugins = new GWPlugins(); 
	    	_pluginMode =true;
		}
		else if (qName.equalsIgnoreCase("plug-in") && _pluginMode)
		{
	    	loadPlugin(atts);
		}
		else if (qName.equalsIgnoreCase("connector"))
		{
			loadConnector(atts);
		}
		else if (qName.equalsIgnoreCase("connection"))
		{
			loadConnection(atts);
		}
		else if (qName.equalsIgnoreCase("community"))
		{
			// The community is created here, and at that point it looks up the connector named by
			// its protocolName. That connector element must therefore come earlier in the
			// document.
			loadCommunity(atts);
			_communityMode = true;
		}
		else if (qName.equalsIgnoreCase("domains")&&_communityMode){
			_communityDomainsMode = true;
		}

		else if (qName.equalsIgnoreCase("domain"))
		{
			// Domain tags reach loadDomain anywhere, but loadDomain acts only inside a community's
			// domains element.
			loadDomain(atts);
		}

    }
	
	private void checkIntervals(String qName,Attributes atts){
		if (qName.equalsIgnoreCase("intervals")){
			_intervalMode = true;
		}
		else if (qName.equalsIgnoreCase("interval") && _intervalMode){
			setInterval(atts);
		}
		else if (qName.equalsIgnoreCase("sessiontimeoutinterval") && _intervalMode){
			setSessionTimeOutInterval(atts);
		}
	}
	/**
	 * Reads name, priority and conditional in any order, matching attribute names
	 * case-insensitively. Missing attributes keep their defaults: empty name, priority 0, not
	 * conditional. Integer.decode accepts hex and octal, so priority="0x10" gives 16, and it
	 * throws NumberFormatException on non-numeric text. Boolean.parseBoolean treats only "true",
	 * in any case, as true.
	 */
	private void loadPlugin(Attributes atts){
		String name = ""; 
		int priority = 0;
		boolean isConditional = false;
		int l = atts.getLength();
		for (int i=0 ; i<l ;i++)
		{
			if (atts.getQName(i).equalsIgnoreCase(NAME))
				name = atts.getValue(i);
			else if (atts.getQName(i).equalsIgnoreCase("priority"))
				priority = Integer.decode(atts.getValue(i));
			else if (atts.getQName(i).equalsIgnoreCase("conditional"))
				isConditional = Boolean.parseBoolean(atts.getValue(i));
		}
		
		MessageHandlerImpl handler = new MessageHandlerImpl();
		handler.setName(name);
		handler.setPriority(priority);
		// A plug-in is mandatory unless it is marked conditional.
		handler.setMandatory(!isConditional);
		
		XMLConfigMngr.getInstance().addPlugin(handler);
	}

	
	private void setInterval(Attributes atts){
		// getValue returns null when the value attribute is absent, and that null is passed on
		// unchanged.
		XMLConfigMngr.getInstance().setInterval(atts.getValue("value"));
	}
	
	private void setSessionTimeOutInterval(Attributes atts){
		XMLConfigMngr.getInstance().setSessionTimeOutInterval(atts.getValue("value"));
	}
	
	private void setFileName(Attributes atts){
		// A later filename element overwrites the log file name set by an earlier one.
		XMLConfigMngr.getInstance().setLogFileName(atts.getValue(NAME));
	}
	
	/**
	 * Each domain adds its name to the current community. Its optional timeout attributes become
	 * custom properties of the whole community, so two domains carrying the same attribute each
	 * add a property.
	 */
	private void loadDomain(Attributes atts){
		if (_communityDomainsMode){
			_community.addDomain(atts.getValue(NAME));
			String subExpValue = atts.getValue(SUB_EXP_SEC);
			if (subExpValue!=null){
				CustomProperty prop =  new CustomProperty(SUB_EXP_SEC,subExpValue);
				_community.getCustomProperties().add(prop);
			}
			
			String imExpValue = atts.getValue(IM_EXP_SEC);
			if (imExpValue!=null){
				CustomProperty prop =  new CustomProperty(IM_EXP_SEC,imExpValue);
				_community.getCustomProperties().add(prop);
			}
			
		}
	}
	/**
	 * Builds a new community from name, protocolName and internal; without protocolName,
	 * addConnector receives null. The new object replaces _community, so the previous one must
	 * already have been registered at its end tag.
	 */
	private void loadCommunity(Attributes atts){
		int l = atts.getLength();
		String name = "";
		ProtocolConnector connector = null;
		boolean internal = false;
		for (int i=0 ; i<l ;i++)
		{
			if (atts.getQName(i).equalsIgnoreCase(NAME))
				name = atts.getValue(i);
			else if (atts.getQName(i).equalsIgnoreCase("protocolName")){
				String protName = atts.getValue(i);
				connector = XMLConfigMngr.getInstance().getConnectorByName(protName);
			}
			else if (atts.getQName(i).equalsIgnoreCase("internal"))
				internal = Boolean.parseBoolean(atts.getValue(i));

		}
		
		_community = new CommunityImpl(name);
		_community.addConnector(connector);
		_community.setInternalCommunity(internal);
	}
	
	/**
	 * Builds a connector from name, className and protocolType and registers it with the manager,
	 * where a later community finds it by name through protocolName. protocolType is decoded like
	 * a plug-in priority and defaults to 0.
	 */
	private void loadConnector(Attributes atts){
		int l = atts.getLength();
		String name = "";
		String className = "";
		int protType = 0;
		for (int i=0 ; i<l ;i++)
		{
			if (atts.getQName(i).equalsIgnoreCase(NAME))
				name = atts.getValue(i);
			else if (atts.getQName(i).equalsIgnoreCase("className"))
				className = atts.getValue(i);
			else if (atts.getQName(i).equalsIgnoreCase("protocolType"))
				protType = Integer.decode(atts.getValue(i));
		}
		
		ProtocolConnectorImpl conn = new ProtocolConnectorImpl(name,className,protType); 
		XMLConfigMngr.getInstance().addConnector(conn);
	}
	
	
	/**
	 * Adds a server with the dns host and decoded port (defaults: empty host, port 0) to the
	 * community started most recently, so a connection element must follow a community start tag.
	 */
	private void loadConnection(Attributes atts){
		int l = atts.getLength();
	    String dns ="";
	    int port = 0;
		for (int i=0 ; i<l ;i++)
		{
			if (atts.getQName(i).equalsIgnoreCase("dns"))
				dns = atts.getValue(i);
			else if (atts.getQName(i).equalsIgnoreCase("port"))
				port = Integer.decode(atts.getValue(i));
		}
		
		RTCServerImpl server = new RTCServerImpl(null, dns, port);
		
		_community.addRTCServer(server);
	}
	
	/**
	 * Both limits are set for every constants element, so a missing attribute sets its limit to 0
	 * rather than keeping an earlier value. For example, max_IM_sessions="0x20" gives 32.
	 */
	private void loadConstants(Attributes atts){
		int l = atts.getLength();
		int subscriptions = 0;
		int imSessions=0;
		
		for (int i=0 ; i<l ;i++)
		{
			if (atts.getQName(i).equalsIgnoreCase("max_subscriptions"))
				subscriptions = Integer.decode(atts.getValue(i));
			else if (atts.getQName(i).equalsIgnoreCase("max_IM_sessions"))
				imSessions = Integer.decode(atts.getValue(i));
		}
		
		XMLConfigMngr.getInstance().setMaxSubscriptions(subscriptions);
		XMLConfigMngr.getInstance().setMaxIMSessions(imSessions);
	}
	
	/**
	 * Reports whether a loadxmlinfoonly element appeared; the answer is only complete after
	 * parsing finishes.
	 */
	public boolean isLoadOnlyXml(){
		return _loadOnlyXml;
	}
}
