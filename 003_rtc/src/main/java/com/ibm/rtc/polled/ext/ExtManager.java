package com.ibm.rtc.polled.ext;

import com.ibm.rtc.messaging.MessagingBridge;
import com.ibm.rtc.polled.MsgUtil;
import com.ibm.rtc.polled.PersistenceManager;
import com.ibm.rtc.polled.PolledChannel;
import com.ibm.rtc.polled.PolledMap;
import com.ibm.rtc.polled.SessionUpdateCache;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.InvalidRegistryObjectException;

/**
 * Service that binds Extension Points and Implementations.
 */
public class ExtManager {

	/**
	 * The extension point used to intercept polled channels
	 */
	private static final String CHANNEL_FILTER_XP = "rtc4web.channel_filter";
	/**
	 * Collection of extensions that handle polled channel events
	 */
	protected ArrayList<PolledChannelFilter> chanFilters = null;
	
	/**
	 * The extension point used to intercept polled maps
	 */
	private static final String MAP_FILTER_XP = "rtc4web.map_filter";
	/**
	 * Collection of extensions that handle polled map events
	 */
	protected ArrayList<PolledMapFilter> mapFilters = null;

	/**
	 * The extension point used to intercept persistence
	 */
	private static final String PERS_FILTER_XP = "rtc4web.persistence_filter";
	/**
	 * Collection of extensions that handle persistence events
	 */
	protected ArrayList<PersistenceFilter> persFilters = null;
	
	/**
	 * The extension point used to intercept messaging
	 */
	private static final String MSG_FILTER_XP = "rtc4web.messaging_filter";
	/**
	 * Collection of extensions that handle polled messaging events
	 */
	protected ArrayList<MessagingFilter> msgFilters = null;

	final static String RTC4WEB_EXTENSION_PREF = "rtc4web.extension.pref";
	
	private static Logger logger = Logger.getLogger(ExtManager.class.getName());
	
	/**
	 * Guards lazy creation so only one ExtManager is ever built, even with concurrent first
	 * callers.
	 */
	private static Object mutex = new Object();
	private static ExtManager singleton = null;
	
