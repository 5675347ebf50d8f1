/*
 * Integration tests that drive the registered admin MBean over JMX against an in-memory H2
 * database built from rtcgateway.sql. The @BeforeClass step initializes the admin service once and
 * finds the MBean. Each test then invokes operations through call and checks their effects with
 * SQL counts from rows, with change events from a registered listener, or with reads of the config
 * cache. A temporary properties file serves as the user directory. The failure helper turns a
 * thrown exception into "Name: message" so that validation errors can be compared as strings.
 */
package com.ibm.rtc.gateway.admin.mbean.pojoimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.rtc.gateway.service.NotifyConfigChange;
import com.ibm.rtc.gateway.service.bo.ConnectionBo;
import com.ibm.rtc.gateway.service.bo.CustomProperty;
import com.ibm.rtc.gateway.service.dao.CacheDao;
import com.ibm.rtc.gateway.service.dao.ConfigChangeEvent;
import com.ibm.rtc.gateway.service.dao.DaoFactory;
import com.ibm.rtc.gateway.service.dao.DataMapper;
import com.ibm.rtc.gateway.service.dao.HandpropDao;
import com.ibm.rtc.gateway.service.dto.ConnectionDto;
import com.ibm.rtc.gateway.service.dto.ConnpropDto;
import com.ibm.rtc.gateway.service.dto.HandpropDto;
import com.ibm.rtc.gateway.service.dto.MsghandlerDto;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeListener;

