/*
 * Stand-in for the application server's configuration service factory; the service it makes is in memory and
 * starts with this process's cell, node, server, server index and security objects. This server's end points come
 * from -Drtc.endpoint.<name>=[<host>:]<port> settings (e.g. -Drtc.endpoint.XMPP_SERVER_ADDRESS=15269), those of another
 * server of this node from -Drtc.endpoint.<server>.<name>=[<host>:]<port>; the server's cluster from -Drtc.cluster=<name>
 * (none if not set), the cell's custom properties from -Drtc.cell.<name>=<value>.
 */
package com.ibm.websphere.management.configservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.management.exception.ConfigServiceException;

/**
 * Gives out one shared in-memory configuration service, made either by getConfigService on first
 * use or by createConfigService, which fails if createConfigService has already made it. The
 * constructor fills an ordered map from ObjectName to containment path and attributes. Resolve
 * matches a query path against those paths segment by segment, where a type alone matches any
 * name, and the getters and setters work on the stored lists directly.
 */
public class ConfigServiceFactory {

	private static ConfigService service;

	private static boolean madeOnUse;

	/** The configuration service of this server process (made on first use, as the server has it from its start). */
	public static synchronized ConfigService getConfigService() {
		if (service == null) {
			service = new LocalConfigService();
			madeOnUse = true;
		}
		return service;
	}

	public static synchronized ConfigService createConfigService(boolean local, Properties props) throws AdminException {
		if (service != null && !madeOnUse) throw new AdminException("the configuration service exists already");
		if (service == null) service = new LocalConfigService();
		madeOnUse = false;
		return service;
	}

	static class LocalConfigService implements ConfigService {
		/** object name -> (containment path, attributes) */
		private final Map<ObjectName, Object[]> objects = new LinkedHashMap<ObjectName, Object[]>();

		LocalConfigService() {
			AdminService as = AdminServiceFactory.getAdminService();
			String cell = "Cell=" + as.getCellName(), node = cell + ":Node=" + as.getNodeName();
			String server = (String) attr(as, "name");
			List properties = new ArrayList();
			for (String key : settings("rtc.cell.")) {
				AttributeList property = new AttributeList();
				property.add(new Attribute("name", key));
				property.add(new Attribute("value", System.getProperty("rtc.cell." + key)));
				properties.add(property);
			}
			add(cell, "name", as.getCellName(), "properties", properties);
			add(node, "name", as.getNodeName());
			add(node + ":Server=" + server, "name", server, "clusterName", System.getProperty("rtc.cluster"));
			Map<String, List> endPoints = new LinkedHashMap<String, List>();
			endPoints.put(server, new ArrayList());
			for (String key : settings("rtc.endpoint.")) {
				int dot = key.lastIndexOf('.');
				String owner = dot < 0 ? server : key.substring(0, dot);
				if (!endPoints.containsKey(owner)) endPoints.put(owner, new ArrayList());
				endPoints.get(owner).add(endPoint(key.substring(dot + 1), System.getProperty("rtc.endpoint." + key).trim()));
			}
			List entries = new ArrayList();
			for (Map.Entry<String, List> e : endPoints.entrySet()) {
				AttributeList entry = new AttributeList();
				entry.add(new Attribute("serverName", e.getKey()));
				entry.add(new Attribute("specialEndpoints", e.getValue()));
				entries.add(entry);
			}
			add(node + ":ServerIndex=", "serverEntries", entries);
			add(cell + ":Security=", "authDataEntries", new ArrayList());
		}

		/** The names after the prefix of the settings that start with it. */
		private static List<String> settings(String prefix) {
			List<String> names = new ArrayList<String>();
			for (String key : System.getProperties().stringPropertyNames()) {
				if (key.startsWith(prefix)) names.add(key.substring(prefix.length()));
			}
			return names;
		}

		/** An end point with its name, host ("*" when not given) and port. */
		private static AttributeList endPoint(String name, String value) {
			int colon = value.lastIndexOf(':');
			AttributeList endPoint = new AttributeList();
			endPoint.add(new Attribute("host", colon < 0 ? "*" : value.substring(0, colon)));
			endPoint.add(new Attribute("port", Integer.valueOf(value.substring(colon + 1))));
			AttributeList special = new AttributeList();
			special.add(new Attribute("endPointName", name));
			special.add(new Attribute("endPoint", endPoint));
			return special;
		}