	/**
	 * Every call takes the lock; the first call runs discovery and binding inside it.
	 */
	public static ExtManager getInstance() {
		if (logger.isLoggable(Level.FINER)) logger.entering(ExtManager.class.getName(), "getInstance");
		synchronized(mutex) {
			if (singleton==null) {
				singleton = new ExtManager();
				if (logger.isLoggable(Level.FINE)) logger.fine("created singleton ExtManager");
			}
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(ExtManager.class.getName(), "getInstance");
		return singleton;
	}
	
	/**
	 * Retrieves the extension's channel filters
	 * @return
	 */
	public ArrayList<PolledChannelFilter> getChannelFilters() {
		// Returns the live list, or null if discovery was skipped or the filters were unbound.
		return chanFilters;
	}
	
	/**
	 * Default constructor for ExtManager service
	 */
	protected ExtManager() {
		// When the rtc4web.extension.pref property is set, registry discovery is skipped; binding
		// then uses only lists already assigned, which in the constructor are still null.
		if (System.getProperty(RTC4WEB_EXTENSION_PREF) == null) {
			discoverExtensions();
		}
		// Binding runs regardless, so each non-null filter list is registered with its static
		// target.
		bindExtensions();
	}
	
	/**
	 * Loads the registered extensions
	 */
	private void discoverExtensions() {
		if (logger.isLoggable(Level.FINER)) logger.entering(ExtManager.class.getName(), "discoverExtensions");
		chanFilters = (ArrayList<PolledChannelFilter>)getImplementedExtension(CHANNEL_FILTER_XP);
		mapFilters = (ArrayList<PolledMapFilter>)getImplementedExtension(MAP_FILTER_XP);
		msgFilters = (ArrayList<MessagingFilter>)getImplementedExtension(MSG_FILTER_XP);
		persFilters = (ArrayList<PersistenceFilter>)getImplementedExtension(PERS_FILTER_XP);
		if (logger.isLoggable(Level.FINER)) logger.exiting(ExtManager.class.getName(), "discoverExtensions");
	}

	/**
	 * Binds the registered extensions to the core service.
	 */
	public void bindExtensions() {
		if (logger.isLoggable(Level.FINER)) logger.entering(ExtManager.class.getName(), "bindExtensions");
		if (chanFilters != null) {
			for (PolledChannelFilter channelFilter : chanFilters) {
				PolledChannel.addChannelFilter(channelFilter);
			}
		}

		if (mapFilters != null) {
			for (PolledMapFilter channelFilter : mapFilters) {
				PolledMap.addMapFilter(channelFilter);
			}
		}

		if (msgFilters != null) {
			for (MessagingFilter channelFilter : msgFilters) {
				MessagingBridge.addMsgFilter(channelFilter);
			}
		}

		// Each persistence filter is registered with both PersistenceManager and
		// SessionUpdateCache; unbinding must remove it from both.
		if (persFilters != null) {
			for (PersistenceFilter channelFilter : persFilters) {
				PersistenceManager.addPersistenceFilter(channelFilter);
			}
			for (PersistenceFilter channelFilter : persFilters) {
				SessionUpdateCache.addPersistenceFilter(channelFilter);
			}
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(ExtManager.class.getName(), "bindExtensions");
	}

	/**
	 * Unbinds any registered extensions
	 */
	public void unBindExtensions() {
		if (logger.isLoggable(Level.FINER)) logger.entering(ExtManager.class.getName(), "unBindExtensions");
		if (chanFilters != null) {
			for (PolledChannelFilter channelFilter : chanFilters) {
				PolledChannel.removeChannelFilter(channelFilter);
			}
			chanFilters = null;
		}

		if (mapFilters != null) {
			for (PolledMapFilter channelFilter : mapFilters) {
				PolledMap.removeMapFilter(channelFilter);
			}
			mapFilters = null;
		}

		if (msgFilters != null) {
			for (MessagingFilter channelFilter : msgFilters) {
				MessagingBridge.removeMsgFilter(channelFilter);
			}
			msgFilters = null;
		}

		if (persFilters != null) {
			for (PersistenceFilter channelFilter : persFilters) {
				PersistenceManager.removePersistenceFilter(channelFilter);
			}
			for (PersistenceFilter channelFilter : persFilters) {
				SessionUpdateCache.removePersistenceFilter(channelFilter);
			}
			persFilters = null;
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(ExtManager.class.getName(), "unBindExtensions");
	}

	/**
	 * Retrieves the configured extensions for the provided extension point
	 * @param extPointId
	 * @return ArrayList of the created extension implementations
	 */
	@SuppressWarnings("rawtypes")
	private ArrayList getImplementedExtension(String extPointId) {
		if (logger.isLoggable(Level.FINER)) logger.entering(ExtManager.class.getName(), "getImplementedExtension",extPointId);
		ArrayList extensionPoints = new ArrayList();

		IExtensionRegistry extesnionRegistry;
		try {
			InitialContext ctx = new InitialContext();
			extesnionRegistry = (IExtensionRegistry) ctx.lookup("services/extensionregistry/global");
			IExtensionPoint httpListenerPoint = extesnionRegistry.getExtensionPoint(extPointId);
			if (httpListenerPoint != null) {
				IExtension[] extensions = httpListenerPoint.getExtensions();

				for (IExtension extension : extensions) {
					IConfigurationElement[] configurationElements = extension.getConfigurationElements();

					for (IConfigurationElement element : configurationElements) {
						if (element.getName().equals("action")) {
							try {
								extensionPoints.add(element.createExecutableExtension("class"));
								// Stops at one implementation per extension.
								break;
							} catch (CoreException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				if (logger.isLoggable(Level.WARNING)) logger.warning(MsgUtil.get("warn_RTC4WEB_1",extPointId));
			}
		} catch (InvalidRegistryObjectException e) {
			e.printStackTrace();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		
		if (logger.isLoggable(Level.FINE)) logger.fine("discovered ["+extensionPoints.size()+"] implementations of ["+extPointId+"]");
		if (logger.isLoggable(Level.FINER)) logger.exiting(ExtManager.class.getName(), "getImplementedExtension",extPointId);
		return extensionPoints;
	}

	/**
	 * Sets the polled channel filters configured to use.
	 * @param chanFilters
	 */
	public void setChanFilters(ArrayList<PolledChannelFilter> chanFilters) {
		this.chanFilters = chanFilters;
	}

	/**
	 * Sets the polled map filters configured to use.
	 * @param mapFilters
	 */
	public void setMapFilters(ArrayList<PolledMapFilter> mapFilters) {
		this.mapFilters = mapFilters;
	}

	/**
	 * Sets the persistence filters configured to use.
	 * @param persFilters
	 */
	public void setPersFilters(ArrayList<PersistenceFilter> persFilters) {
		this.persFilters = persFilters;
	}

	/**
	 * Sets the messaging filters configured to use.
	 * @param msgFilters
	 */
	public void setMsgFilters(ArrayList<MessagingFilter> msgFilters) {
		this.msgFilters = msgFilters;
	}

}
