/*
 * Wraps the server's administrative services for the admin client. It lists installed applications
 * through the AppManagement MBean, reads authentication data entries from the Security
 * configuration object, builds fixed console paths, and reads a console URL by parsing the
 * console's navigation.xml with NavigationHandler. The AdminService and its MBeanFactory are
 * fetched once in the constructor and shared by later calls. getAuthenticationAliases builds on
 * getAuthData and keeps one alias per entry. getInstalledApplications, getAuthenticationAliases
 * and getSSLUrl log entry and exit at FINER, and log any failure at SEVERE before rethrowing it
 * wrapped in a RuntimeException.
 */
package com.ibm.rtc.gateway.admin.client;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.ConfigServiceException;
import com.ibm.websphere.management.exception.ConnectorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class WASClient
{
	private static final String _className = "com.ibm.rtc.gateway.service.bo.WASClient";
	private static final Logger _logger;
	static
	{
		// The second argument names the resource bundle, so message keys logged below, such as
		// err.failedToGetSSLUrl, are looked up in it.
		_logger = Logger.getLogger(_className,"com.ibm.rtc.gateway.admin.client.client");						
	}

	private final AdminService _adminService;
	private final MBeanFactory _mbeanFactory;
		
	public WASClient()
	{
		// The admin service is fetched once here; its MBean factory is used later to locate the
		// AppManagement MBean by name.
		_adminService = AdminServiceFactory.getAdminService();
		_mbeanFactory=_adminService.getMBeanFactory();
	}
	
	public Collection getInstalledApplications()
	{
		final String methodName = "getInstalledApplications";
		
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className,methodName);
		
		Collection applications = null;
		try
		{
			final ObjectName name = _mbeanFactory.findMBean("AppManagement");
			// The two argument values and the signature array must match in order and type for the
			// invoke to resolve; the result is cast to Collection, so any other result type fails
			// and is wrapped like other errors.
			applications = (Collection) _adminService.invoke(name, "listApplications", new Object[]{new Hashtable(),""}, new String[]{"java.util.Hashtable","java.lang.String"});
		}
		catch(Exception e)
		{
			if (_logger.isLoggable(Level.SEVERE))
				_logger.log(Level.SEVERE,"err.failedToGetInstalledApps",e);
			// The original exception is kept as the cause of the unchecked RuntimeException.
			throw new RuntimeException(e);
		}
		
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className,methodName,applications);
		
		return(applications);	
	}
	
	/**
	 * Return the set of authentication aliases
	 * @return
	 */
	public Collection getAuthenticationAliases()
	{
		final String methodName = "getAuthenticationAliases";
		
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className,methodName);
		
		Collection aliases = null;
		try
		{
			final Collection entries = getAuthData();
			aliases = new ArrayList();
			// each entry is an attribute list; only its first "alias" attribute is taken
			
			for(final Iterator iterator=entries.iterator();iterator.hasNext();)
			{
				final AttributeList list = (AttributeList)iterator.next();
				boolean valueFound = false;
				// valueFound ends the scan of an entry at its first alias; an entry with no alias
				// attribute adds nothing, so aliases can be shorter than entries.
				for(final Iterator innerIterator=list.iterator();innerIterator.hasNext() &&  !valueFound;)
				{
					final Attribute attribute = (Attribute)innerIterator.next();
					final String name = attribute.getName();
					if (name.equals("alias"))
					{
						aliases.add(attribute.getValue());
						valueFound = true;
					}			
				}
			}
		}
		catch(Exception e)
		{
			if (_logger.isLoggable(Level.SEVERE))
				_logger.log(Level.SEVERE,"err.failedToGetAuthAliases",e);
			throw new RuntimeException(e);
		}
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className,methodName,aliases);
		
		return(aliases);
	}
	
	/**
	 * Return the set of authentication data entries
	 * @return The collection of authentication data entries
	 */
	public Collection getAuthData() throws ConfigServiceException, ConnectorException
	{
		final ConfigService configService = ConfigServiceFactory.getConfigService();
		final AttributeList searchAttributeList = new AttributeList();		

		configService.getAttributesMetaInfo("Security");
		// The search pattern selects configuration objects whose config data type is Security.
		searchAttributeList.add(new Attribute("_Websphere_Config_Data_Type","Security"));
		
		// The same Session is passed to both the query and the attribute read below.
		final Session session = new Session();
		final ObjectName searchName = ConfigServiceHelper.createObjectName(searchAttributeList);
		final ObjectName[] objectNames = configService.queryConfigObjects(session,null,searchName,null);
		
		ObjectName fileRegistryName;
		// The first matching Security object is used; if the query returns none, the search
		// pattern name itself is passed to getAttribute.
		if(objectNames.length > 0)
			fileRegistryName = objectNames[0];
		else
			fileRegistryName = searchName;
		
    	// Each element of this collection is treated by getAuthenticationAliases as an
    	// AttributeList.
    	return (Collection)configService.getAttribute(session, fileRegistryName, "authDataEntries");
	}
	
	public String getNavigationURL(String navigationConstant)
	{
		// Any constant other than SSL or SIP_PROXY yields just the /ibm/console/ prefix; for
		// example, SSL yields
		// /ibm/console/navigatorCmd.do?forwardName=SecureCommunications.config.view, and a null
		// constant throws NullPointerException from equals.
		StringBuffer sb = new StringBuffer("/ibm/console/");
		if (navigationConstant.equals("SSL"))
			sb.append("navigatorCmd.do?forwardName=SecureCommunications.config.view");
		else if (navigationConstant.equals("SIP_PROXY"))
			sb.append("com.ibm.ws.console.servermanagement.sipcontainer.forwardCmd.do?forwardName=SIPContainer.config.view");
		return(sb.toString());
	}
	
	public String getSSLUrl()
	{
		final String methodName = "getSSLURL";
		
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(_className,methodName);
	
		String url = null;
		
		try
		{
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// NavigationHandler matches on namespace URI and local name, which SAX may report as
			// empty unless the factory is namespace-aware.
			factory.setNamespaceAware(true);
			// With external general and parameter entities turned off, the parser does not load
			// outside content the document refers to.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final SAXParser parser = factory.newSAXParser();		
			// If was.install.root is unset, concatenation puts the text null into the path,
			// parsing then fails and the error is wrapped like any other.
			final String walocation = System.getProperty("was.install.root");		
			final NavigationHandler handler = new NavigationHandler();		
			parser.parse("file:///"+walocation+"/systemApps/isclite.ear/config/navigation.xml",handler);
			// A null from getURL, meaning no element matched, is returned as is without an error.
			url=handler.getURL();
		}
		catch(Exception e)
		{
			if (_logger.isLoggable(Level.SEVERE))
				_logger.log(Level.SEVERE,"err.failedToGetSSLUrl",e);
			throw new RuntimeException(e);
		}
		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(_className,"getSSLUrl",url);
		
		return(url);
	}
}
