/*
 * Runs the admin MBean with rtc.admin.disconnected set and a writable copy of a test
 * configuration, then checks the file text after each add, update and delete. A second instance
 * initialized from the same properties reads the file back, which shows the written file can be
 * loaded again.
 */
package com.ibm.rtc.gateway.admin.mbean.pojoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** The admin MBean in disconnected mode: changes rewrite the configuration file. */
public class DisconnectedAdminTest {

	@Test
	public void addsUpdatesAndDeletesACommunityInTheFile() throws Exception {
		// Each test works on its own temporary file, so the classpath resource stays unchanged.
		File file = File.createTempFile("rtcadmin", ".xml");
		Properties props = disconnectedConfig(file);
		RTCAdminMBeanImpl admin = new RTCAdminMBeanImpl();
		admin.initialize(props);

		// Communities are given in the MBean's map text form: name, domains, connector and a list
		// of servers.
		admin.newCommunity("{name=filexmpp,domainsString=xmpp.example.org,protocolConnector={name=XMPP},rTCServers=[{hostname=127.0.0.1,port=5269}]}");
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("name=\"filexmpp\"") && xml.contains("xmpp.example.org"));

		// Only the domains are given, and the old domain must be gone from the file rather than
		// kept next to the new one.
		admin.setCommunityProperties("filexmpp", "{domainsString=other.example.org}");
		xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("other.example.org") && !xml.contains("xmpp.example.org"));

		// A fresh instance initialized from the same file must see the community with its XMPP
		// connector.
		RTCAdminMBeanImpl reread = new RTCAdminMBeanImpl();
		reread.initialize(props);
		Map c = (Map) reread.getCommunityList("filexmpp").get(0);
		assertEquals("XMPP", ((Map) c.get("protocolConnector")).get("name"));

		admin.removeCommunity("filexmpp");
		xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertFalse(xml, xml.contains("filexmpp"));
	}

	@Test
	public void keepsThePrimaryServerFirstWhenItChanges() throws Exception {
		Properties props = disconnectedConfig(File.createTempFile("rtcadmin", ".xml"));
		RTCAdminMBeanImpl admin = new RTCAdminMBeanImpl();
		admin.initialize(props);

		admin.newCommunity("{name=twoservers,domainsString=two.example.org,protocolConnector={name=XMPP},rTCServers=[{hostname=10.0.0.1,port=5269},{hostname=10.0.0.2,port=5269}]}");
		admin.setPrimaryRTCServerProperties("twoservers", "{port=5270}");
		List servers = (List) ((Map) admin.getCommunityList("twoservers").get(0)).get("rTCServers");
		assertEquals("10.0.0.1", ((Map) servers.get(0)).get("hostname"));
		assertEquals("5270", ((Map) servers.get(0)).get("port").toString());
	}

	/** Disconnected mode on a copy of the test configuration in the given file. */
	private Properties disconnectedConfig(File file) throws Exception {
		// The file is removed when the JVM ends; the resource is copied over whatever
		// createTempFile left in place.
		file.deleteOnExit();
		try (InputStream in = getClass().getResourceAsStream("/rtc-admin-config.xml")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Properties props = new Properties();
		props.setProperty("rtc.admin.disconnected", "true");
		props.setProperty("rtc.admin.configmanager.file", file.getPath());
		return props;
	}
}
