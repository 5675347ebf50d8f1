/*
 * Builds model objects through RTCAdminFactoryImpl and turns remoting on for each object before
 * saving, so the save reaches the admin MBean. Results are read back through that MBean and
 * printed. Deletion uses a new ConfigurationManager that is given the saved community first.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import com.ibm.rtc.gateway.admin.mbean.JMXRemotable;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Transport;
import com.ibm.rtc.gateway.admin.service.RTCAdminFactory;
import com.ibm.rtc.gateway.admin.util.HashUtil;
import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;

/**
 * The admin object model, saved through the admin MBean of this server (run after the admin
 * service): adds a community with a server, reads it back, changes its domains and deletes it.
 * Arguments: [community name] [domain].
 */
public class AdminModelExample {

	public static void main(String[] args) throws Exception {
		// Without arguments the name is example and the domain example.org.
		String name = args.length > 0 ? args[0] : "example";
		String domain = args.length > 1 ? args[1] : "example.org";
		RTCAdminFactory factory = RTCAdminFactoryImpl.INSTANCE;

		ConfigurationManager cm = factory.createConfigurationManager();
		((JMXRemotable) cm).setRemotableEnabled(true);
		Community community = factory.createCommunity();
		community.setName(name);
		community.setDomainsString(domain);
		RTCServer server = factory.createRTCServer();
		server.setHostname("127.0.0.1");
		server.setPort(5080);
		server.setTransport(Transport.TCP);
		community.addRTCServer(server);
		cm.addCommunity(community);
		cm.save();

		Community saved = read(name);
		System.out.println("added: " + HashUtil.convert2Hash(saved));

		((JMXRemotable) saved).setRemotableEnabled(true);
		// With the default domain this becomes changed.example.org.
		saved.setDomainsString("changed." + domain);
		saved.save();
		System.out.println("changed: " + HashUtil.convert2Hash(read(name)));

		ConfigurationManager cm2 = factory.createConfigurationManager();
		((JMXRemotable) cm2).setRemotableEnabled(true);
		// The saved community is put into the new manager's list before deleteCommunity is given
		// its uid.
		cm2.getCommunities().add(saved);
		cm2.deleteCommunity(saved.getUid());
		cm2.save();
		// Prints true when the MBean no longer returns the community.
		System.out.println("deleted: " + (read(name) == null));
	}

	/** The community of this name as the admin MBean has it, or null. */
	static Community read(String name) throws Exception {
		AdminService service = AdminServiceFactory.getAdminService();
		// Takes the first MBean named RTCAdminMbean; when none is registered, next throws outside
		// the try and read fails instead of returning null.
		ObjectName admin = (ObjectName) service.queryNames(new ObjectName("WebSphere:name=RTCAdminMbean,*"), null).iterator().next();
		try {
			List list = (List) service.invoke(admin, "getCommunityList", new Object[] { name }, new String[] { String.class.getName() });
			return (Community) HashUtil.convertFromHash((Map) list.get(0), Community.class, RTCAdminFactoryImpl.INSTANCE);
		} catch (Exception e) {
			return null;
		}
	}
}
