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
import com.ibm.rtc.gateway.admin.util.HashUtil;

/** A change to the admin object model, saved: replayed as admin MBean operations into the database. */
public class ModelSaveTest {

	static final String URL = "jdbc:h2:mem:rtcgw;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:rtcgateway.sql'";

	@Test
	public void savesACommunityChangeThroughTheMBean() throws Exception {
		System.setProperty("rtc.jndi.jdbc/rtcDataSrc", URL);
		if (!RTCAdminCollaborator.getRTCAdminCollaborator().isInit())
			new RTCAdminService().initialize(new Properties());
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName admin = mbs.queryNames(new ObjectName("WebSphere:name=RTCAdminMbean,*"), null).iterator().next();
		String[] sig = { String.class.getName() };
		mbs.invoke(admin, "newCommunity",
				new Object[] { "{name=modelsip,domainsString=model.example.org,rTCServers=[{hostname=127.0.0.1,port=5074}]}" }, sig);
		Map m = (Map) ((List) mbs.invoke(admin, "getCommunityList", new Object[] { "modelsip" }, sig)).get(0);

		Community c = (Community) HashUtil.convertFromHash(m, Community.class, RTCAdminFactoryImpl.INSTANCE);
		((JMXRemotable) c).setRemotableEnabled(true);
		c.setDomainsString("saved.example.org");
		c.save();

		try (Connection con = DriverManager.getConnection(URL);
				ResultSet rs = con.createStatement().executeQuery("SELECT COMM_DOM_NAME FROM RTC_COMM_DOMAIN D JOIN RTC_COMMUNITY C"
						+ " ON C.COMM_UID = D.COMM_UID WHERE COMM_NAME = 'modelsip'")) {
			rs.next();
			assertEquals("saved.example.org", rs.getString(1));
		}
	}
}
