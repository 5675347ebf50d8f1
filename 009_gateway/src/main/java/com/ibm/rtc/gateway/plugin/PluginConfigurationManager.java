package com.ibm.rtc.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.plugin.PluginImHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginPresenceHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginRegistration;
import com.ibm.collaboration.realtime.gateway.plugin.PluginSessionHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginStartupCallBack;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.service.NotifyConfigChange;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;

/**
 * Plugin coniguration manager registers to plugin extensions, and to configuration updates. It updates the plugin list in PluginsListsContainer
 *
 */
public class PluginConfigurationManager implements IRegistryChangeListener, PluginStartupCallBack,IConfigChangeListener{

	/**
	 * These method-name constants are passed as the source-method argument of the logp, entering
	 * and exiting calls; some log calls use literal method names instead.
	 */
	private final static String HANDLE_EXTENSIONS_METHOD_NAME 			= "handleExtentions";
	private final static String GET_KNOWN_PLUGIN_FROM_REGISTRY_METHOD_NAME = "getKnownPluginFromRegistry";
	private final static String REMOVE_PLUGIN_FROM_LIST_METHOD_NAME 		= "removePluginFromList";
	private final static String ADD_PLUGIN_TO_LIST_METHOD_NAME			= "addPluginToListByType";
	private final static String PLUGIN_STARTED_METHOD_NAME				= "pluginStarted";
	private final static String KNOWN_PLUGIN_STARTED_METHOD_NAME			= "knownPluginStarted";
	private final static String MANAGE_EXT_POINTS_METHOD_NAME			= "manageEXTPoints";
	private final static String GET_GLOBAL_EXTENSION_REGISTRY_METHOD_NAME = "getGlobalExtensionRegistry";
	private final static String CONFIG_CHANGED_METHOD_NAME				= "configChanged";
	private final static String HANDLE_ENTRY_ADDED_IN_CONFIG_METHOD_NAME = "handleEntryAddedInConfig";
	private final static String ADDING_NON_EXISTING_PLUGIN_METHOD_NAME 	= "addingNonExisitingPlugin";
	private final static String MODIFY_ENABLED_PLUGIN_METHOD_NAME 		= "modifyEnabledPlugin";	
    private static String className = PluginConfigurationManager.class.getName();
    /**
     * The logger is bound to the resource bundle that LoggerMultiLangUtil names for
     * PluginsManager, so message keys such as "err.PluginConfigurationManager.s1" are resolved
     * through that bundle.
     */
    private static Logger _logger = Logger.getLogger(className, LoggerMultiLangUtil.getRsrcBundleName(PluginsManager.class));
	/**
	 * Static fields initialize in textual order, so _logger and _manager are set before _instance
	 * below runs the constructor, which uses both; declaring _instance above them would leave them
	 * null during construction.
	 */
	static PluginsManager _manager = PluginsManager.getInstance();
    /**
     * the extension registry that is used
     */
	private IExtensionRegistry _extReg = getGlobalExtensionRegistry();
    /**
     * The PluginConfiguration manager singleton instance
     */
	private static PluginConfigurationManager _instance = new PluginConfigurationManager();
    /**
     * The lists container instance
     */
	private PluginsListsContainer _pluginsLists;
    /**
     * List of all the plugin applications that should be in the system for the gateway to answer requests
     */
	private Set<String> _mustPlugins = new HashSet<String>();
	/**
	 * Plugin table keyed by plugin ID; each value carries the implementation (null until an
	 * extension supplies one), name, mandatory flag, priority, custom properties and enabled flag.
	 * Hashtable rejects null keys and values, so a null plugin ID makes put throw
	 * NullPointerException, and get returning null means the ID is absent.
	 */
	private Hashtable<String, MessageHandlerImpl> _messageHandlers;
    /**
     * The JNDI name of the global extension registry
     */
    private static final String MY_EXP_REG_ID = "services/extensionregistry/global";
    /**
     * the extension point id
     */
    private static final String MY_EXP_ID = "com.ibm.collaboration.realtime.gateway.mhplugin";


	/**
	 * The singleton is built during class initialization, so the JNDI lookup, configuration read
	 * and extension scan all run on first use of this class.
	 */
	public static PluginConfigurationManager getInstance()
	{
		return _instance;
	}

	private void addToMustList(String pluginName) {
		_mustPlugins.add(pluginName);
	}

	/**
	 * True while some enabled plugin has not yet reported through pluginStarted; callers combine
	 * it with removePluginFromMustList to decide when the all-plugins-up flag turns true.
	 */
	private boolean hasMoreMusts() {
		return !_mustPlugins.isEmpty();
	}

	/**
	 * Configuration entries carry the configured name, while pluginStarted looks the table up by
	 * name and removePluginFromLists removes by name; copying the entry with the plugin ID as its
	 * name makes both work on the table key.
	 */
	private MessageHandlerImpl withPluginID(MessageHandlerImpl mh, String pluginID) {
		return new MessageHandlerImpl(mh.getImpl(), pluginID, mh.isMandatory(),
				mh.getPriority(), mh.getCustomProperties(), mh.isEnabled());
	}

