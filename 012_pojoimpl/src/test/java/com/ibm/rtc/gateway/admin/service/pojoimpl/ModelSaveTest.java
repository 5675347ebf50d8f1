/*
 * Starts the admin service against an in-memory H2 database and checks that model changes, saved
 * with remoting enabled, show up as database rows. One test adds and deletes a community through
 * ConfigurationManager. The other creates one with the MBean's newCommunity, converts it into a
 * model Community, then changes and saves its domains. Both tests share the database and the admin
 * collaborator, so their community names differ.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import com.ibm.rtc.gateway.admin.mbean.JMXRemotable;
import com.ibm.rtc.gateway.admin.mbean.pojoimpl.RTCAdminCollaborator;
import com.ibm.rtc.gateway.admin.mbean.pojoimpl.RTCAdminService;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.util.HashUtil;

/** A change to the admin object model, saved: replayed as admin MBean operations into the database. */
public class ModelSaveTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, so rows written by the
	 * admin service stay visible to the connections opened here. INIT runs rtcgateway.sql from the
	 * classpath.
	 */
	static final String URL = "jdbc:h2:mem:rtcgw;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:rtcgateway.sql'";

	static void start() throws Exception {
		// The property named after jdbc/rtcDataSrc carries the same URL that the checks below
		// connect to.
		System.setProperty("rtc.jndi.jdbc/rtcDataSrc", URL);
		// The collaborator is a singleton, so the service is initialized only by whichever test
		// runs first.
		if (!RTCAdminCollaborator.getRTCAdminCollaborator().isInit())
			new RTCAdminService().initialize(new Properties());
	}

	/**
	 * Counts RTC_COMMUNITY rows with this COMM_NAME: 1 after adding modeladd, 0 after deleting it.
	 */
	static int rows(String name) throws Exception {
		try (Connection con = DriverManager.getConnection(URL);
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM RTC_COMMUNITY WHERE COMM_NAME = '" + name + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void addsAndDeletesACommunityThroughTheConfigurationManager() throws Exception {
		start();
		ConfigurationManager cm = RTCAdminFactoryImpl.INSTANCE.createConfigurationManager();
		((JMXRemotable) cm).setRemotableEnabled(true);
		Community c = RTCAdminFactoryImpl.INSTANCE.createCommunity();
		c.setName("modeladd");
		c.setDomainsString("modeladd.example.org");
		RTCServer s = RTCAdminFactoryImpl.INSTANCE.createRTCServer();
		s.setHostname("127.0.0.1");
		s.setPort(5078);
		c.addRTCServer(s);
		cm.addCommunity(c);
		cm.save();
		assertEquals(1, rows("modeladd"));

		// Reading back through the MBean yields the community with its uid, which deleteCommunity
		// takes.
		Community saved = AdminModelExample.read("modeladd");
		ConfigurationManager cm2 = RTCAdminFactoryImpl.INSTANCE.createConfigurationManager();
		((JMXRemotable) cm2).setRemotableEnabled(true);
		cm2.getCommunities().add(saved);
		cm2.deleteCommunity(saved.getUid());
		cm2.save();
		assertEquals(0, rows("modeladd"));
	}

	@Test
	public void savesACommunityChangeThroughTheMBean() throws Exception {
		start();
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Takes the first MBean named RTCAdminMbean registered on the platform MBean server.
		ObjectName admin = mbs.queryNames(new ObjectName("WebSphere:name=RTCAdminMbean,*"), null).iterator().next();
		String[] sig = { String.class.getName() };
		mbs.invoke(admin, "newCommunity",
				new Object[] { "{name=modelsip,domainsString=model.example.org,rTCServers=[{hostname=127.0.0.1,port=5074}]}" }, sig);
		Map m = (Map) ((List) mbs.invoke(admin, "getCommunityList", new Object[] { "modelsip" }, sig)).get(0);

		// The map from getCommunityList becomes a model Community, and enabling remoting makes its
		// save go through the MBean.
		Community c = (Community) HashUtil.convertFromHash(m, Community.class, RTCAdminFactoryImpl.INSTANCE);
		((JMXRemotable) c).setRemotableEnabled(true);
		c.setDomainsString("saved.example.org");
		c.save();

		// The new domain is looked up in RTC_COMM_DOMAIN, joined to the community by COMM_UID.
		try (Connection con = DriverManager.getConnection(URL);
				ResultSet rs = con.createStatement().executeQuery("SELECT COMM_DOM_NAME FROM RTC_COMM_DOMAIN D JOIN RTC_COMMUNITY C"
						+ " ON C.COMM_UID = D.COMM_UID WHERE COMM_NAME = 'modelsip'")) {
			rs.next();
			assertEquals("saved.example.org", rs.getString(1));
		}
	}
}
