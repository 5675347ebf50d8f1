/*
 * Stand-in for the application server's service registry. It holds one service, the configuration Repository of
 * this server: server.xml holds the server (named as the admin service names it) and cluster.xml the members named
 * by -Drtc.cluster.members=<server>,<server> (then the server is in the cluster named by -Drtc.cluster, "cluster"
 * if not set; unset: no cluster, and cluster.xml is empty).
 */
package com.ibm.wsspi.runtime.service;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

import com.ibm.websphere.management.AdminService;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.models.config.process.Server;
import com.ibm.websphere.models.config.topology.cluster.ClusterMember;
import com.ibm.ws.runtime.service.ConfigRoot;
import com.ibm.ws.runtime.service.Repository;

public class WsServiceRegistry {

	static final String MEMBERS = System.getProperty("rtc.cluster.members");

	private static final Repository REPOSITORY = new Repository() {
		public ConfigRoot getConfigRoot() {
			return new ConfigRoot() {
				public Resource getResource(int scope, String name) {
					Resource r = new ResourceImpl();
					if (scope == SERVER && "server.xml".equals(name)) r.getContents().add(new LocalServer());
					if (scope == CLUSTER && "cluster.xml".equals(name) && MEMBERS != null) {
						for (String m : MEMBERS.split(",")) r.getContents().add(new Member(m.trim()));
					}
					return r;
				}
			};
		}
	};

	public static Object getService(Object caller, Class type) {
		return type == Repository.class ? REPOSITORY : null;
	}

	static class LocalServer extends MinimalEObjectImpl.Container implements Server {
		public String getName() {
			AdminService as = AdminServiceFactory.getAdminService();
			try {
				return (String) as.getAttribute(as.getLocalServer(), "name");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String getClusterName() {
			return MEMBERS == null ? null : System.getProperty("rtc.cluster", "cluster");
		}

		public List getComponents() {
			return Collections.EMPTY_LIST;
		}
	}

	static class Member extends MinimalEObjectImpl.Container implements ClusterMember {
		private final String name;

		Member(String name) {
			this.name = name;
		}

		public String getMemberName() {
			return name;
		}
	}
}
