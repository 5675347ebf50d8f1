/*
 * Works as a servlet context listener that ties the configuration MBean to the web application's
 * lifetime. At start-up it builds and initializes a ConfigurationMBeanImpl, activates it through
 * the WebSphere MBean factory and keeps the returned ObjectName. At shutdown it deactivates the
 * MBean by that name. A failure in either step is logged at SEVERE and not rethrown, so the
 * application still starts without the MBean.
 */
package com.ibm.rtc.config.mbean;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.UserMBeanCollaborator;

/**
 * Registers the configuration MBean under its name while the web application runs.
 */
public class ConfigurationMBeanRegistration implements ServletContextListener {

	private final static Logger logger = Logger.getLogger(ConfigurationMBeanRegistration.class.getName());

	/**
	 * Stays null when activation fails, and contextDestroyed then skips deactivation.
	 */
	private ObjectName name;

	public void contextInitialized(ServletContextEvent event) {
		try {
			ConfigurationMBeanImpl mbean = new ConfigurationMBeanImpl();
			mbean.initialize();
			name = AdminServiceFactory.getMBeanFactory().activateMBean(mbean.getMBeanName(),
					new UserMBeanCollaborator(mbean), mbean.getMBeanName(), mbean.getMBeanConfiguration());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ConfigurationMBean", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			// Guards against deactivating an MBean that was never activated.
			if (name != null) AdminServiceFactory.getMBeanFactory().deactivateMBean(name);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ConfigurationMBean", e);
		}
	}
}
