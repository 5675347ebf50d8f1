package com.ibm.rtc.gateway.plugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton holding the loaded plugins and one list per handler type, each list indexed by the
 * PluginsManager type constants.
 */
public class PluginsListsContainer {
	private static final String s_className = PluginsListsContainer.class.getName();
	private static Logger _logger = Logger.getLogger(s_className);
	/* list of plugins loaded in the system */
	protected ArrayList<MessageHandlerImpl> _currentPlugins = new ArrayList<MessageHandlerImpl>();
	/* Instant message plugin list */
	protected ArrayList<MessageHandlerImpl> _IMList = new ArrayList<MessageHandlerImpl>();
	/* presence plugin list */
	protected ArrayList<MessageHandlerImpl> _PresenceList = new ArrayList<MessageHandlerImpl>();
	/* session plugin list */
	protected ArrayList<MessageHandlerImpl> _SessionList = new ArrayList<MessageHandlerImpl>();
	/* Core service list */
	protected ArrayList<MessageHandlerImpl> _CoreServicesList = new ArrayList<MessageHandlerImpl>();
	/* mandatory Instant message plugin list */
	protected ArrayList<MessageHandlerImpl> _mandatoryIMList = new ArrayList<MessageHandlerImpl>();
	/* mandatory presence plugin list */
	protected ArrayList<MessageHandlerImpl> _mandatoryPresenceList = new ArrayList<MessageHandlerImpl>();
	/* mandatory session plugin list */
	protected ArrayList<MessageHandlerImpl> _mandatorySessionList = new ArrayList<MessageHandlerImpl>();
	/* mandatory Core service list */
	protected ArrayList<MessageHandlerImpl> _mandatoryCoreServicesList = new ArrayList<MessageHandlerImpl>();
	/* List's container */
	private ArrayList<MessageHandlerImpl>[] _arrListArr = new ArrayList[25];
	/*in memory instance of Plugin containers */
	private static PluginsListsContainer _listsContainer = new PluginsListsContainer();
	/* 
	 * Constructor
	 */
	private PluginsListsContainer() {
		// Slots 0 to 3 hold the optional lists and slots 4 to 7 the mandatory ones, because each
		// mandatory constant is NUM_OF_TYPES plus the matching optional one (IM 0 and 4, core
		// service 3 and 7); the other slots of the 25 stay null.
		_arrListArr[PluginsManager.PLUGIN_IM] = _IMList;
		_arrListArr[PluginsManager.PLUGIN_PRESENCE] = _PresenceList;
		_arrListArr[PluginsManager.PLUGIN_SESSION] = _SessionList;
		_arrListArr[PluginsManager.PLUGIN_CORE_SERVICE] = _CoreServicesList;
		
		_arrListArr[PluginsManager.MANDATORY_PLUGIN_IM] = _mandatoryIMList;
		_arrListArr[PluginsManager.MANDATORY_PLUGIN_PRESENCE] = _mandatoryPresenceList;
		_arrListArr[PluginsManager.MANDATORY_PLUGIN_SESSION] = _mandatorySessionList;
		_arrListArr[PluginsManager.MANDATORY_CORE_SERVICE] = _mandatoryCoreServicesList;			
	}
	
	/*
	 * Get instance of Plugin list's container, there must be only one instance of this class.
	 */
	public static PluginsListsContainer getInstance(){
		// The instance is created when the class loads, so every caller shares the same lists;
		// none of them is synchronized.
		return _listsContainer;
	}
	
	/*
	 * Add plugin to list of plugins that were loaded in the system
	 */
	public void addPluginToCurrentList(MessageHandlerImpl plugin){
	
		boolean bFound = false;
		
		/* Loop on existing plugins */
		Iterator<MessageHandlerImpl> iter = _currentPlugins.iterator();
		while (iter.hasNext()){
			MessageHandlerImpl toCompare = iter.next();
			// The duplicate test ignores case, so "Foo" is not added when "foo" is already there;
			// a null name here throws NullPointerException.
			if (toCompare.getName().equalsIgnoreCase(plugin.getName()))
				bFound = true;
		}		
		// A duplicate is dropped silently and the first plugin with that name is kept.
		if (bFound == false){
			_currentPlugins.add(plugin);
		}
	}
	
