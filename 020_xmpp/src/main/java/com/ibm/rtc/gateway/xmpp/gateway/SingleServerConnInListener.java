/*
 * Used when no cluster is configured. It binds each inbound connection's packet listener to the
 * subscriber, notifier and instant messager of the connector for the community owning the first of
 * the listener's source domains that the community store recognises.
 */
package com.ibm.rtc.gateway.xmpp.gateway;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.service.bo.CommunityBo;
import com.ibm.rtc.gateway.xmpp.XMPPConnector;
import com.ibm.rtc.gateway.xmpp.conn.AbstractConnectionInListener;
import com.ibm.rtc.gateway.xmpp.conn.PacketListener;

import java.util.Iterator;

/**
 * This class is to deal the incoming connections when we are using only 1 gateway server
 */
public class SingleServerConnInListener extends AbstractConnectionInListener {

	/** {@inheritDoc} */
	@Override
	protected void setHandlers(PacketListener newPacketListener){
		String communityName = null;
		Iterator domains = newPacketListener.getFromDomains().iterator();
		// Stops at the first known domain. If none is known, communityName stays null and null is
		// passed to the connector lookup.
		while (domains.hasNext() && communityName == null){
			String domain = (String)domains.next();
			Community community = CommunityBo.getInstance().getByDomain(domain);
			if (community != null)
				communityName = community.getName();
		}
		XMPPConnector connector = XMPPConnector.getInstance(communityName);
		newPacketListener.setXMPPSubscriber(connector.getXMPPSubscriber());
		newPacketListener.setXMPPNotifier(connector.getXMPPNotifier());
		newPacketListener.setXMPPInstantMessager(connector.getXMPPInstantMessager());
	}
}
