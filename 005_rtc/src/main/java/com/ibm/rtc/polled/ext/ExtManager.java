/*
 * Looks up an Eclipse extension registry through JNDI, creates the filter classes declared for
 * four extension points, and registers each one with the static filter chains of PolledChannel,
 * PolledMap, MessagingBridge, PersistenceManager and SessionUpdateCache. A lazily created
 * singleton does discovery and binding once, in its constructor. When the rtc4web.extension.pref
 * property is set, discovery is skipped and the lists stay null, so that first bind registers
 * nothing. Because binding runs only while extensionsBound is false, lists supplied later need the
 * order unBindExtensions, then the setters, then bindExtensions.
 */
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
 * The extension manager takes care of discovering available polled
 * filter implementations and binding them for use.
 * <p>
 * Discovery is skipped when the system property
 * <code>rtc4web.extension.pref</code> is set; the implementations can
 * then be supplied through the setters.
 */
public class ExtManager {
	
	/**
	 * Extension point id searched for PolledChannelFilter classes; the list beside it stays null
	 * until discovery or setChanFilters fills it, and the bind and unbind loops skip a null list.
	 */
	private static final String CHANNEL_FILTER_XP = "rtc4web.channel_filter"; //$NON-NLS-1$
	protected ArrayList<PolledChannelFilter> chanFilters = null;

	private static final String MAP_FILTER_XP = "rtc4web.map_filter"; //$NON-NLS-1$
	protected ArrayList<PolledMapFilter> mapFilters = null;
	
	private static final String PERS_FILTER_XP = "rtc4web.persistence_filter"; //$NON-NLS-1$
	protected ArrayList<PersistenceFilter> persFilters = null;
	
	private static final String MSG_FILTER_XP = "rtc4web.messaging_filter"; //$NON-NLS-1$
	protected ArrayList<MessagingFilter> msgFilters = null;

	static final String RTC4WEB_EXTENSION_PREF = "rtc4web.extension.pref"; //$NON-NLS-1$
	private static Logger logger = Logger.getLogger(ExtManager.class.getName());
	
	/**
	 * Guards creation of the singleton only; bind and unbind instead lock on the instance itself.
	 */
	private static Object mutex = new Object();
	private static ExtManager singleton = null;
	
	/**
	 * Makes bindExtensions and unBindExtensions act only on the matching state, so repeated calls
	 * neither register a filter twice nor remove one twice.
	 */
	private boolean extensionsBound = false;

	/**
	 * Creation happens inside the mutex, so concurrent first calls get one instance, and the
	 * constructor's registry lookup runs while the lock is held.
	 */
	public static ExtManager getInstance(){
		if(logger.isLoggable(Level.FINER)){ logger.entering(ExtManager.class.getName(), "getInstance"); } //$NON-NLS-1$
		synchronized(mutex){
			if(singleton==null){
				singleton=new ExtManager();
				if(logger.isLoggable(Level.FINE)){ logger.fine("created singleton ExtManager"); } //$NON-NLS-1$
			}
		}
		if(logger.isLoggable(Level.FINER)){ logger.exiting(ExtManager.class.getName(), "getInstance"); } //$NON-NLS-1$
		return singleton;
	}

	public ArrayList<PolledChannelFilter> getChannelFilters() {return this.chanFilters;}

	/**
	 * Discovery and binding complete before getInstance returns, so every caller sees the filters
	 * already registered.
	 */
	protected ExtManager(){
		if(System.getProperty(RTC4WEB_EXTENSION_PREF)==null){
			discoverExtensions();
		}
		bindExtensions();
	}

	private void discoverExtensions() {
		if(logger.isLoggable(Level.FINER)){ logger.entering(ExtManager.class.getName(), "discoverExtensions"); } //$NON-NLS-1$
		
		chanFilters = getImplementedExtension(CHANNEL_FILTER_XP);
		mapFilters = getImplementedExtension(MAP_FILTER_XP);
		msgFilters = getImplementedExtension(MSG_FILTER_XP);
		persFilters = getImplementedExtension(PERS_FILTER_XP);
		
		if(logger.isLoggable(Level.FINER)){ logger.exiting(ExtManager.class.getName(), "discoverExtensions"); } //$NON-NLS-1$
	}
	
