/*
 * Checks connector lookup against communities put straight into ConfigurationManager before the
 * core starts, comparing connectors by identity. Each community gets one connector, one domain and
 * one server. Lookups by domain go through SipConnectorsMgr, and lookups by address go through
 * ConnectorDetector, using proxy requests that answer only getHeaders.
 */
package com.ibm.rtc.gateway.sip;

import static org.junit.Assert.assertSame;

import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.RTCServerImpl;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;
import com.ibm.rtc.gateway.service.bo.CustomProperty;
import com.ibm.rtc.gateway.yahoo.YahooConnector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.servlet.sip.SipServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How a request finds its connector, with the connectors the core starts from its configuration:
 * by the domain of its From (suffix, "*." wildcard, else the clearing house) until a Yahoo
 * connector registers its servers; from then on by the Via addresses (exact, or a "*" range).
 */
public class ConnectorDetectionTest {
	/**
	 * Two connector definitions, one per protocol, shared by the communities built below.
	 */
	private static final ProtocolConnectorImpl SIP = new ProtocolConnectorImpl("SIP", NativeSipConnector.class.getName(), 1);
	private static final ProtocolConnectorImpl YAHOO = new ProtocolConnectorImpl("YAHOO", YahooConnector.class.getName(), 4);

	/**
	 * Appends the community to the global list in call order, with one server on port 5060.
	 */
	private static CommunityImpl community(String name, ProtocolConnectorImpl connector, String domain, String host) {
		CommunityImpl c = new CommunityImpl(name);
		c.addConnector(connector);
		c.addDomain(domain);
		c.addRTCServer(new RTCServerImpl(null, host, 5060));
		ConfigurationManager.getInstance().getCommunities().add(c);
		return c;
	}

	@BeforeClass
	public static void startCore() {
		// Both properties are set before CoreManager.getInstance reads the configuration.
		System.setProperty("configxml", "true");
		System.setProperty("keepalive", "false");
		ConfigurationManager config = ConfigurationManager.getInstance();
		// Existing communities are cleared, but connectors are added to whatever the list already
		// holds.
		config.getCommunities().clear();
		config.getConnectors().addAll(Arrays.asList(SIP, YAHOO));
		community("a", SIP, "a.example.com", "127.0.0.1");
		community("w", SIP, "*.wild.example.com", "127.0.0.1");
		community("s", SIP, "sub.wild.example.com", "127.0.0.1");
		community("ch", SIP, "ch.example.com", "127.0.0.1").setClearingHouse(true);
		community("y", YAHOO, "yahoo.example.com", "127.0.0.5").getCustomProperties().add(new CustomProperty("servers", "127.0.9.*"));
		// Called for its effect of starting the core with the configuration built above, so it
		// must come last.
		CoreManager.getInstance();
	}

	/**
	 * Every getHeaders call returns the Via values, whatever header is asked for; all other
	 * methods return null, which throws a NullPointerException for any method with a primitive
	 * return type.
	 */
	private static SipServletRequest request(final String... vias) {
		return (SipServletRequest) Proxy.newProxyInstance(SipServletRequest.class.getClassLoader(),
				new Class<?>[] {SipServletRequest.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getHeaders") ? Arrays.asList(vias).listIterator() : null;
					}
				});
	}

	private static BaseSipConnector connector(String community) {
		return SipConnectorsMgr.getInstance().getConnectorByCommunityName(community);
	}

	@Test
	public void byDomainThenByAddress() throws Exception {
		SipConnectorsMgr mgr = SipConnectorsMgr.getInstance();
		assertSame(connector("a"), mgr.getConnectorByDomain("a.example.com"));
		// Matching ignores case: Host.A.example.com ends in a.example.com.
		assertSame(connector("a"), mgr.getConnectorByDomain("Host.A.example.com"));
		assertSame(connector("w"), mgr.getConnectorByDomain("host.wild.example.com"));
		// the more specific of two matching domains, whichever is met first
		assertSame(connector("s"), mgr.getConnectorByDomain("host.sub.wild.example.com"));
		// A domain that matches no community falls back to the clearing house.
		assertSame(connector("ch"), mgr.getConnectorByDomain("elsewhere.org"));
		assertSame(connector("ch"), mgr.getConnectorByDomain("ch.example.com"));

		ConnectorDetector detector = ConnectorDetector.getInstance();
		assertSame(connector("y"), detector.getConnector(request("SIP/2.0/UDP 127.0.0.5:5060;branch=z9hG4bK1")));
		assertSame(connector("y"), detector.getConnector(request("SIP/2.0/TCP 127.0.9.40:5061;branch=z9hG4bK2")));
	}

	/** A Via whose host carries no port finds its connector by address too. */
	@Test
	public void viaWithoutPort() throws Exception {
		assertSame(connector("y"), ConnectorDetector.getInstance().getConnector(request("SIP/2.0/UDP 127.0.0.5;branch=z9hG4bK3")));
	}
}