	/**
	 * Runs after the _extReg and _mustPlugins field initializers, so the registry lookup has
	 * already happened here.
	 */
	private PluginConfigurationManager()
	{
		this._pluginsLists = PluginsListsContainer.getInstance();
		_messageHandlers = new Hashtable<String, MessageHandlerImpl>();

        // Only MessageHandler-type configuration changes are subscribed; each handler behind
        // configChanged still checks the event type before casting the value.
        NotifyConfigChange.getInstance().addChangeListener(this, MessageHandler.class.getName());

		// read plugins from configuration for startup priority
        readPluginFromConfiguration(ConfigurationManager.getInstance().getPlugins());
		// The configuration is read first so that the scan finds configured plugin IDs already in
		// the table and keeps their priority, mandatory and enabled settings instead of the
		// defaults.
		getCurExts();
		// Registering after the scan means that later additions and removals arrive as deltas
		// through registryChanged.
		register();
		// with no plugin to wait for, none will report back through pluginStarted
		_manager.setAreAllPluginsUp(!hasMoreMusts());
	}
	/**
	 * all these are taken from the configuration.
	 * @param msgHandlers the plugin applications' data
	 */
	private void readPluginFromConfiguration(List msgHandlers) {
		
		// Each configured entry is stored under its plugin ID with a null implementation, since
		// only the extension scan creates implementations. Enabled entries go into the must set,
		// so the constructor reports not all up until each has called pluginStarted. A later
		// duplicate plugin ID overwrites the earlier table entry.
		int plugins = msgHandlers.size();
		if (_logger.isLoggable(Level.FINEST ))
		{
			StringBuilder sb = new StringBuilder(plugins);
			sb.append(" plugin applications found from configuration:");
			for (Object aMH : msgHandlers)
			{
				MessageHandler currMh = (MessageHandler) aMH;
				sb.append(" ").append(currMh.getPluginID());
			}
			_logger.logp( Level.FINEST , className , "readPluginFromConfiguration" , sb.toString() );
		}
		for (int i = 0; i < plugins; i++) {
			MessageHandler currMh = (MessageHandler)msgHandlers.get(i);
			String name = currMh.getPluginID();
			// the registration is not known yet; it is taken from the extension points later
			MessageHandlerImpl mh = new MessageHandlerImpl(null, currMh.getName(),
					currMh.isMandatory(), currMh.getPriority(),
					currMh.getCustomProperties(), currMh.isEnabled());
			// store the message handler in a hash map with its plugin ID
			_messageHandlers.put(name, mh);
			if (mh.isEnabled()) {
				addToMustList(name);
			}
		}



	}

	/**
	 * If the registry has no extension point with MY_EXP_ID, nothing is scanned and the table
	 * holds only configuration entries.
	 */
	private void getCurExts() {
		
		IExtensionPoint point = _extReg.getExtensionPoint(MY_EXP_ID);
		IExtension[] extensions = null;

		if (point != null) {
			extensions = point.getExtensions();
			// size ends up as extensions.length; an empty array gives 0 and the loop in
			// handleExtentions does nothing.
			int size = 0;
			if (extensions.length > 0)
			{
				size = extensions.length;
			}
			if (_logger.isLoggable(Level.FINEST )) {
				StringBuffer sb = new StringBuffer("extension point: ");
				sb.append(MY_EXP_ID).append(" has ").append(size).append(" extensions");
				for (int i =0; i < size; i++)
				{
					sb.append( "\t" ).append( extensions[i].getLabel() );
				}
				_logger.logp(Level.FINEST, className, "getCurExts", sb.toString());
			}
			handleExtentions(extensions, size);
		}
	}

