package com.ibm.rtc.gateway.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Domain lookup over the communities of gateway.xml and two more: exact names, "*." wildcards,
 * plain suffixes, and the clearing house for any other domain.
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
}
