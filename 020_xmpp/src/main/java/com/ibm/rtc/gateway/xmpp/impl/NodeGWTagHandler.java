/*
 * Handles gateway control tags read from the XML stream, choosing a branch by the element's local
 * name. A community-info request writes the service's community registry back on the internal
 * gateway's outbound connection. Connected and disconnected notices are parsed into a community
 * name and passed to that community's connector. Tags matching no branch are ignored, and parse
 * failures are caught rather than thrown to the caller.
 */
package com.ibm.rtc.gateway.xmpp.impl;

import com.ibm.rtc.gateway.xmpp.XMPPConnector;
import com.ibm.rtc.gateway.xmpp.community.Communities;
import com.ibm.rtc.gateway.xmpp.community.CommunityConnected;
import com.ibm.rtc.gateway.xmpp.community.CommunityDisconnected;
import com.ibm.rtc.gateway.xmpp.conn.GWTagHandler;
import com.ibm.rtc.gateway.xmpp.connection.ConnectionOut;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGatewayService;
import com.ibm.rtc.gateway.xmpp.server.XMPPCommunityService;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public class NodeGWTagHandler extends GWTagHandler {
	
	
	//logging support
	private static final String className = NodeGWTagHandler.class.getName() ;
	private static final Logger logger = Logger.getLogger(className);
	
	@Override
	public void readGatewayTag(StartElement e, XMLReader reader) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(className,"readGatewayTag",e);
		}
		String tag = e.getName().getLocalPart();
		// Tag names are compared case-sensitively, so each tag must match the spelling here
		// exactly.
		if (tag.equals("Getcommunityinfo"))
		{
			//return what we have in the registry to the connections
			
			Communities c = XMPPCommunityService.getInstance().getXMPPCommunities();
			
			ConnectionOut outConnection = XMPPGatewayService.getInstance().getInternalGateway().getOutConnectionInstance();
			
			// Locking the outbound connection keeps the serialized community list from
			// interleaving with any other writer that synchronizes on the same connection object.
			synchronized(outConnection)
			{
				try
				{	
					c.writeToStream(outConnection.getWriter());
				}
				catch (SAXException ex)
				{
					logger.log(Level.SEVERE, ex.getMessage(), ex) ;
				}
				
			}
		}
		else if (tag.equals("CommunityConnected"))
		{
			CommunityConnected comm = new CommunityConnected();
			try
			{
				// The element's content must be read first, since the community name used to look
				// up the connector comes from it.
				comm.readFromStream(e, reader);
				
				XMPPConnector xmppConnector = XMPPConnector.getInstance(comm.getCommunityName());
				
				xmppConnector.serverConnected(comm.getCommunityName());
			}
			catch (SAXException ex)
			{
				logger.log(Level.SEVERE, ex.getMessage(), ex) ;
			}
		}
		else if (tag.equals("CommunityDisconnected"))
		{
			CommunityDisconnected comm = new CommunityDisconnected();
			try
			{
				// Same order as the connected case: parse the element, then resolve the connector
				// by the parsed community name.
				comm.readFromStream(e, reader);
				
				XMPPConnector xmppConnector = XMPPConnector.getInstance(comm.getCommunityName());
				xmppConnector.serverDisconnected(comm.getCommunityName());
			}
			catch (SAXException ex)
			{
				
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(className,"readGatewayTag");
		}
	}	
}