	/*
	 * Retrieve all plugins that were loaded in the system
	 */
	public ArrayList getCurPlugins(){
		// Returns the live list, not a copy, so changes by the caller alter the container.
		return _currentPlugins;
	}
	
	/*
	 * Remove all loaded plugins with the given name
	 */
	public void removePluginFromCurrentList(String pluginName){
		if(_logger.isLoggable(Level.FINER)){
			Object[] parms = new Object[1];
			parms[0] = pluginName;
			_logger.entering(s_className, "removePluginFromCurrentList", parms);
		}
		
		Iterator<MessageHandlerImpl> iter = _currentPlugins.iterator();
		while (iter.hasNext()){
			MessageHandlerImpl toCompare = iter.next();
			// Removal matches case exactly, unlike the case-insensitive test used when adding, so
			// "FOO" does not remove a plugin added as "foo"; every match is removed.
			if (toCompare.getName().equals(pluginName)){
				iter.remove();
			}
		}	
		
	}
	
	/*
	 * Retrieve a type of plugins
	 */
	public ArrayList getList(int listType){
		// listType must be one of the PluginsManager constants; values 8 to 24 return null and
		// values outside 0 to 24 throw ArrayIndexOutOfBoundsException.
		return _arrListArr[listType];
	}
	
	/* 
	 *  Add plugin to list by it's type and not by name
	 *  PLUGIN_IM,PLUGIN_PRESENCE,PLUGIN_SESSION,PLUGIN_CORE_SERVICE,
	 *  MANDATORY_PLUGIN_IM,MANDATORY_PLUGIN_PRESENCE,MANDATORY_PLUGIN_SESSION,MANDATORY_CORE_SERVICE
	 */
	public void addImplPluginToList(MessageHandlerImpl plugin, int listType, int place){
		
		// Fails with NullPointerException if listType names a slot that holds no list.
		boolean bFound = false;
		
		/* Loop on existing plugins in the list */
		Iterator<MessageHandlerImpl> iter = _arrListArr[listType].iterator();
		while (iter.hasNext()){
			MessageHandlerImpl toCompare = iter.next();
			// As in addPluginToCurrentList, names are compared ignoring case, so one name appears
			// at most once per list.
			if (toCompare.getName().equalsIgnoreCase(plugin.getName())){
				/* Found plugin in list */
				bFound = true;
			}
		}
		
		if (bFound == false ){			
			if(_logger.isLoggable(Level.FINER)){
				StringBuffer str = new StringBuffer("plugin added to the list: ");
				str.append(" - listType = ").append(listType).append("\t").append(plugin.toString());
				_logger.logp(Level.FINER,s_className, "addImplPluginToList", str.toString());
			}
			/* plugin is added to the list at the given place */
			_arrListArr[listType].add(place, plugin);
		}	
	}
	
	/*
	 * Remove plugin from list by it's name
	 */
	public void removePluginFromList(int listType,String pluginName){
		if(_logger.isLoggable(Level.FINER)){
			Object[] parms = new Object[2];
			parms[0] = new Integer(listType);
			parms[1] = pluginName;
			_logger.entering(s_className, "removePluginFromList", parms);
		}
		
		Iterator<MessageHandlerImpl> iter = _arrListArr[listType].iterator();
		while (iter.hasNext()){
			MessageHandlerImpl toCompare = iter.next();
			// Exact, case-sensitive match, and every matching entry is removed.
			if (toCompare.getName().equals(pluginName)){
				/* plugin was removed from list */
				iter.remove();
			}
		}		
	}
}