	/**
	 * check if extensions pertaining to plugins that are already known.
	 * in the regular case, these are plugin applications previously known to
	 * gateway through the configuration and have been previously enabled.
	 * 
	 * if plugin application is not known, it is stored as a disabled,
	 * non mandatory plugin.
	 * 
	 * @param extensions
	 *            the discovered extensions from which the implementation of the class action will be retrieved
	 * @param size
	 */
	private void handleExtentions(IExtension[] extensions, int size) {

		// For each extension, the implementation class is instantiated before the table is
		// checked, so its constructor runs at scan time even for unknown or disabled plugins.
		for (int i = 0; i < size; i++) {
			String extId = extensions[i].getUniqueIdentifier();
			PluginRegistration pluginParent = getImplementedIMExtension(extensions[i]);	
			if (isPluginKnown(extId)) {
				getKnownPluginFromRegistry(pluginParent, extId);
			}
			else
			{
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.logp(Level.FINEST, className,
							HANDLE_EXTENSIONS_METHOD_NAME, extId + " is not known in the system");
				}
				MessageHandlerImpl mh = _messageHandlers.get(extId);
				MessageHandlerImpl newMessageHandler = null;
				if (mh != null)
				{
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.logp(Level.FINEST, className,
								HANDLE_EXTENSIONS_METHOD_NAME, " " + extId + " was already in the plugins table");
					}
					newMessageHandler = new MessageHandlerImpl(pluginParent,
							extId, mh.isMandatory(), mh.getPriority(),
							mh.getCustomProperties(), mh.isEnabled());
					}
				else

				{
					// the default values are: priority is one, not mandatory and not enabled
					if (_logger.isLoggable(Level.FINEST)) {
						_logger.logp(Level.FINEST, className,
								HANDLE_EXTENSIONS_METHOD_NAME, extId + " is in the plugin table");
					}
					newMessageHandler = new MessageHandlerImpl(pluginParent,
							extId, false, 1, null, false);
				}
				// An unknown extension is stored disabled, so it is neither initialized nor
				// awaited in the must set; a later configuration add for this ID goes through
				// addingExistingPlugin and keeps this implementation.
				_messageHandlers.put(extId, newMessageHandler);
			}
		}
	}
	/**
	 * Handles an extension point that was already known in the system.
	 * Stores the plugin implementation, and if the plugin is enabled
	 * invokes it.
	 * 
	 * @param pluginParent
	 *            the parent object of the plugin class.
	 * @param extId
	 *            the extension id (for logging and registry purposes)
	 */
	private void getKnownPluginFromRegistry(PluginRegistration pluginParent,
			String extId) {
		// There are three outcomes. Enabled with an implementation: the implementation is attached
		// and the plugin is initialized. Enabled without one (no action element or creation
		// failed): the entry stays as it is and remains in the must set. Disabled: the
		// implementation is attached but not initialized, so a later enable in configuration can
		// initialize it through modifyingExstingPlugin.
		if (isPluginEnabled(extId)) {
			if (pluginParent != null) {
				if (_logger.isLoggable( Level.FINEST ))
				{
					StringBuilder sb = new StringBuilder(extId);
					sb.append(" is enabled");
					_logger.logp(Level.FINEST, className,
							GET_KNOWN_PLUGIN_FROM_REGISTRY_METHOD_NAME, sb.toString());

				}

				// The replacement entry takes the extension ID as its name in place of the
				// configured name, so later name-based lookups use the table key.
				MessageHandlerImpl mh = _messageHandlers.get(extId);
				MessageHandlerImpl impl = new MessageHandlerImpl(pluginParent,
						extId, mh.isMandatory(), mh.getPriority(), mh
								.getCustomProperties(), mh.isEnabled());

				_messageHandlers.put(extId, impl);
				// invokePlugin reads the implementation from the table, so the put must come
				// first.
				invokePlugin(extId);
			}
			} else {
				if (_logger.isLoggable( Level.FINEST ))
				{
				StringBuffer sb = new StringBuffer(extId);
				sb.append(" is not enabled, therefore will not be called until the administrator enables it");
				_logger.logp(Level.FINEST, className,
						"getKnownPluginFromRegistry", sb.toString());

				}

			MessageHandlerImpl mh = _messageHandlers.get(extId);
			MessageHandlerImpl impl = new MessageHandlerImpl(pluginParent,
					extId, mh.isMandatory(), mh.getPriority(), mh
							.getCustomProperties(), mh.isEnabled());
			_messageHandlers.put(extId, impl);
		}
	}

	/**
	 * Unknown IDs count as disabled.
	 */
	private boolean isPluginEnabled( String extId) {
		boolean ret = false;
		MessageHandlerImpl msgHand = _messageHandlers.get(extId);
		if (msgHand != null)
		{
			ret = msgHand.isEnabled();
		}
		return ret;
	}
	
	/**
	 * Known means present in the table, whether or not it is enabled or has an implementation.
	 */
	private boolean isPluginKnown( String extId) {
		return _messageHandlers.containsKey(extId);
	}
	/**
	 * The listener is added without a namespace filter, and registryChanged passes every delta to
	 * manageEXTPoints, which does not check the extension point of the extension.
	 */
	private void register() {
		_extReg.addRegistryChangeListener(this);
	}

	/**
	 * remove the plugin from every list matching its handler types. The list
	 * type is the handler type, plus 4 if the plugin is mandatory
	 * 
	 * @param msgHandler
	 *            the plugin to remove
	 */
	private void removePluginFromLists(MessageHandlerImpl msgHandler) {
		// For example, a mandatory presence handler is removed from list 5 and a non-mandatory
		// session handler from list 2. An implementation of several handler interfaces is removed
		// from each matching list, and a null implementation matches none, so nothing is removed.
		// Removal is by the entry's name.
		int listType = 0;
		String appName = msgHandler.getName();
		boolean isMandatory = msgHandler.isMandatory();
		// IMHandler
		if (msgHandler.getImpl() instanceof PluginImHandler) {
			listType = 0;
			if (isMandatory)
				listType += 4;
			_pluginsLists.removePluginFromList(listType, appName);
		}
		// PresenceHandler
		if (msgHandler.getImpl() instanceof PluginPresenceHandler) {
			listType = 1;
			if (isMandatory)
				listType += 4;
			_pluginsLists.removePluginFromList(listType, appName);
		}
		// Session Handler
		if (msgHandler.getImpl() instanceof PluginSessionHandler) {
			listType = 2;
			if (isMandatory)
				listType += 4;
			_pluginsLists.removePluginFromList(listType, appName);
		}

	}

	/**
	 * move a plugin to the lists matching its changed priority and
	 * mandatory state
	 * 
	 * @param existingPlugin
	 *            the plugin with its previous properties
	 * @param changePlugin
	 *            the plugin with its new properties
	 */
	private void changePluginsProperties( MessageHandlerImpl existingPlugin, MessageHandlerImpl changePlugin)
	{
		// Removal and re-insertion happen while the lists container is locked, so other code that
		// locks it sees no state in between. pluginStarted re-reads the table by name, so the
		// table must already hold the new settings; changePlugin supplies only the name.
		// pluginStarted also removes that name from the must set, which can set the all-plugins-up
		// flag.
		synchronized (_pluginsLists){
			removePluginFromLists(existingPlugin);
			pluginStarted(changePlugin.getName());
		}
	}

	/**
	 * 
	 * @param pluginID
	 *            the plugin application ID to remove
	 */
	private void handleRemove(String pluginID) {
		// Requires an entry for pluginID in the table, because its implementation decides which
		// typed lists are cleared. The disabled copy built here only drives removePluginFromLists,
		// with the plugin ID as the name; the table entry itself is not changed.
		_pluginsLists.removePluginFromCurrentList(pluginID);
		MessageHandlerImpl msgHand = _messageHandlers.get(pluginID);
		int priority = msgHand.getPriority();
		boolean isMandatory = msgHand.isMandatory();
		Collection customProps = msgHand.getCustomProperties();
		PluginRegistration handler = msgHand.getImpl();
		msgHand  = new MessageHandlerImpl(
				handler, pluginID, isMandatory, priority, customProps, false);
		removePluginFromLists(msgHand);
		if (_logger.isLoggable( Level.FINEST )) {
			_logger.exiting(className, "handleRemove");
		}
		return;

	}

	/**
	 * Keeps each list in ascending priority: the new entry goes before the first entry whose
	 * priority is greater or equal, or else at the end. Example: with priorities [1,3,5], a new
	 * priority 3 lands at index 1, ahead of the existing 3. A new priority 7 leaves insertionPoint
	 * at 3 and is appended, and an empty list gives index 0.
	 */
	private void addPluginToListByType(int listToInsert,
			PluginRegistration plugin, String appName, int priority,
			boolean isMandatory, Collection customProps, boolean isEnabled) {
		int insertionPoint = 0;
		boolean wasAdded = false;
		MessageHandlerImpl msgHand = new MessageHandlerImpl(plugin, appName,
				isMandatory, priority, customProps, isEnabled);
		for (MessageHandlerImpl nextPlugin : (ArrayList<MessageHandlerImpl>) _pluginsLists
				.getList(listToInsert)) {
			nextPlugin.getName();
			if (priority <= nextPlugin.getPriority()) {
				_pluginsLists
						.addImplPluginToList(msgHand, listToInsert, insertionPoint);
				wasAdded = true;
				break;
			}
			insertionPoint++;
		}
		if (!wasAdded) {
			_pluginsLists
					.addImplPluginToList(msgHand, listToInsert, insertionPoint);
		}

	}


	/**
	 * invokePlugin passes this object to init as the PluginStartupCallBack;
	 * changePluginsProperties also calls this method to re-insert a plugin. The flag turns true
	 * only when this call really removed the name and the must set is then empty, so a repeated
	 * call, or a call for a plugin not awaited, leaves the flag unchanged.
	 */
	public void pluginStarted(String appName ) {
		if ( _logger.isLoggable( Level.FINER ))
		{
			Object params[] = { appName };
			_logger.entering( className , PLUGIN_STARTED_METHOD_NAME ,
					params  );
		}
		boolean wasThePluginStarted = removePluginFromMustList(appName);
		
		if (!hasMoreMusts() && wasThePluginStarted) {
			if (_logger.isLoggable( Level.FINE ))
			{
				_logger.logp( Level.FINE , className , PLUGIN_STARTED_METHOD_NAME ,
						"All the plugins that should be in the system are now up" );
			}
			_manager.setAreAllPluginsUp(true);
		}
		// The lookup is by appName, so the name must equal the table key; names unknown to the
		// table only affect the must set.
		MessageHandlerImpl mh = _messageHandlers.get(appName);
		if (mh != null)
		{
			knownPluginStarted( appName , mh);
		}
	}
	
	/**
	 * The plugin enters the current list marked enabled, whatever its table flag says. It then
	 * enters one typed list for each handler interface its implementation has; for example, a
	 * non-mandatory IM handler of priority 2 goes into list 0 at its priority position. A null
	 * implementation reaches the current list but no typed list.
	 */
	private void knownPluginStarted(String appName, MessageHandlerImpl mh) {
		int priority = mh.getPriority();
		boolean isMandatory = mh.isMandatory();
		Collection customProps = mh.getCustomProperties();
		PluginRegistration handler = mh.getImpl();
		int listToInsert = 0;
		String pluginType = "";
		
		MessageHandlerImpl impl = new MessageHandlerImpl(handler, appName, isMandatory,
				priority, customProps, true);
		_pluginsLists.addPluginToCurrentList(impl);
		// adding to the correct list according to its priority and mandatory
		// status
		
		// IMHandler
		if (impl.getImpl() instanceof PluginImHandler) {
			listToInsert = 0;
			pluginType = "IM";
			if (isMandatory)
				listToInsert += 4;
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , KNOWN_PLUGIN_STARTED_METHOD_NAME , "Adding the plugin " + appName +
						" to the " + pluginType + " lists");
			}
			addPluginToListByType(listToInsert, impl.getImpl(), appName, priority,
					isMandatory, customProps, true);
		}
		// PresenceHandler
		if (impl.getImpl() instanceof PluginPresenceHandler) {
			listToInsert = 1;
			pluginType = "presence";
			if (isMandatory)
				listToInsert += 4;
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , KNOWN_PLUGIN_STARTED_METHOD_NAME , "Adding the plugin " + appName +
						" to the " + pluginType + " lists");
			}
			addPluginToListByType(listToInsert, impl.getImpl(), appName, priority,
					isMandatory, customProps, true);
		}
		// Session Handler
		if (impl.getImpl() instanceof PluginSessionHandler) {
			listToInsert = 2;
			pluginType = "session";
			if (isMandatory)
				listToInsert += 4;
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , KNOWN_PLUGIN_STARTED_METHOD_NAME , "Adding the plugin " + appName +
						" to the " + pluginType + " lists");
			}
			addPluginToListByType(listToInsert, impl.getImpl(), appName, priority,
					isMandatory, customProps, true);
		}
	}

	/**
	 * Requires a non-null implementation in the table entry. Every call runs init again with
	 * freshly built Properties, including for a plugin that is already running.
	 */
	private void invokePlugin(String appName) {
		if (_logger.isLoggable( Level.FINER )) {
			_logger.entering(className, ADD_PLUGIN_TO_LIST_METHOD_NAME , appName);
		} 
		if (!isPluginKnown(appName))
		{
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.log( Level.WARNING , "warn.PluginConfigurationManager.w2",
						new String[] {appName} );
			}
			return;
		}	
		MessageHandlerImpl plugin = _messageHandlers.get(appName);
		plugin.getImpl().init(
				createPropFromCollection(plugin.getCustomProperties()), this);
	}


	/**
	 * get the IM plugin implementation class defined by the extension
	 * 
	 * @param msgHandlerExt
	 *            - The plugin extension
	 * @return an object representing the implementation class
	 */
	private PluginRegistration getImplementedIMExtension(
			IExtension msgHandlerExt) {
		// The "class" attribute of each "action" element is instantiated; with several action
		// elements, the last successful one is returned. A CoreException is logged and keeps the
		// previous result, so no action element, or only failing ones, gives null. An object that
		// is not a PluginRegistration makes the cast throw ClassCastException, which is not caught
		// here.
		IConfigurationElement[] conf = msgHandlerExt
				.getConfigurationElements();
		PluginRegistration newPluginImpl = null;
		for (int i = 0; i < conf.length; i++) {
			// get the action element
			if (conf[i].getName().equals("action")) {
				try {
					Object tmp = conf[i].createExecutableExtension("class");
					// Assuming there is only one class defined under the
					// handlePluginAction
					newPluginImpl = (PluginRegistration) tmp;
				} catch (CoreException e) {
					_logger.logp( Level.SEVERE , className , "getImplementedIMExtension", "", e);
				}
			}
		}

		return newPluginImpl;
	}

	/**
	 * Handles one registry delta; null or empty extension IDs are ignored. The implementation is
	 * instantiated before the delta kind is checked, so this happens for REMOVED deltas too.
	 */
	private void manageEXTPoints(IExtensionDelta extensionDelta) {
		IExtension msgHand = extensionDelta.getExtension();
		String extensionID = msgHand.getUniqueIdentifier();
		if ((extensionID != null) && !(extensionID != null && extensionID.equals(""))) {
			// get the implemented class
			PluginRegistration newPluginImpl = getImplementedIMExtension(msgHand);
			if (isPluginKnown(extensionID)) {
				// get the current plugin
				MessageHandlerImpl nextPlugin = _messageHandlers.get(extensionID);
				// A removed plugin that was enabled goes back into the must set and the flag is
				// set false, so the gateway reports not all up until an ADDED delta brings an
				// implementation that calls pluginStarted.
				if (extensionDelta.getKind() == IExtensionDelta.REMOVED) {
					if (_logger.isLoggable( Level.FINEST ))
					{
						StringBuilder sb = new StringBuilder("plugin ");
						sb.append( extensionID).append(" is REMOVED");
						_logger.logp(Level.FINEST, className, MANAGE_EXT_POINTS_METHOD_NAME,
								sb.toString());
					}

					if (nextPlugin.isEnabled())
					{
						if (_logger.isLoggable( Level.FINEST ))
						{
							StringBuilder sb = new StringBuilder( "The application ");
							sb.append( extensionID );
							sb.append( " was enabled but is no longer running.");
							sb.append( "Subsequent requests will fail until the application gets restarted.");
							_logger.logp( Level.FINEST , className , MANAGE_EXT_POINTS_METHOD_NAME,
									sb.toString());
						}
						_manager.setAreAllPluginsUp(false);
						addToMustList( extensionID );
					}
					// handleRemove must run before the entry is replaced, because it picks the
					// typed lists from the old implementation's interfaces; after the put, the
					// implementation is null and no typed list would be cleared.
					handleRemove(extensionID);
					// replace object in hash without implementation.
					MessageHandlerImpl updatedImpl = new MessageHandlerImpl(null,
							extensionID, nextPlugin.isMandatory(), nextPlugin
									.getPriority(), nextPlugin
									.getCustomProperties(), nextPlugin.isEnabled());
					// The settings survive with a null implementation, so a later ADDED delta for
					// this ID takes the known path below.
					_messageHandlers.put(extensionID, updatedImpl);
					return;
				}
				// log the strange situation where the plugin is known and
				// still no message handler is found for it.
				if (nextPlugin == null) {
					if (_logger.isLoggable( Level.FINEST )) {
						_logger
								.logp(Level.FINEST, className,
										MANAGE_EXT_POINTS_METHOD_NAME,
										"Strange situation where the plugin "
												+ extensionID
												+ " is known but the implementation class is not found in the MessageHanlders definition. Will be ignored");
					}
				}
				// plugin is known in the table, replace implementation
				else {

					// For a known ID, any delta other than REMOVED replaces the implementation and
					// keeps the settings. Enabled plugins are initialized, and disabled ones wait
					// for a configuration enable.
					MessageHandlerImpl updatedImpl = new MessageHandlerImpl(
							newPluginImpl, extensionID, nextPlugin.isMandatory(),
							nextPlugin.getPriority(), nextPlugin
									.getCustomProperties(), nextPlugin.isEnabled());
					_messageHandlers.put(extensionID, updatedImpl);
					if (nextPlugin.isEnabled()) {
						if (_logger.isLoggable( Level.FINEST )) {
							_logger
									.logp(Level.FINEST, className,
											MANAGE_EXT_POINTS_METHOD_NAME,
											"Adding the plugin application "
													+ extensionID
													+ " to the list of known plugins");
						}
						// add to plugin list
						invokePlugin(extensionID);
					}
				}
				
			}
			else
			{
				// Unknown IDs are stored only on ADDED, with the same defaults as
				// handleExtentions; a REMOVED delta for an unknown ID changes nothing.
				if (extensionDelta.getKind() == IExtensionDelta.ADDED) {
					if (_logger.isLoggable( Level.FINEST )) {
						_logger.logp(Level.FINEST, className,
								MANAGE_EXT_POINTS_METHOD_NAME , "Unknown plugin application: "
										+ extensionID + " will be ignored"  );
					}
					MessageHandlerImpl impl = new MessageHandlerImpl(newPluginImpl, extensionID, false , 
							  1 , null , false );
					_messageHandlers.put(extensionID, impl);
				}
			}
		}
	}


	/**
	 * called by the extension registry when it changes; each extension delta
	 * is handled separately.
	 */
	public void registryChanged(IRegistryChangeEvent event) {
		IExtensionDelta[] delta = null;
		delta = event.getExtensionDeltas();
		// Deltas are handled one at a time in array order, each through manageEXTPoints.
		for (int i = 0; i < delta.length; i++) {
			manageEXTPoints(delta[i]);
		}
	}

	/**
	 * Runs as the _extReg field initializer, before the constructor body. If the lookup throws
	 * NamingException, s1 is logged, then the finally block also logs s2 and null is returned.
	 */
	private IExtensionRegistry getGlobalExtensionRegistry() {
		IExtensionRegistry result = null;
		try {
			InitialContext context;
			context = new InitialContext();
			if (_logger.isLoggable(Level.FINEST) )
			{
				_logger.logp(Level.FINEST , className , GET_GLOBAL_EXTENSION_REGISTRY_METHOD_NAME ,
						"searching the extension registry with " + MY_EXP_REG_ID );
			}
			result = (IExtensionRegistry) context.lookup(MY_EXP_REG_ID);
		} catch (NamingException e) {

			_logger.logp(Level.SEVERE , className , GET_GLOBAL_EXTENSION_REGISTRY_METHOD_NAME ,
					"err.PluginConfigurationManager.s1" );
		} finally
		{
			if (result == null) {
				_logger.logp(Level.SEVERE , className , GET_GLOBAL_EXTENSION_REGISTRY_METHOD_NAME ,
						"err.PluginConfigurationManager.s2" );
			}
		}
		return result;
	}
	
	/**
	 * Returns true only when the ID was present; callers use this so that a name that was never
	 * awaited cannot set the flag true.
	 */
	private boolean removePluginFromMustList( String pluginID ) {
		return this._mustPlugins.remove(pluginID);
	}
	/** returns a modifiable set of all the plugins that must be up.
	 * @return modifiable must set
	 */
	public Set getMustList() {
		// The caller gets the live set, so changes made through it affect hasMoreMusts but do not
		// update the PluginsManager flag.
		return _mustPlugins;
	}
	/**
	 * Reasons other than 1, 2 and 3 are ignored.
	 */
	public void configChanged(IConfigChangeEvent event) {

		int changeType = event.getReason();
		// 2: entry added
		if (changeType == 2) {
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , CONFIG_CHANGED_METHOD_NAME ,
						"The change type is ENTRY_ADDED");
			}
			handleEntryAddedInConfig(event);
		// 1: entry modified
		} else if (changeType == 1) {
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , CONFIG_CHANGED_METHOD_NAME ,
						"The change type is ENTRY_MODIFIED");
			}
			handleEntryModifiedInConfig(event);
		// 3: entry removed
		} else if (changeType == 3) {
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , CONFIG_CHANGED_METHOD_NAME ,
						"The change type is ENTRY_REMOVED");
			}
			handleEntryRemovedInConfig(event);
		}
	}

	private void handleEntryAddedInConfig(IConfigChangeEvent event) {
		if ( _logger.isLoggable( Level.FINER ))
		{
			_logger.entering( className , HANDLE_ENTRY_ADDED_IN_CONFIG_METHOD_NAME );
		}

		// Events of other types are ignored.
		if (event.getType().equals(MessageHandler.class.getName())) {
			
			
			if (_logger.isLoggable( Level.FINEST ))
			{
				_logger.logp( Level.FINEST , className , HANDLE_ENTRY_ADDED_IN_CONFIG_METHOD_NAME ,
						"The class of change is MessageHandler");
			}


			MessageHandler messageHandler = (MessageHandler) event.getValue();
			String pluginID = messageHandler.getPluginID();

			// A table entry exists if the plugin was configured before or its extension has been
			// seen; otherwise the plugin is new to both.
			MessageHandlerImpl msgHandlerImpl = _messageHandlers.get(pluginID);
			if (msgHandlerImpl != null) {
					addingExistingPlugin( messageHandler ,
							msgHandlerImpl );
			} else {

				// plugin app wasn't started yet yet
				addingNonExisitingPlugin(messageHandler, pluginID ,  msgHandlerImpl);
			}


		}
		if ( _logger.isLoggable( Level.FINER ))
		{
			_logger.exiting( className , HANDLE_ENTRY_ADDED_IN_CONFIG_METHOD_NAME );
		}
	}

	/**
	 * A new disabled entry is not stored at all, so a later modify event for it is ignored by
	 * handleEntryModifiedInConfig as unknown.
	 */
	private void addingNonExisitingPlugin(MessageHandler messageHandler,
			String pluginID,  MessageHandlerImpl msgHandlerImpl) {
		if (_logger.isLoggable( Level.FINEST ))
		{
			_logger.logp( Level.FINEST , className , ADDING_NON_EXISTING_PLUGIN_METHOD_NAME ,
					"The plugin application" + pluginID + "wasn't started yet");
		}
	
		// plugin is new and was enabled - requests fail until the plugin application is up
		if (messageHandler.isEnabled()) {
			if (_logger.isLoggable( Level.FINEST ))
			{
				StringBuffer sb = new StringBuffer(pluginID);
				sb.append(" is enable, but the application wasn't started yet. Failing all requests from now until the application goes up");
				_logger.logp( Level.FINEST , className , ADDING_NON_EXISTING_PLUGIN_METHOD_NAME , sb.toString());

			}
			// Stored with a null implementation under the plugin ID, with the configured name as
			// the entry name.
			MessageHandlerImpl impl = new MessageHandlerImpl(null,
					messageHandler.getName(), messageHandler.isMandatory(), messageHandler
							.getPriority(), messageHandler
							.getCustomProperties(),
					messageHandler.isEnabled());
			_messageHandlers.put(pluginID, impl);
			addToMustList( pluginID );
			if (_logger.isLoggable( Level.FINEST )) {
				_logger
						.logp(Level.FINEST, className, ADDING_NON_EXISTING_PLUGIN_METHOD_NAME,
								"All the plugins that should be in the system are now up, because a plugin" + pluginID +
								"was added, and its application not yet started"  );
			}
			// An ADDED registry delta for this ID then attaches the implementation and initializes
			// it through manageEXTPoints, and its pluginStarted call clears the must set entry.
			_manager.setAreAllPluginsUp(false);
			
		}
		
		
		
		
	}

	/**
	 * Keeps the implementation already attached and takes all other settings from the new
	 * configuration value. With an implementation, an enabled plugin is initialized but not added
	 * to the must set, so its pluginStarted call does not change the flag.
	 */
	private void addingExistingPlugin( MessageHandler  messageHandler ,
			MessageHandlerImpl msgHandlerImpl) {
		if (_logger.isLoggable( Level.FINER ))
		{
			_logger.entering( className , "addingExistingPlugin", messageHandler );
		}
		String pluginID = messageHandler.getPluginID();
		PluginRegistration plugin = msgHandlerImpl.getImpl();
			MessageHandlerImpl updatedImpl = new MessageHandlerImpl(plugin,
					messageHandler.getName(), messageHandler.isMandatory(), messageHandler
							.getPriority(), messageHandler
							.getCustomProperties(),
					messageHandler.isEnabled());
			_messageHandlers.put(pluginID, updatedImpl);
			if (updatedImpl.isEnabled()) {

				if (plugin != null) {
					
						invokePlugin( pluginID );
				} else {
					if (_logger.isLoggable( Level.FINEST )) {
						_logger
								.logp(Level.FINEST, className, "addingExistingPlugin",
										"corrupted data -pluginImpl is NULL, Failing all the requests from now");
					}
					// Without an implementation the plugin is awaited like a new one: the flag is
					// set false and the plugin stays in the must set until an extension supplies
					// an implementation that reports started.
					_manager.setAreAllPluginsUp(false);
					addToMustList( pluginID );
					return;
				}
			}
		
	}

	/**
	 * Modifications for IDs missing from the table are ignored; known ones are dispatched by
	 * whether their entry already has an implementation.
	 */
	private void handleEntryModifiedInConfig(IConfigChangeEvent event) {
		if (_logger.isLoggable( Level.FINER ))
		{
			_logger.entering( className , "handleEntryModifiedInConfig" );
		}

		if (event.getType().equals(MessageHandler.class.getName())) {
			
			MessageHandler messageHandler = (MessageHandler) event.getValue();
			String pluginID = messageHandler.getPluginID();
			MessageHandlerImpl existingPlugin = _messageHandlers.get(pluginID);
			if (existingPlugin == null) {
				if (_logger.isLoggable( Level.FINEST )) {
					_logger
							.logp(Level.FINEST, className, "handleEntryModifiedInConfig",
									"The plugin is not known. Therefore this is not a valid modification");
				}
			} else {
				MessageHandlerImpl updatedImpl = new MessageHandlerImpl(existingPlugin
						.getImpl(), messageHandler.getName(), messageHandler
						.isMandatory(), messageHandler.getPriority(),
						messageHandler.getCustomProperties(), messageHandler.isEnabled());
				if (updatedImpl.getImpl() != null) {
					modifyingExstingPlugin(messageHandler, pluginID, existingPlugin,
							updatedImpl);
				} else {
					modifyingNonExistingPlugin(pluginID, existingPlugin, updatedImpl);
				}
			}
		}
		if ( _logger.isLoggable( Level.FINER ))
		{
			_logger.exiting( className , "handleEntryModifiedInConfig" );
		}
	}

	/**
	 * With no implementation, nothing is terminated or initialized; only the table and the must
	 * set change. Disabling removes the plugin from the must set and sets the flag true if that
	 * emptied it. Enabling only adds it to the must set.
	 */
	private void modifyingNonExistingPlugin(String pluginID,
			MessageHandlerImpl existingPlugin, MessageHandlerImpl updatedImpl) {
		if (_logger.isLoggable( Level.FINER ))
		{
			Object params[] = { pluginID , existingPlugin , updatedImpl };
			_logger.entering( className , "modifyingNonExistingPlugin", params );
		}
		if ((existingPlugin.isEnabled()) && (!updatedImpl.isEnabled())) {
			if (_logger.isLoggable( Level.FINEST )) {
				_logger.logp(Level.FINEST, className, "modifyingNonExistingPlugin",
						"Disabling " + pluginID);
			}
			if (removePluginFromMustList( pluginID ) && !hasMoreMusts()) {
				_manager.setAreAllPluginsUp(true);
			}
			}
			// The new settings are stored in every case, including changes that touch only
			// priority, mandatory flag or custom properties.
			_messageHandlers.put( pluginID , updatedImpl );
		if ((!existingPlugin.isEnabled()) && (updatedImpl.isEnabled())) {
			if (_logger.isLoggable( Level.FINEST )) {
				_logger.logp(Level.FINEST, className, "modifyingNonExistingPlugin",
						"Enabling " + pluginID);
			}
			addToMustList(pluginID);
		}
	}

	/**
	 * Order matters here. modifyEnabledPlugin runs first because it uses the old entry's
	 * implementation and state, and for a disable handleRemove still reads the old table entry.
	 * The table is then updated before changePluginsProperties, whose pluginStarted call reads the
	 * new settings.
	 */
	private void modifyingExstingPlugin(MessageHandler messageHandler,
			String pluginID, MessageHandlerImpl existingPlugin,
			MessageHandlerImpl updatedImpl) {
		if (_logger.isLoggable( Level.FINEST )) {
			_logger.logp(Level.FINEST, className, "modifyingExsistingPlugin",
					"The plugin application is already up");
		}

		modifyEnabledPlugin(pluginID, messageHandler, existingPlugin,
				updatedImpl);
		// plugin needs to be reread in the plugins lists
		_messageHandlers.put( pluginID , updatedImpl );
		// Example: an enabled plugin moving from priority 3 to 1 is removed from its old lists and
		// re-inserted ahead of every entry with priority 1 or higher.
		if ( existingPlugin.isEnabled() && updatedImpl.isEnabled() &&
				( existingPlugin.getPriority() != updatedImpl.getPriority() ||
				existingPlugin.isMandatory() != updatedImpl.isMandatory() ) ) {
			// Both copies get the plugin ID as their name, so list removal and the table lookup in
			// pluginStarted use the table key.
			changePluginsProperties( withPluginID( existingPlugin , pluginID ) ,
					withPluginID( updatedImpl , pluginID ) );
		}
		if ( !existingPlugin.isEnabled() && updatedImpl.isEnabled() ){
			if ( _logger.isLoggable( Level.FINEST )) {
				_logger.logp( Level.FINEST, className, "modifyingExsistingPlugin",
						"Enabling " + pluginID);
			}
			// The plugin is added to the must set before init; if init reports started before
			// returning, adding it afterwards would leave the name stuck in the must set.
			addToMustList(pluginID);
			invokePlugin( pluginID );
			
		}
	}
	
	/**
	 * Acts only when the plugin was enabled before; a plugin that was disabled before passes
	 * through unchanged.
	 */
	private void modifyEnabledPlugin(String pluginID, MessageHandler messageHandler,
			MessageHandlerImpl existingPlugin, MessageHandlerImpl newPlugin) {
		if (_logger.isLoggable( Level.FINER )) {
			Object params[] = { pluginID , messageHandler , existingPlugin , newPlugin };
			_logger.entering( className , MODIFY_ENABLED_PLUGIN_METHOD_NAME, params );
		}
		// if plugin existed before and now It is disabled - remove application
		if (existingPlugin.isEnabled() && (!newPlugin.isEnabled())) {
			if (_logger.isLoggable( Level.FINEST )) {
				_logger.logp(Level.FINEST, className, MODIFY_ENABLED_PLUGIN_METHOD_NAME,
						"Disabling " + pluginID);
			}	
			// plugin is no longer needed for the service to work
			this._mustPlugins.remove(pluginID);
			// Clears the lists while the table still holds the old entry and its implementation,
			// then stops the implementation.
			handleRemove(pluginID);
			existingPlugin.getImpl().terminate();
		}

		// plugin stays enabled, pass the new custom properties
		if (existingPlugin.isEnabled() && (newPlugin.isEnabled())) {
			if (_logger.isLoggable( Level.FINEST )) {
				_logger.logp(Level.FINEST, className, MODIFY_ENABLED_PLUGIN_METHOD_NAME,
						"Enabling " + pluginID);
			}
			// The new custom properties are pushed to the running implementation even when they
			// equal the old ones.
			Properties props = createPropFromCollection(messageHandler
					.getCustomProperties());
			existingPlugin.getImpl().customPropertiesChanged(props);
		}
	}

	private void handleEntryRemovedInConfig(IConfigChangeEvent event) {
		if (_logger.isLoggable( Level.FINER )) {
			_logger.entering( className , "handleEntryRemovedInConfig" );
		}
		// handler starts null; removingPluginFromAdminInRunTime looks it up from the event's
		// plugin ID.
		MessageHandlerImpl handler = null;
		if (event.getType().equals(MessageHandler.class.getName())) {
			removingPluginFromAdminInRunTime(event, handler);
		}
	}

	/**
	 * this method handles the runtime removal of plugins.
	 * 
	 * @param event
	 *            the change event containing the relevant data
	 * @param handler
	 *            implementation to terminate, if this occurs to a live plugin.
	 */
	private void removingPluginFromAdminInRunTime(
			IConfigChangeEvent event, MessageHandlerImpl handler) {
		// The enabled check reads the removed configuration value, not the table entry. A disabled
		// or not yet implemented plugin is only dropped from the table and the must set, without
		// list cleanup or terminate.
		MessageHandler toRemove = (MessageHandler) event.getValue();
		String id = toRemove.getPluginID();
		if (id != null) {
			handler = _messageHandlers.get(id);
		}
		if (handler != null) {
			// only if enabled and previously invoked
			if ((toRemove.isEnabled()) && (handler.getImpl() != null)) {
				if (_logger.isLoggable( Level.FINEST )) {
					_logger.logp(Level.FINEST, className,
							"removingPluginFromAdminInRunTime", id + " is to be removed");
				}
				handleRemove(id);
				handler.getImpl().terminate();
			}
			// in any case, remove the plugin application.
			_messageHandlers.remove(id);
			// Removing a plugin that was still awaited can empty the must set, which sets the flag
			// true.
			if (removePluginFromMustList(id) && !hasMoreMusts()) {
				_manager.setAreAllPluginsUp(true);
			}
		}
	}

	/**
	 * get the Properties from the collection of CustomProperty that comes from
	 * the configuration.
	 * 
	 * @param customPropeties
	 *            the extracted custom properties
	 * @return a java Properties with all the properties in the custom properties
	 *         list.
	 */
	static Properties createPropFromCollection(Collection customPropeties){
			// A null collection gives empty Properties. A duplicate name keeps the later value.
			// Properties is a Hashtable, so a property with a null name or value makes put throw
			// NullPointerException.
			Properties props = new Properties();

			if (customPropeties != null) {
				Iterator iter = customPropeties.iterator();
				while (iter.hasNext()) {
					CustomProperty prop = (CustomProperty) iter.next();
					props.put(prop.getName(), prop.getValue());
				}
			}

			return props;
		}


}
