package com.ibm.rtc.gateway.admin.mbean.pojoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.rtc.gateway.service.NotifyConfigChange;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeListener;

/** The admin MBean in connected mode: changes go through the configuration service to the database. */
public class ConnectedAdminTest {

	static final String URL = "jdbc:h2:mem:rtcgw;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:rtcgateway.sql'";
	static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	static ObjectName admin;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("rtc.jndi.jdbc/rtcDataSrc", URL);
		if (!RTCAdminCollaborator.getRTCAdminCollaborator().isInit())
			new RTCAdminService().initialize(new Properties());
		admin = mbs.queryNames(new ObjectName("WebSphere:type=RTCAdminMbean,*"), null).iterator().next();
	}

	static int rows(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private Object call(String op, Object... args) throws Exception {
		String[] sig = new String[args.length];
		for (int i = 0; i < args.length; i++)
			sig[i] = args[i] instanceof Boolean ? "boolean" : args[i].getClass().getName();
		return mbs.invoke(admin, op, args, sig);
	}

	@Test
	public void addsUpdatesAndDeletesACommunity() throws Exception {
		final List<IConfigChangeEvent> events = new ArrayList<IConfigChangeEvent>();
		IConfigChangeListener l = new IConfigChangeListener() {
			public void configChanged(IConfigChangeEvent e) {
				events.add(e);
			}
		};
		NotifyConfigChange.getInstance().addChangeListener(l, com.ibm.collaboration.realtime.gateway.dto.Community.class.getName());
		call("newCommunity", "{name=adminsip,domainsString=adminsip.example.org,rTCServers=[{hostname=127.0.0.1,port=5072}]}");
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_COMMUNITY C JOIN RTC_COMM_DOMAIN D ON C.COMM_UID = D.COMM_UID"
				+ " WHERE COMM_NAME = 'adminsip' AND COMM_DOM_NAME = 'adminsip.example.org'"));
		assertEquals(2, ((IConfigChangeEvent) events.get(0)).getReason());

		call("setCommunityProperties", "adminsip", "{domainsString=other.example.org}");
		Map c = (Map) ((List) call("getCommunityList", "adminsip")).get(0);
		assertEquals("[other.example.org]", c.get("domains").toString());
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_COMM_DOMAIN WHERE COMM_DOM_NAME = 'other.example.org'"));

		call("removeCommunity", "adminsip");
		assertEquals(0, rows("SELECT COUNT(*) FROM RTC_COMMUNITY WHERE COMM_NAME = 'adminsip'"));
		IConfigChangeEvent last = events.get(events.size() - 1);
		assertEquals(3, last.getReason());
		assertEquals("adminsip", last.getId());
		NotifyConfigChange.getInstance().removeChangeListener(l);
	}
}