		private static Object attr(AdminService as, String name) {
			try {
				return as.getAttribute(as.getLocalServer(), name);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private void add(String path, Object... nameValues) {
			String last = path.substring(path.lastIndexOf(':') + 1);
			AttributeList list = new AttributeList();
			for (int i = 0; i < nameValues.length; i += 2) list.add(new Attribute((String) nameValues[i], nameValues[i + 1]));
			try {
				ObjectName on = new ObjectName(ConfigServiceHelper.DOMAIN + ":" + ConfigServiceHelper.TYPE_KEY + "="
						+ last.substring(0, last.indexOf('=')) + "," + ConfigServiceHelper.ID_KEY + "=" + ObjectName.quote(path));
				objects.put(on, new Object[] { path.split(":"), list });
			} catch (Exception e) {
				throw new IllegalArgumentException(path, e);
			}
		}

		private AttributeList get(ObjectName on) throws ConfigServiceException {
			Object[] o = objects.get(on);
			if (o == null) throw new ConfigServiceException("no configuration object " + on);
			return (AttributeList) o[1];
		}

		private static boolean matches(String query, String segment) {
			String[] q = query.split("=", -1), s = segment.split("=", -1);
			return q[0].equals(s[0]) && (q.length == 1 || q[1].length() == 0 || q[1].equals(s.length > 1 ? s[1] : ""));
		}

		public synchronized ObjectName[] resolve(Session session, String containmentPath) {
			String[] query = containmentPath.split(":");
			List<ObjectName> found = new ArrayList<ObjectName>();
			for (Map.Entry<ObjectName, Object[]> e : objects.entrySet()) {
				String[] path = (String[]) e.getValue()[0];
				if (!matches(query[query.length - 1], path[path.length - 1])) continue;
				int q = 0;
				for (int p = 0; p < path.length - 1 && q < query.length - 1; p++) {
					if (matches(query[q], path[p])) q++;
				}
				if (q == query.length - 1) found.add(e.getKey());
			}
			return found.toArray(new ObjectName[found.size()]);
		}

		/**
		 * Scope and query are ignored in this stub and only the pattern's type is resolved, unlike
		 * the application server, which also limits the results to the scope.
		 */
		public synchronized ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) {
			String type = pattern.getKeyProperty(ConfigServiceHelper.TYPE_KEY);
			return resolve(session, ObjectName.unquote(type));
		}

		public AttributeList getAttributesMetaInfo(String type) {
			return new AttributeList();
		}

		public synchronized Object getAttribute(Session session, ObjectName object, String name) throws ConfigServiceException {
			for (Iterator i = get(object).iterator(); i.hasNext();) {
				Attribute a = (Attribute) i.next();
				if (a.getName().equals(name)) return a.getValue();
			}
			return null;
		}

		public synchronized AttributeList getAttributes(Session session, ObjectName object, String[] names, boolean all)
				throws ConfigServiceException {
			AttributeList list = get(object), out = new AttributeList();
			for (Iterator i = list.iterator(); i.hasNext();) {
				Attribute a = (Attribute) i.next();
				if (names == null || java.util.Arrays.asList(names).contains(a.getName())) out.add(a);
			}
			return out;
		}

		public synchronized void setAttributes(Session session, ObjectName object, AttributeList attributes)
				throws ConfigServiceException {
			AttributeList list = get(object);
			for (Iterator i = attributes.iterator(); i.hasNext();) {
				Attribute a = (Attribute) i.next();
				ConfigServiceHelper.setAttributeValue(list, a.getName(), a.getValue());
			}
		}

		public synchronized void addElement(Session session, ObjectName object, String name, Object element, int index)
				throws ConfigServiceException {
			List values = (List) getAttribute(session, object, name);
			if (values == null) {
				values = new ArrayList();
				ConfigServiceHelper.setAttributeValue(get(object), name, values);
			}
			if (index < 0 || index > values.size()) values.add(element);
			else values.add(index, element);
		}

		/**
		 * Save and discard do nothing here, because every change is already in the shared map,
		 * whereas the application server holds changes in the session until they are saved or
		 * discarded.
		 */
		public void save(Session session, boolean overwrite) {
		}

		public void discard(Session session) {
		}
	}
}