	/**
	 * Each ExtensionAdapter gets init before it is added, so it is prepared before any chain can
	 * call it. The four kinds are bound in the order channel, map, messaging, persistence.
	 */
	synchronized public void bindExtensions(){
		if(logger.isLoggable(Level.FINER)){ logger.entering(ExtManager.class.getName(), "bindExtensions"); } //$NON-NLS-1$
		
		if(!extensionsBound){
			if(logger.isLoggable(Level.FINER)){ logger.finer("extensions not bound"); } //$NON-NLS-1$
			
			if(chanFilters!=null){
				for(PolledChannelFilter pcf : chanFilters){
					if(pcf instanceof ExtensionAdapter){
						((ExtensionAdapter)pcf).init();
					}
					PolledChannel.addChannelFilter(pcf);
				}
			}
			
			if(mapFilters!=null){
				for(PolledMapFilter pmf : mapFilters){
					if(pmf instanceof ExtensionAdapter){
						((ExtensionAdapter)pmf).init();
					}
					PolledMap.addMapFilter(pmf);
				}
			}
			
			if(msgFilters!=null){
				for(MessagingFilter mf : msgFilters){
					if(mf instanceof ExtensionAdapter){
						if ( logger.isLoggable(Level.FINE) ) logger.fine("initializing class[" + mf.getClass().getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
						((ExtensionAdapter)mf).init();
					}
					MessagingBridge.addMsgFilter(mf);
				}
				
			}
			
			if(persFilters!=null){
				for(PersistenceFilter pf : persFilters){
					if(pf instanceof ExtensionAdapter){
						((ExtensionAdapter)pf).init();
					}
					PersistenceManager.addPersistenceFilter(pf);
				}
				// Persistence filters are added to SessionUpdateCache only after all have gone
				// into PersistenceManager; each filter ends up registered in both places.
				for(PersistenceFilter pf : persFilters){
					SessionUpdateCache.addPersistenceFilter(pf);
				}
				
			}

			extensionsBound = true;
			if(logger.isLoggable(Level.FINER)){ logger.finer("extensionsBound[" + extensionsBound + "]"); } //$NON-NLS-1$ //$NON-NLS-2$
		}
		else{
			if(logger.isLoggable(Level.FINER)){ logger.finer("extensions already bound extensionsBound[" + extensionsBound + "]"); } //$NON-NLS-1$ //$NON-NLS-2$
		}

		if(logger.isLoggable(Level.FINER)){ logger.exiting(ExtManager.class.getName(), "bindExtensions"); } //$NON-NLS-1$
	}
	
	/**
	 * Each filter gets destroy and is then removed from its chain. The lists are nulled
	 * afterwards, so a later bindExtensions registers nothing unless the setters supply new lists
	 * first.
	 */
	synchronized public void unBindExtensions(){
		if(logger.isLoggable(Level.FINER)){ logger.entering(ExtManager.class.getName(), "unBindExtensions"); } //$NON-NLS-1$
		
		if(extensionsBound){
			
			if(chanFilters!=null){
				for(PolledChannelFilter pcf : chanFilters){
					if(pcf instanceof ExtensionAdapter){
						((ExtensionAdapter)pcf).destroy();
					}
					PolledChannel.removeChannelFilter(pcf);
				}
				chanFilters=null; // so the references can be gc'd
			}
			
			if(mapFilters!=null){
				for(PolledMapFilter pmf : mapFilters){
					if(pmf instanceof ExtensionAdapter){
						((ExtensionAdapter)pmf).destroy();
					}
					PolledMap.removeMapFilter(pmf);
				}
				mapFilters=null; // so the references can be gc'd
			}
			
			if(msgFilters!=null){
				for(MessagingFilter mf : msgFilters){
					if(mf instanceof ExtensionAdapter){
						((ExtensionAdapter)mf).destroy();
					}
					MessagingBridge.removeMsgFilter(mf);
				}
				msgFilters=null; // so the references can be gc'd
			}
			
			if(persFilters!=null){
				for(PersistenceFilter pf : persFilters){
					if(pf instanceof ExtensionAdapter){
						((ExtensionAdapter)pf).destroy();
					}
					PersistenceManager.removePersistenceFilter(pf);
				}
				for(PersistenceFilter pf : persFilters){
					SessionUpdateCache.removePersistenceFilter(pf);
				}
				persFilters=null; // so the references can be gc'd
			}
			
			extensionsBound=false;
		}
		
		if(logger.isLoggable(Level.FINER)){ logger.exiting(ExtManager.class.getName(), "unBindExtensions"); } //$NON-NLS-1$
	}

	/**
	 * Returns a raw list typed only by what the registry produced; callers assign it to typed
	 * lists without any check. The result is never null: a naming or registry failure prints its
	 * stack trace and returns whatever was gathered before it, possibly empty.
	 */
	private ArrayList getImplementedExtension(String extensionPointId){
		if(logger.isLoggable(Level.FINER)){ logger.entering(ExtManager.class.getName(), "getImplementedExtension", extensionPointId); } //$NON-NLS-1$
		
		ArrayList list = new ArrayList();

		try{
			InitialContext context = new InitialContext();
			IExtensionRegistry extensionRegistry = (IExtensionRegistry) context.lookup("services/extensionregistry/global"); //$NON-NLS-1$
			IExtensionPoint extensionPoint = extensionRegistry.getExtensionPoint(extensionPointId);
			if (extensionPoint != null){
				IExtension[] extensions = extensionPoint.getExtensions();
				for (IExtension extension : extensions){
					IConfigurationElement[] elements = extension.getConfigurationElements();
					for (IConfigurationElement element : elements){
						// Only elements named "action" are tried. Example: an extension whose
						// first action throws CoreException and whose second succeeds contributes
						// the second instance, and any third action is never tried.
						if (element.getName().equals("action")) //$NON-NLS-1$
						{
							try {
								Object newInstance = element.createExecutableExtension("class"); //$NON-NLS-1$
								list.add(newInstance);
								// only the first instantiable action of each extension is used
								break;
							} catch (CoreException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			else{
				// A missing extension point gives a warning and an empty list, not an exception,
				// so startup goes on without that kind of filter.
				if(logger.isLoggable(Level.WARNING)){ logger.warning(MsgUtil.get("warn_RTC4WEB_1", extensionPointId)); } //$NON-NLS-1$
			}
			
		}catch(InvalidRegistryObjectException e){
			e.printStackTrace();
		}catch(NamingException e){
			e.printStackTrace();
		}

		if(logger.isLoggable(Level.FINE)){ logger.fine("discovered [" + list.size() + "] implementations of [" + extensionPointId + "]"); } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		if(logger.isLoggable(Level.FINER)){ logger.exiting(ExtManager.class.getName(), "getImplementedExtension", extensionPointId); } //$NON-NLS-1$
		return list;
	}

	/**
	 * The setters only replace the stored list; nothing is registered or destroyed until
	 * bindExtensions or unBindExtensions runs.
	 */
	public void setChanFilters(ArrayList<PolledChannelFilter> pcf){
		this.chanFilters=pcf;
	}

	public void setMapFilters(ArrayList<PolledMapFilter> pmf){
		this.mapFilters=pmf;
	}

	public void setPersFilters(ArrayList<PersistenceFilter> pf){
		this.persFilters=pf;
	}

	public void setMsgFilters(ArrayList<MessagingFilter> mf){
		this.msgFilters=mf;
	}
}
