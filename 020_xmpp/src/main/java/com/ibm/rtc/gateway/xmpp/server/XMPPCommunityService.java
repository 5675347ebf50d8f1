/*
 * Builds the XMPP gateway's view of communities from the community business object and starts the
 * gateway's listening socket with it. startGWServerSocket first fills the shared name-to-community
 * table and the Communities list from the internal community plus every community whose protocol
 * type is 5. It then hands the table and port to the CommunitiesHandler singleton before that
 * handler starts listening. getXMPPCommunities returns the same Communities object, which stays
 * empty until setCommunitiesHashtable runs, while getCommunities and getByDomain read the business
 * object fresh on each call and return null when it is absent.
 */
package com.ibm.rtc.gateway.xmpp.server;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.rtc.gateway.service.bo.CommunityBo;
import com.ibm.rtc.gateway.xmpp.community.Communities;
import com.ibm.rtc.gateway.xmpp.community.CommunityService;
import com.ibm.rtc.gateway.xmpp.community.ConnectionInfo;
import com.ibm.rtc.gateway.xmpp.community.XMPPCommunity;
import com.ibm.rtc.gateway.xmpp.connection.CommunitiesHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XMPPCommunityService extends CommunityService
{

	// logging support
	private static String _className = XMPPCommunityService.class.getName();

	private static final Logger logger = Logger.getLogger(_className);

	/**
	 * Single eager instance; the constructor is protected, so outside this package and its
	 * subclasses callers go through getInstance.
	 */
	private static XMPPCommunityService _instance = new XMPPCommunityService();

	public static XMPPCommunityService getInstance()
	{
		return _instance;
	}

	/**
	 * Static, so the name table is shared across instances and can be replaced wholesale through
	 * setCommunityByName.
	 */
	private static Hashtable<String, XMPPCommunity> communityByName = new Hashtable<String, XMPPCommunity>();

	/**
	 * Type labels written into each XMPPCommunity: the internal community gets this one, protocol
	 * type 5 communities get the one below.
	 */
	private String internalCommunity = "internal";

	private String externalXMPPCommunity = "xmpp";
	
	private Communities comms;
	
	private XMPPCommunity xmppComm;

	protected XMPPCommunityService()
	{
		comms = new Communities();
	}

	/**
	 * Returns null rather than an empty list when the business object is unavailable; otherwise
	 * the internal community is the first element.
	 */
	public List<Community> getCommunities()
	{
		// just return the internal community and the XMPP communities
		ArrayList<Community> comms = null;

		CommunityBo communityBo = CommunityBo.getInstance();

		if (communityBo != null)
		{
			comms = new ArrayList<Community>();

			Community internalC = communityBo.getInternalCommunity();
			comms.add(internalC);

			Collection<Community> cols = communityBo.getCommunities();
			for (Community c : cols)
			{
				int protocolType = c.getProtocolConnector().getProtocolType();

				// 5 is the XMPP protocol type
				if (protocolType == 5)
				{
					comms.add(c);
				}
			}
		}

		return comms;
	}

	public Community getByDomain(String domain)
	{
		Community c = null;

		CommunityBo communityBo = CommunityBo.getInstance();

		if (communityBo != null)
		{
			c = communityBo.getByDomain(domain);
		}

		return c;
	}

	
	/**
	 * Maps each domain to its community's name; a domain listed by two communities keeps the name
	 * of whichever was registered last.
	 */
	private static Hashtable<String, String> domainToCommunityName = new Hashtable<String, String>();
	
	/**
	 * Calling this more than once appends further entries to the Communities list, while the name
	 * table overwrites entries with the same name.
	 */
	public void setCommunitiesHashtable()
	{
		CommunityBo communityBo = CommunityBo.getInstance();

		List<Community> comms = null;

		if (communityBo != null)
		{
			Community internalC = communityBo.getInternalCommunity();
			setXMPPCommunity(internalC, internalCommunity);

			Collection<Community> cols = communityBo.getCommunities();
			for (Community c : cols)
			{
				int protocolType = c.getProtocolConnector().getProtocolType();

				// 5 is the XMPP protocol type
				if (protocolType == 5)
				{
					setXMPPCommunity(c, externalXMPPCommunity);
				}
			}
		}
	}
	
	/**
	 * Copies the community's custom properties and domains into a new XMPPCommunity, records it by
	 * name and appends it to the shared list. A custom property whose value is null makes
	 * Hashtable.put throw NullPointerException.
	 */
	private void setXMPPCommunity(Community community, String communityType)
	{
		String name = community.getName();
		String[] propertyNames = community.getCustomPropertyNames();
		
		List<String> domains = new ArrayList<String>();
		Hashtable<String, String> properties = new Hashtable<String, String>();
		for (int i = 0; i < propertyNames.length; i++){
			String key = propertyNames[i];
			String value = community.getCustomPropertyValue(key);
			properties.put(key, value);
		}
		for (String domain : (Collection<String>) community.getDomains())
		{
			domains.add(domain);
			domainToCommunityName.put(domain, name);
		}
		
		Connection connection = community.getConnection();
		
		ConnectionInfo ci = new ConnectionInfo();

		// The authentication alias is left null; only port and transport are taken from the
		// community's connection.
		ci.setAuthAlias(null);
		ci.setPort(connection.getPort());
		ci.setTransport(connection.getTransport());
		
		// xmppComm is overwritten on each call, so afterwards it holds only the most recently
		// registered community.
		xmppComm = new XMPPCommunity();
		
		xmppComm.setName(name);
		xmppComm.setType(communityType);
		xmppComm.setDomains(domains);
		xmppComm.setProperties(properties);
		xmppComm.setConnection(ci);
		
		communityByName.put(name, xmppComm);
		comms.getCommunities().add(xmppComm);
	}

	public void startGWServerSocket(int port)
	{
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(_className, "startGWServerSocket");
		}

		// The tables must be filled before the handler receives them and starts listening.
		setCommunitiesHashtable();

		CommunitiesHandler comm = CommunitiesHandler.getInstance();

		comm.setPort(port);

		comm.setCommunityByName(communityByName);
		comm.startListening();

		if (logger.isLoggable(Level.FINER))
		{
			logger.exiting(_className, "startGWServerSocket");
		}
	}

	/**
	 * The handler receives whichever table is current when startGWServerSocket runs; replacing it
	 * afterwards does not change the handler's reference.
	 */
	public static void setCommunityByName(Hashtable<String, XMPPCommunity> communityByName)
	{
		XMPPCommunityService.communityByName = communityByName;
	}
	
	/**
	 * Unlike the other lookups, this does not check whether the business object instance is null.
	 */
	public Community getInternalCommunity()
	{
		Community ic = null;
		
		ic = CommunityBo.getInstance().getInternalCommunity();
		
		return ic;
	}
	
	public Communities getXMPPCommunities()
	{
		return comms;
	}

}