/** The admin MBean in connected mode: changes go through the configuration service to the database. */
public class ConnectedAdminTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after each connection closes, so the
	 * service and rows() see the same data; INIT runs the classpath script when a connection
	 * opens.
	 */
	static final String URL = "jdbc:h2:mem:rtcgw;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:rtcgateway.sql'";
	static MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	static ObjectName admin;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the service is initialized, as the data source URL for that JNDI name.
		System.setProperty("rtc.jndi.jdbc/rtcDataSrc", URL);
		// The isInit guard means the service is initialized only once per JVM, even if several
		// test classes run.
		if (!RTCAdminCollaborator.getRTCAdminCollaborator().isInit())
			new RTCAdminService().initialize(new Properties());
		// Takes the first MBean that matches the pattern; if none is registered, next() throws
		// NoSuchElementException.
		admin = mbs.queryNames(new ObjectName("WebSphere:type=RTCAdminMbean,*"), null).iterator().next();
	}

	/**
	 * Returns the first column of the first row, so it is meant for single-value queries such as
	 * COUNT(*).
	 */
	static int rows(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Builds the JMX signature from the runtime argument types. Boolean and Integer map to the
	 * primitive names "boolean" and "int", and any other type maps to its class name. For example,
	 * ("srvsip", true, "srv1") gives [java.lang.String, boolean, java.lang.String]. A null
	 * argument would fail at getClass.
	 */
	private Object call(String op, Object... args) throws Exception {
		String[] sig = new String[args.length];
		for (int i = 0; i < args.length; i++)
			sig[i] = args[i] instanceof Boolean ? "boolean" : args[i] instanceof Integer ? "int" : args[i].getClass().getName();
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
		// Listens only for events about Community entries.
		NotifyConfigChange.getInstance().addChangeListener(l, com.ibm.collaboration.realtime.gateway.dto.Community.class.getName());
		call("newCommunity", "{name=adminsip,domainsString=adminsip.example.org,rTCServers=[{hostname=127.0.0.1,port=5072}]}");
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_COMMUNITY C JOIN RTC_COMM_DOMAIN D ON C.COMM_UID = D.COMM_UID"
				+ " WHERE COMM_NAME = 'adminsip' AND COMM_DOM_NAME = 'adminsip.example.org'"));
		// Creating the community must publish ENTRY_ADDED as the first event.
		assertEquals(ConfigChangeEvent.ENTRY_ADDED, events.get(0).getReason());

		call("setCommunityProperties", "adminsip", "{domainsString=other.example.org}");
		Map c = (Map) ((List) call("getCommunityList", "adminsip")).get(0);
		// Setting domainsString replaces the domain list rather than adding to it.
		assertEquals("[other.example.org]", c.get("domains").toString());
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_COMM_DOMAIN WHERE COMM_DOM_NAME = 'other.example.org'"));

		call("removeCommunity", "adminsip");
		assertEquals(0, rows("SELECT COUNT(*) FROM RTC_COMMUNITY WHERE COMM_NAME = 'adminsip'"));
		IConfigChangeEvent last = events.get(events.size() - 1);
		assertEquals(ConfigChangeEvent.ENTRY_REMOVED, last.getReason());
		// The removal event is identified by the community name.
		assertEquals("adminsip", last.getId());
		NotifyConfigChange.getInstance().removeChangeListener(l);
	}

	@Test
	public void findsAndChangesACommunityServerByItsName() throws Exception {
		call("newCommunity", "{name=srvsip,domainsString=srv.example.org,rTCServers=[{name=srv1,hostname=127.0.0.1,port=5073}]}");
		// Looks the server up by the name "srv1"; the port is compared as a string, because the
		// map value's type is not fixed here.
		Map s = (Map) ((List) call("getRTCServerList", "srvsip", true, "srv1")).get(0);
		assertEquals("5073", s.get("port").toString());
		call("setRTCServerProperties", "srvsip", true, "srv1", "{port=5075}");
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_CONNECTION WHERE CONN_NAME = 'srv1' AND CONN_PORT = 5075"));
		call("removeCommunity", "srvsip");
	}

	/** The properties named for removal go, whichever properties the server holds before them. */
	@Test
	public void removesEveryServerPropertyNamed() throws Exception {
		call("newCommunity", "{name=propsip,domainsString=prop.example.org,rTCServers=[{name=prop1,hostname=127.0.0.1,port=5077}]}");
		// Scans every ConnectionDto for the one named prop1; server stays null if none matches.
		ConnectionDto server = null;
		for (Object o : DataMapper.getInstance().getListOfObjects(ConnectionDto.class))
			if ("prop1".equals(((ConnectionDto) o).getName()))
				server = (ConnectionDto) o;
		try (Connection c = DriverManager.getConnection(URL)) {
			for (String name : new String[] { "x", "y", "z" })
				c.createStatement().execute("INSERT INTO RTC_CONNPROP VALUES ('P" + name + "', '" + server.getOid() + "', 0, '" + name + "', '1', null)");
		}
		// The returned list is discarded; the call is made before the business object is created
		// from server.
		DataMapper.getInstance().getAssociatedObjects(ConnpropDto.class, server);
		ConnectionBo bo = ConnectionBo.create(server);
		bo.removeCustomProperties(new ArrayList(Arrays.asList(new CustomProperty("y", "1"), new CustomProperty("z", "1"))));
		bo.save();
		// Three rows inserted, with y and z removed, leaves 3 - 2 = 1.
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_CONNPROP WHERE CONN_UID = '" + server.getOid() + "'"));
		call("removeCommunity", "propsip");
	}

	/** Handler properties changed in the cache alone show there, while the database keeps what it had. */
	@Test
	public void handlerPropertiesChangeInTheCacheAlone() throws Exception {
		call("newMessageHandler", "{name=c1,j2EEName=c1,enabled=true}");
		String uid = ((MsghandlerDto) DaoFactory.getInstance().getMessageHandlerDao().getByName("c1")).getOid();
		HandpropDao dao = DaoFactory.getInstance().getHandpropDao();
		HandpropDto stored = new HandpropDto();
		stored.setHandUid(uid);
		stored.setName("stored");
		stored.setValue("1");
		// Written to the database with a value of "1".
		dao.insert(stored);
		HandpropDto cached = new HandpropDto();
		cached.setHandUid(uid);
		cached.setName("cached");
		cached.setValue("1");
		// The true flag puts this property in the cache only; the final SQL count of 1 shows it
		// never reached the database.
		dao.insert(cached, true);
		assertEquals("1", cachedValue(uid, "cached"));
		stored.setValue("2");
		// Changes the value to "2" in the cache, while the database row keeps "1".
		dao.update(stored, true, false);
		assertEquals("2", cachedValue(uid, "stored"));
		// Removes the property from the cache alone, so the database row with "1" is still counted
		// below.
		dao.remove(stored, true, false);
		assertEquals(null, cachedValue(uid, "stored"));
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_HANDPROP WHERE HAND_UID = '" + uid + "' AND HPROP_VALUE = '1'"));
		call("removeMessageHandler", "c1");
	}

	/**
	 * Finds the handler in the config cache by its uid and returns the named property's value, or
	 * null if the property is absent; a handler missing from the cache throws a
	 * NullPointerException.
	 */
	static String cachedValue(String handler, String name) {
		for (Object p : ((MsghandlerDto) CacheDao.getConfigCache().get(handler)).getCustomProperties())
			if (name.equals(((HandpropDto) p).getName()))
				return ((HandpropDto) p).getValue();
		return null;
	}

	@Test
	public void looksPersonsAndGroupsUpInTheUserDirectory() throws Exception {
		java.io.File f = java.io.File.createTempFile("directory", ".properties");
		f.deleteOnExit();
		// Entries are keyed "<id>.<attribute>": alice is in staff, and staff is in all.
		java.nio.file.Files.write(f.toPath(), ("alice.cn=Alice Smith\nalice.mail=alice@example.com\nalice.groups=staff\n"
				+ "staff.type=group\nstaff.cn=Staff\nstaff.groups=all\nall.type=group\nall.cn=Everyone\n").getBytes());
		System.setProperty("rtc.directory", f.getPath());
		List found = (List) call("getPersonPropertiesBySearchExp", 0, "Alice*", 10);
		assertEquals(1, found.size());
		assertEquals("alice@example.com", ((Map) found.get(0)).get("mail"));
		// With false only direct groups are listed; with true nested groups are followed, adding
		// all.
		assertEquals("[staff]", call("getListGroupsOfUser", "alice", false).toString());
		assertEquals("[staff, all]", call("getListGroupsOfUser", "alice", true).toString());
		// The Object cast passes the array as one argument instead of spreading it as varargs;
		// alice is not a group, so only staff comes back.
		Map groups = (Map) call("getGroupPropertiesByVMMID", (Object) new String[] { "staff", "alice" });
		assertEquals("[staff]", groups.keySet().toString());
		assertEquals("Staff", ((Map) groups.get("staff")).get("cn"));
		assertEquals("alice", call("getUserIDByEmailAddress", "alice@example.com"));
	}

	/**
	 * Unwraps the cause chain down to the root, because errors arrive wrapped by the MBean server;
	 * returns null if the call succeeds.
	 */
	private String failure(String op, Object... args) {
		try {
			call(op, args);
		} catch (Exception e) {
			Throwable t = e;
			while (t.getCause() != null)
				t = t.getCause();
			return t.getClass().getSimpleName() + ": " + t.getMessage();
		}
		return null;
	}

	@Test
	public void keepsOneLocalCommunityAndOneClearingHouseAndValidatesDomains() throws Exception {
		call("newCommunity", "{name=local1,internal=true,domainsString=local1.example.org,rTCServers=[{hostname=127.0.0.1,port=1516,transport=TCP}]}");
		// A second internal community is refused.
		assertEquals("IllegalArgumentException: The gateway has a local community already", failure("newCommunity", "{name=local2,internal=true,domainsString=local2.example.org,rTCServers=[{hostname=127.0.0.1,port=1517,transport=TCP}]}"));
		call("newCommunity", "{name=ch1,clearingHouse=true,domainsString=ch1.example.org,rTCServers=[{hostname=127.0.0.1,port=5061}]}");
		assertEquals("IllegalArgumentException: The gateway has a clearing house community already", failure("newCommunity", "{name=ch2,clearingHouse=true,domainsString=ch2.example.org,rTCServers=[{hostname=127.0.0.1,port=5061}]}"));
		// Compared by suffix only, since only the end of the message is fixed here.
		assertTrue(failure("newCommunity", "{name=bad,domainsString=*bad.example.org,rTCServers=[{hostname=127.0.0.1,port=5061}]}").endsWith("IllegalDomainNameException: *bad.example.org"));
		assertEquals("IllegalDomainNameException: *bad.example.org", failure("addRestrictedDomain", "*bad.example.org"));
		call("addRestrictedDomain", "*.blocked.example.org");
		assertEquals("[*.blocked.example.org]", call("getRestrictedDomains").toString());
		call("removeCommunity", "local1");
		call("removeCommunity", "ch1");
		// Once ch1 is removed, a new clearing house is accepted again.
		call("newCommunity", "{name=ch3,clearingHouse=true,domainsString=ch3.example.org,rTCServers=[{hostname=127.0.0.1,port=5061}]}");
		call("removeCommunity", "ch3");
	}

	private Object order(String handler) throws Exception {
		// Reads the "order" entry of the first handler that the list returns.
		return ((Map) ((List) call("getMessageHandlerList", handler)).get(0)).get("order");
	}

	@Test
	public void shiftsHandlerPrioritiesAndTellsOfARemovedHandler() throws Exception {
		final List<IConfigChangeEvent> events = new ArrayList<IConfigChangeEvent>();
		IConfigChangeListener l = new IConfigChangeListener() {
			public void configChanged(IConfigChangeEvent e) {
				events.add(e);
			}
		};
		NotifyConfigChange.getInstance().addChangeListener(l, com.ibm.rtc.gateway.dto.interfaces.MessageHandler.class.getName());
		for (String h : new String[] { "h1", "h2", "h3" })
			call("newMessageHandler", "{name=" + h + ",j2EEName=" + h + ",enabled=true}");
		// Raising h3 is expected to fail with an IndexOutOfBoundsException that has no message.
		assertEquals("IndexOutOfBoundsException: null", failure("incrMessageHandlersPriority", (Object) new String[] { "h3" }));
		call("incrMessageHandlersPriority", (Object) new String[] { "h1" });
		// Raising h1 swaps it with h2: the orders become h1=2, h2=1 and h3=3.
		assertEquals("[2, 1, 3]", "[" + order("h1") + ", " + order("h2") + ", " + order("h3") + "]");
		call("removeMessageHandler", "h1");
		IConfigChangeEvent last = events.get(events.size() - 1);
		assertEquals(ConfigChangeEvent.ENTRY_REMOVED, last.getReason());
		// The removal event carries the removed MessageHandler as its value.
		assertEquals("h1", ((com.ibm.rtc.gateway.dto.interfaces.MessageHandler) last.getValue()).getPluginID());
		call("removeMessageHandler", "h2");
		call("removeMessageHandler", "h3");
		NotifyConfigChange.getInstance().removeChangeListener(l);
	}

	@Test
	public void lowersOneHandlerAndLeavesTheNextOneAlone() throws Exception {
		for (String h : new String[] { "d1", "d2", "d3" })
			call("newMessageHandler", "{name=" + h + ",j2EEName=" + h + ",enabled=true}");
		// The expected result is d1 and d2 with their orders swapped and d3 unchanged, taken
		// before the change.
		String expected = "[" + order("d2") + ", " + order("d1") + ", " + order("d3") + "]";
		call("decrMessageHandlersPriority", (Object) new String[] { "d2" });
		assertEquals(expected, "[" + order("d1") + ", " + order("d2") + ", " + order("d3") + "]");
		for (String h : new String[] { "d1", "d2", "d3" })
			call("removeMessageHandler", h);
	}

	@Test
	public void keepsTheUsersOfARoute() throws Exception {
		call("newCommunity", "{name=rlocal,internal=true,domainsString=rlocal.example.org,rTCServers=[{hostname=127.0.0.1,port=1516,transport=TCP}]}");
		call("newCommunity", "{name=rext,domainsString=rext.example.org,rTCServers=[{hostname=127.0.0.1,port=5076}]}");
		// The same 2 is passed to the add, get and remove calls; the user's entry shows up as a
		// row in RTC_ACL.
		call("addUserByCommunities", "rlocal", "rext", 2, "alice");
		assertEquals("[alice]", call("getUsersByCommunities", "rlocal", "rext", 2, 0, 10).toString());
		assertEquals(1, rows("SELECT COUNT(*) FROM RTC_ACL WHERE MATCH_VALUE = 'alice'"));
		call("removeUserByCommunities", "rlocal", "rext", 2, "alice");
		assertEquals(0, rows("SELECT COUNT(*) FROM RTC_ACL WHERE MATCH_VALUE = 'alice'"));
		call("removeCommunity", "rext");
		call("removeCommunity", "rlocal");
	}
}
