/*
 * SAX handler that finds the first nav-element in the given namespace whose uniqueName equals one
 * fixed value, and keeps its url attribute for getURL; getURL returns null until such an element
 * is seen.
 */
package com.ibm.rtc.gateway.admin.client;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class NavigationHandler extends DefaultHandler
{
	private static final String navigationNS = "http://www.ibm.com/websphere/appserver/schemas/6.0/ibm-portal-navigation.xsd";
	private String  url = null;
	
	@Override
	public void startElement(String namespace,String localname,String qname,Attributes a) throws SAXException
	{
		if(url != null)
			return;
		if(navigationNS.equals(namespace) && localname.equals("nav-element"))
			if (!a.getValue("uniqueName").equals("com.ibm.ws.console.security_Security.communications.displayName"))
				return;
			else
			{
				// If the matching element has no url attribute, url stays null and later elements
				// are still checked.
				url = a.getValue("url");
				return;
			}
	}
	
	String getURL()
	{
		return this.url;
	}
}
