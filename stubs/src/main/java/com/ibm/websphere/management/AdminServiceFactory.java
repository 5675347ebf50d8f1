/*
 * Stand-in for the application server's admin service factory. The admin service it gives names this process
 * (cell, node and server from the system properties rtc.cell, rtc.node and rtc.server, by default LocalCell,
 * LocalNode and server1), registers this server as an MBean and hands every MBean call to the platform MBeanServer.
 */
package com.ibm.websphere.management;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import com.ibm.websphere.management.exception.AdminException;

/**
 * Hands out one admin service per process, made on first use. Its constructor registers a
 * map-backed MBean for this server. Attribute reads, invokes and queries go to the platform
 * MBeanServer. activateMBean wraps a collaborator's target in ObjectMBean, which finds the
 * target's public methods by name and signature and runs them through reflection.
 */
public class AdminServiceFactory {

	private static AdminService service;

	public static synchronized AdminService getAdminService() {
		if (service == null) service = new LocalAdminService();
		return service;
	}

	public static MBeanFactory getMBeanFactory() {
		return getAdminService().getMBeanFactory();
	}

	static class LocalAdminService implements AdminService, MBeanFactory {
		private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		private final String cell = System.getProperty("rtc.cell", "LocalCell");
		private final String node = System.getProperty("rtc.node", "LocalNode");
		private final String server = System.getProperty("rtc.server", "server1");
		private final ObjectName localServer;

		LocalAdminService() {
			try {
				localServer = new ObjectName("WebSphere:type=Server,name=" + server + ",node=" + node + ",cell=" + cell
						+ ",process=" + server);
				Map<String, Object> attrs = new HashMap<String, Object>();
				attrs.put("name", server);
				attrs.put("nodeName", node);
				attrs.put("cellName", cell);
				attrs.put("processType", getProcessType());
				if (!mbs.isRegistered(localServer)) mbs.registerMBean(new ObjectMBean(attrs), localServer);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String getCellName() {
			return cell;
		}

		public String getNodeName() {
			return node;
		}

		/**
		 * Always UnmanagedProcess in this stub, whereas the application server reports the
		 * process's own type, such as a managed server or a deployment manager.
		 */
		public String getProcessType() {
			return "UnmanagedProcess";
		}

		public String getServerType() {
			return "APPLICATION_SERVER";
		}

		public ObjectName getLocalServer() {
			return localServer;
		}

		public MBeanFactory getMBeanFactory() {
			return this;
		}

		public Object getAttribute(ObjectName name, String attribute) throws AttributeNotFoundException,
				javax.management.InstanceNotFoundException, MBeanException, ReflectionException {
			return mbs.getAttribute(name, attribute);
		}

		public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception {
			return mbs.invoke(name, operation, params, signature);
		}

		public Set queryNames(ObjectName name, QueryExp query) {
			return mbs.queryNames(name, query);
		}

		/**
		 * The descriptor is ignored here, although the application server reads it to define the
		 * MBean's attributes and operations; this stub exposes every public method of the target.
		 */
		public ObjectName activateMBean(String type, RuntimeCollaborator collaborator, String id, String descriptor)
				throws AdminException {
			try {
				ObjectName name = new ObjectName("WebSphere:type=" + type + ",name=" + id + ",process=" + server);
				mbs.registerMBean(new ObjectMBean(collaborator.getTarget()), name);
				return name;
			} catch (Exception e) {
				throw new AdminException(e, "cannot activate " + type);
			}
		}

		public void deactivateMBean(ObjectName name) throws AdminException {
			try {
				mbs.unregisterMBean(name);
			} catch (Exception e) {
				throw new AdminException(e, "cannot deactivate " + name);
			}
		}

		public ObjectName findMBean(String type) throws AdminException {
			try {
				Iterator i = mbs.queryNames(new ObjectName("WebSphere:type=" + type + ",*"), null).iterator();
				return i.hasNext() ? (ObjectName) i.next() : null;
			} catch (Exception e) {
				throw new AdminException(e, type);
			}
		}
	}

	/** An MBean over a map of attributes, or over any object: operations are its public methods, by name and signature. */
	static class ObjectMBean implements DynamicMBean {
		private final Object target;

		ObjectMBean(Object target) {
			this.target = target;
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
			if (target instanceof Map) {
				if (!((Map) target).containsKey(attribute)) throw new AttributeNotFoundException(attribute);
				return ((Map) target).get(attribute);
			}
			String getter = "get" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
			return invoke(getter, new Object[0], new String[0]);
		}

		public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
			throw new AttributeNotFoundException(attribute.getName());
		}

		public AttributeList getAttributes(String[] attributes) {
			AttributeList list = new AttributeList();
			for (String a : attributes) {
				try {
					list.add(new Attribute(a, getAttribute(a)));
				} catch (Exception e) {
					// left out, as the MBeanServer does
				}
			}
			return list;
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}

		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
			try {
				Class<?>[] types = new Class<?>[signature == null ? 0 : signature.length];
				for (int i = 0; i < types.length; i++) types[i] = type(signature[i]);
				Method m = target.getClass().getMethod(actionName, types);
				return m.invoke(target, params);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				throw new MBeanException(t instanceof Exception ? (Exception) t : e, actionName);
			} catch (Exception e) {
				throw new ReflectionException(e, actionName);
			}
		}

		private Class<?> type(String name) throws ClassNotFoundException {
			if ("int".equals(name)) return int.class;
			if ("long".equals(name)) return long.class;
			if ("boolean".equals(name)) return boolean.class;
			return Class.forName(name, false, target.getClass().getClassLoader());
		}

		public MBeanInfo getMBeanInfo() {
			return new MBeanInfo(target.getClass().getName(), "", null, null, null, null);
		}
	}
}
