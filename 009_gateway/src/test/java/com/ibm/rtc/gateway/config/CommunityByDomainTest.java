package com.ibm.rtc.gateway.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.service.bo.CustomProperty;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration that connectors ask: domain lookup over the communities of gateway.xml and two
 * more (exact names, "*." wildcards, plain suffixes, the clearing house for any other domain), and
 * timeouts (community property, then its connector's, then one hour).
 */
public class CommunityByDomainTest {

	private static ConfigurationManager config;

	@BeforeClass
	public static void load() {
		System.setProperty("configxml", "true");
		config = ConfigurationManager.getInstance();
		assertTrue(config.getCommunities().size() > 0);
		CommunityImpl wild = new CommunityImpl("wild");
		wild.addDomain("*.wild.example.com");
		config.getCommunities().add(wild);
		ProtocolConnectorImpl connector = new ProtocolConnectorImpl("W", "w.Connector", 1);
		connector.getCustomProperties().add(new CustomProperty("session_timeout", "120"));
		wild.addConnector(connector);
		wild.getCustomProperties().add(new CustomProperty("subscription_timeout", "60"));
		CommunityImpl house = new CommunityImpl("house");
		house.setClearingHouse(true);
		house.addDomain("house.example.com");
		config.getCommunities().add(house);
	}

	private static String lookup(String domain) {
		Community community = config.getCommunityByDomain(domain);
		return community == null ? null : community.getName();
	}

	@Test
	public void findsCommunityByDomain() {
		assertEquals("house", lookup("HOUSE.example.com"));
		assertEquals("wild", lookup("a.wild.example.com"));
		assertEquals("house", lookup("mail.house.example.com"));
		assertEquals("house", lookup("wild.example.com"));
		assertEquals("house", lookup("notwild.example.com"));
		assertEquals("house", lookup("unknown.org"));
	}

	@Test
	public void eachDomainFindsItsOwnCommunity() {
		for (Object c : config.getCommunities()) {
			for (Object domain : ((Community) c).getDomains()) {
				if (!((String) domain).startsWith("*")) {
					assertEquals(((Community) c).getName(), lookup((String) domain));
				}
			}
		}
	}

	@Test
	public void timeoutsComeFromCommunityThenConnector() {
		assertEquals(60, config.getSubscriptionTimeout("wild"));
		assertEquals(120, config.getSessionTimeout("wild"));
		assertEquals(3600, config.getSessionTimeout("house"));
	}
}
