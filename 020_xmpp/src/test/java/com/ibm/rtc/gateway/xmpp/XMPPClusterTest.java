package com.ibm.rtc.gateway.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;
import com.ibm.rtc.gateway.xmpp.xml.XMLFactory;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.events.Characters;
import com.ibm.rtc.gateway.xmpp.xml.events.StartElement;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * The gateway as a member of an application-server cluster: the configuration names a cluster and an XMPP proxy
 * server, so the XMPP connector listens on its internal port and sends its traffic to the proxy, starting with its
 * own address. The proxy here is a socket of the test.
 */
public class XMPPClusterTest {

	/**
	 * Takes name, value pairs: names must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static AttributeList list(Object... nameValues) {
		AttributeList l = new AttributeList();
		for (int i = 0; i < nameValues.length; i += 2) l.add(new Attribute((String) nameValues[i], nameValues[i + 1]));
		return l;
	}

	/**
	 * No end condition of its own: it reads until a match, and the test timeout bounds the wait.
	 */
	private static StartElement next(XMLReader r, String name) throws Exception {
		for (XMLEvent e = r.nextEvent();; e = r.nextEvent()) {
			if (e.isStartElement() && ((StartElement) e).getName().getLocalPart().equals(name)) return (StartElement) e;
		}
	}

	@Test(timeout = 60000)
	public void nodeSendsThroughTheProxy() throws Exception {
		ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Any free port for the node's internal listener, released so the connector can bind it.
		ServerSocket free = new ServerSocket(0);
		int internalPort = free.getLocalPort();
		free.close();

		// cluster gwcluster; cell properties naming the proxy server; the XMPP_INTERNAL_PORT endpoints of proxy and node
		ConfigService cs = ConfigServiceFactory.createConfigService(true, new Properties());
		Session s = new Session();
		ObjectName server = cs.resolve(s, "Server=server1")[0];
		cs.setAttributes(s, server, list("clusterName", "gwcluster"));
		ObjectName cell = cs.resolve(s, "Cell")[0];
		cs.addElement(s, cell, "properties", list("name", "XMPP_PROXY_NODENAME", "value", "LocalNode"), -1);
		cs.addElement(s, cell, "properties", list("name", "XMPP_PROXY_SERVERNAME", "value", "proxy1"), -1);
		// The first server entry's second attribute is taken as this node's endpoint list; the
		// internal port is added there.
		List entries = (List) cs.getAttribute(s, cs.resolve(s, "ServerIndex=")[0], "serverEntries");
		((List) ((Attribute) ((AttributeList) entries.get(0)).get(1)).getValue()).add(list("endPointName", "XMPP_INTERNAL_PORT",
				"endPoint", list("host", "127.0.0.1", "port", Integer.valueOf(internalPort))));
		List proxyEndpoints = new java.util.ArrayList();
		proxyEndpoints.add(list("endPointName", "XMPP_INTERNAL_PORT", "endPoint",
				list("host", "127.0.0.1", "port", Integer.valueOf(proxy.getLocalPort()))));
		// The server name matches XMPP_PROXY_SERVERNAME, and its endpoint is the test's proxy
		// socket.
		entries.add(list("serverName", "proxy1", "specialEndpoints", proxyEndpoints));

		LocalConnector.configure(0, 5269);
		// Fetched only after the whole configuration is in place.
		CoreManager core = CoreManager.getInstance();

		Socket link = proxy.accept();
		XMLReader r = XMLFactory.createXMLReader(link.getInputStream());
		next(r, "stream");
		// The node announces itself to the proxy with its node name, server name and internal
		// port.
		StartElement appServer = next(r, "appserver");
		assertEquals("LocalNode", appServer.getAttributes().getValue("nodeName"));
		assertEquals("server1", appServer.getAttributes().getValue("server"));
		assertEquals(String.valueOf(internalPort), appServer.getAttributes().getValue("port"));
		// the proxy, linked to the domain, tells the node on its internal port that the XMPP community is connected
		Socket toNode = new Socket("127.0.0.1", internalPort);
		toNode.getOutputStream().write(("<stream:stream xmlns:stream='http://etherx.jabber.org/streams' xmlns='jabber:server'>"
				+ "<CommunityConnected name='xmpp'/>").getBytes("UTF-8"));

		// a message of the gateway's community to alice goes to the proxy, marked with the XMPP community
		UserImpl carol = UserRepository.getInstance().getUser("carol@gw.test", "local");
		UserImpl alice = UserRepository.getInstance().getUser("alice@xmpp.test", null);
		String sid = null;
		// Each attempt uses a new session id (c0, c1, ...) and tries again 200 ms later until the
		// start comes back with status 0.
		for (int i = 0; sid == null; i++, Thread.sleep(200)) {
			SessionManager.getInstance().createSession("c" + i, SessionType.IM, carol, alice);
			core.startSession(new SessionEventImpl(LocalConnector.INSTANCE, 6, "c" + i, "1", carol, alice));
			if (LocalConnector.INSTANCE.await("onStartSession").getStatus() == 0) sid = "c" + i;
		}
		core.instantMessage(new ImEventImpl(LocalConnector.INSTANCE, sid, "2", carol,
				UserRepository.getInstance().getUser("alice@xmpp.test", "xmpp"), "via proxy"));
		StartElement message = next(r, "message");
		assertEquals("xmpp", message.getAttributes().getValue("XMPPCommunityName"));
		// startsWith, since the address may carry more after the bare address.
		assertTrue(message.getAttributes().getValue("to").startsWith("alice@xmpp.test"));
		next(r, "body");
		assertEquals("via proxy", ((Characters) r.nextEvent()).getData());
		toNode.close();
		link.close();
		proxy.close();
	}
}
