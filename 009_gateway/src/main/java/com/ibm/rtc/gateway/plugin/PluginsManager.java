package com.ibm.rtc.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.event.EventStatus;
import com.ibm.collaboration.realtime.gateway.event.ImEvent;
import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEvent;
import com.ibm.collaboration.realtime.gateway.event.SessionEventStatus;
import com.ibm.collaboration.realtime.gateway.plugin.PluginImHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginPresenceHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginRegistration;
import com.ibm.collaboration.realtime.gateway.plugin.PluginSessionHandler;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that sends each gateway event first to the optional plugins of the matching type and
 * then to the mandatory ones, and only after setAreAllPluginsUp(true).
 */
public class PluginsManager {
	/* The class name */
	private static String s_className = PluginsManager.class.getName();
	
	/* The Plugins Manager Logger */
	private static Logger s_logger = Logger.getLogger(s_className,LoggerMultiLangUtil.getRsrcBundleName(PluginsManager.class));
	/* The in-memory PluginsManager instance to govern all plugins on the Gateway */
	private static PluginsManager _instance = new PluginsManager();
	/* Number of plugin list types */
	public final static int NUM_OF_TYPES = 4;//PLUGIN_IM, PLUGIN_PRESENCE, PLUGIN_SESSION, PLUGIN_CORE_SERVICE
	/**
	 * These values index the list array in PluginsListsContainer; changing them changes which list
	 * each event reaches.
	 */
	public final static int PLUGIN_IM = 0;
	public final static int PLUGIN_PRESENCE = 1;
	public final static int PLUGIN_SESSION = 2;
	public final static int PLUGIN_CORE_SERVICE = 3;
	/**
	 * Each mandatory index is the optional one shifted by NUM_OF_TYPES, giving indexes 4 to 7.
	 */
	public final static int MANDATORY_PLUGIN_IM = NUM_OF_TYPES + 0;
	public final static int MANDATORY_PLUGIN_PRESENCE = NUM_OF_TYPES + 1;
	public final static int MANDATORY_PLUGIN_SESSION = NUM_OF_TYPES + 2;
	public final static int MANDATORY_CORE_SERVICE = NUM_OF_TYPES + 3;
	
	/* a flag that get set when all plugins get loaded */
	private boolean _areAllPluginsUp;
	/*in memory instance of Plugin containers */
	private PluginsListsContainer _listContainer = PluginsListsContainer.getInstance();
		
	/**
	 * Inhibits creation of this class except through the getInstance()
	 * method.
	 */
	protected PluginsManager()
	{
		_areAllPluginsUp = false;
	}
	
	/*
	 * Set the flag if all plugins loaded
	 */
	public void setAreAllPluginsUp(boolean flag){
		// Until this is set to true every dispatch method only logs a warning and calls no plugin.
		_areAllPluginsUp = flag;
	}
	
	public boolean areAllPluginsUp(){
		return _areAllPluginsUp;
	}
	
	public static PluginsManager getInstance()
	{		
		return _instance;
	}
	
	/** \brief Subscribe to receive presence change notifications
	 *	\param[in] subscription provides the basic information necessary to identify the source of the interested events.
	 */
	public void subscribe(PresenceEvent subscription){
	
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"subscribe",subscription);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins and the mandatory ones */
				ArrayList plugins = _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					// The optional plugins stop being called as soon as one sets a non-zero status
					// on the subscription; the mandatory loop below has no such test and always
					// runs.
					for (int i=0; i < plugins.size() && subscription.getStatus() == 0; i++){
						MessageHandlerImpl curMessageHandler = (MessageHandlerImpl)plugins.get(i);
						// The cast assumes every entry in a presence list wraps a
						// PluginPresenceHandler; any other type throws ClassCastException, which
						// the catch below logs, and the remaining plugins, mandatory ones too, are
						// then skipped.
						PluginPresenceHandler presencePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presencePlugin.subscribe(subscription);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				//verify that there are plugins that should be called back
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presencePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						// Mandatory plugins get the event even when an optional plugin has already
						// set a non-zero status.
						presencePlugin.subscribe(subscription);
					}	
				}					
			}
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "subscribe", "warn.PluginsManager.w1");
			}
		}catch (Exception e) {
			// Every exception, from any plugin, ends dispatch at that point and is only logged, so
			// callers never see it.
			s_logger.logp(Level.SEVERE,s_className, "subscribe", "",e);
		}		
	}
	
	/** \brief Unsubscribe to receive presence change notifications
	 *	\param[in] unsubscription provides the basic information necessary to identify the source of the interested events.
	 */	
	public void unsubscribe(PresenceEvent unsubscription) {
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"unsubscribe",unsubscription);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins and the mandatory ones */
				ArrayList plugins =  _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// Same early stop as in subscribe: a non-zero status ends the optional loop,
					// but mandatory plugins are still called.
					while (iter.hasNext()  && unsubscription.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presencePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presencePlugin.unsubscribe(unsubscription);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				//verify that there are plugins that should be called back
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presencePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presencePlugin.unsubscribe(unsubscription);
					}	
				}					
			}
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "unsubscribe", "warn.PluginsManager.w1");
			}
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "unsubscribe", "",e);
		}
		
	}
		
	/** \brief Notify a presence change event
	 *	\param[in] presence the presence event passed to the plugins.
	 */
	public void notify(PresenceEvent presence){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"notify",presence);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins and the mandatory ones */
				ArrayList plugins =  _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// A non-zero status from an optional plugin stops the rest of the optional
					// plugins only.
					while (iter.hasNext() && presence.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presencePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presencePlugin.notify(presence);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				//verify that there are plugins that should be called back
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presencePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presencePlugin.notify(presence);
					}	
				}					
			}
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "notify", "warn.PluginsManager.w1");
			}
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "notify", "",e);
		}		
	}
		
	/** \brief Send an instant message to the target entity
	 *	\param[in] imEvent the instant message event passed to the plugins
	 */	
	public void instantMessage(ImEvent imEvent){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className, "instantMessage", imEvent);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all IM plugins */
				ArrayList plugins =  _listContainer.getList(PLUGIN_IM);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// The status is read through getEventStatus, so a null event status throws
					// NullPointerException, which is caught and logged before any plugin is
					// called.
					while (iter.hasNext() && imEvent.getEventStatus().getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginImHandler imPlugin =  (PluginImHandler)(curMessageHandler.getImpl());
						imPlugin.instantMessage(imEvent);
					}
				}
							
				/* Get all the mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_IM);		
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginImHandler imPlugin = (PluginImHandler)(curMessageHandler.getImpl());
						// Mandatory IM plugins receive every message, whatever status the optional
						// plugins set.
						imPlugin.instantMessage(imEvent);
					}
				}
										
			}
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "instantMessage", "warn.PluginsManager.w1");
			}
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "instantMessage", "",e);
		}		
	}
	/** \brief Start a session
	 *	\param[in] sessionEvent the session event passed to the plugins.
	 */
	public void startSession(SessionEvent sessionEvent){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"startSession",sessionEvent);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all session plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_SESSION);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// A non-zero status set by an optional session plugin stops the other optional
					// ones; mandatory session plugins still run.
					while (iter.hasNext() && sessionEvent.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin =  (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.startSession(sessionEvent);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_SESSION);
				//verify that there are plugins that should be called back
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin= (PluginSessionHandler)curMessageHandler.getImpl();
						sessionPlugin.startSession(sessionEvent);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "startSession", "warn.PluginsManager.w1");
			}
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "startSession", "",e);
		}			
	}
		
	/** \brief End a session
	 *	\param[in] sessionEvent the session event passed to the plugins.
	 */	
	public void endSession(SessionEvent sessionEvent){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"endSession",sessionEvent);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all session plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_SESSION);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// Same rule as startSession: the status test bounds only the optional list.
					while (iter.hasNext() && sessionEvent.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin = (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.endSession(sessionEvent);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_SESSION);
				//verify that there are plugins that should be called back
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin = (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.endSession(sessionEvent);						
					}	
				}					
			}
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "endSession", "warn.PluginsManager.w1");
			}
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "endSession", "",e);
		}		
	}
	/** \brief Provide an event status after a onSubscribe call.
	 *	\param[in] status the event status passed to the plugins
	 */
	public void onSubscribe(EventStatus status){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onSubscribe",status);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// The status object passed in is shared by every plugin, so a non-zero value
					// set by one optional plugin ends the optional loop.
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onSubscribe(status);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onSubscribe(status);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "onSubscribe", "warn.PluginsManager.w1");
			}			
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onSubscribe", "",e);
		}				
	}
	/** \brief Provide an event status after a onUnsubscribe call.
	 *	\param[in] status the event status passed to the plugins
	 */	
	public void onUnsubscribe(EventStatus status){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onUnsubscribe",status);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onUnsubscribe(status);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onUnsubscribe(status);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "onUnsubscribe", "warn.PluginsManager.w1");
			}			
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onUnsubscribe", "",e);
		}				
	}
	/** \brief Provide an event status after a onNotify call.
	 *	\param[in] status the event status passed to the plugins
	 */	
	public void onNotify(EventStatus status){
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onNotify",status);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onNotify(status);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler sessionPlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						sessionPlugin.onNotify(status);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "onNotify", "warn.PluginsManager.w1");
			}			
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onNotify", "",e);
		}				
	}
	/** \brief Provide an event status after a onInstantMessage call.
	 *	\param[in] status the session event status passed to the plugins
	 */
	public void onInstantMessage(SessionEventStatus status){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onInstantMessage",status);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all IM plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_IM);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// Optional IM plugins stop at the first non-zero status; mandatory ones always
					// get the status.
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginImHandler imPlugin = (PluginImHandler)(curMessageHandler.getImpl());
						imPlugin.onInstantMessage(status);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_IM);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginImHandler imPlugin = (PluginImHandler)(curMessageHandler.getImpl());
						imPlugin.onInstantMessage(status);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "onInstantMessage", "warn.PluginsManager.w1");
			}			
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onInstantMessage", "",e);
		}		
	}
	
	/** \brief Provide an event status after a onStartSession call.
	 *	\param[in] status the session event status passed to the plugins
	 */
	public void onStartSession(SessionEventStatus status){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onStartSession",status);
		
		try{
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all session plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_SESSION);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// Optional session plugins stop at the first non-zero status; mandatory ones
					// still run.
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin = (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.onStartSession(status);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_SESSION);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin = (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.onStartSession(status);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "onStartSession", "warn.PluginsManager.w1");
			}			
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onStartSession", "",e);
		}				
	}
	
	/** \brief Provide an event status after a onEndSession call.
	 *	\param[in] status the session event status passed to the plugins
	 */	
	public void onEndSession(SessionEventStatus status){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onEndSession",status);
		
		try{	
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all session plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_SESSION);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// Same early stop for the optional session plugins; the mandatory loop ignores
					// the status.
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin = (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.onEndSession(status);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_SESSION);				
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginSessionHandler sessionPlugin = (PluginSessionHandler)(curMessageHandler.getImpl());
						sessionPlugin.onEndSession(status);
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING,s_className, "onEndSession", "warn.PluginsManager.w1");
			}												
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onEndSession", "",e);
		}				
	}
	
	/* Enables correct shut down of the bundle */
	public void terminate(){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"terminate");
		/* Verify if the system is up */
		if (areAllPluginsUp()){
			// Goes over every loaded plugin, not the typed lists, so each is terminated once even
			// when it sits in more than one list.
			Iterator<MessageHandlerImpl> iter = _listContainer.getCurPlugins().iterator();
			while (iter.hasNext()) {
				MessageHandlerImpl curMessageHandler = iter.next();
				/* for each plugin call to the plugin */
				PluginRegistration regPlugin = curMessageHandler.getImpl();
				// There is no try here, so an exception from one plugin reaches the caller and the
				// remaining plugins are not terminated.
				regPlugin.terminate();
			}		
		}
		/* someone is trying to call a plugin, while the plugin is not up */
		else{
			s_logger.logp(Level.WARNING,s_className, "terminate", "warn.PluginsManager.w1");
		}		
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.exiting(s_className,	"terminate");
	}
	
	
	/** \brief Request Fetch presence
	 *	\param[in] presence the presence event passed to the plugins.
	 */
	public void fetch(PresenceEvent presence){
		
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"fetch",presence);
		try{
			boolean bFetch = false;
			// bFetch is true when the event has no session id, null or empty; the equals call is
			// written on the literal so a null id gives false instead of throwing.
			if ( ("").equals(presence.getSessionID())  || ( presence.getSessionID() == null ))
				bFetch = true;
		
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				/* Get all presence plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// The status is read through getEventStatus here, unlike the other presence
					// methods that call getStatus on the event itself.
					while (iter.hasNext() && presence.getEventStatus().getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						// Each plugin gets the same bFetch flag, worked out once before the loops.
						presncePlugin.fetch(presence, bFetch);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler sessionPlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						sessionPlugin.fetch(presence, bFetch);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING, s_className, "fetch", "warn.PluginsManager.w1");
			}				
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE, s_className, "fetch", "",e);
		}
		
	}

	/** \brief Request Fetch presence
	 *	\details Provide an event status after a onFetch call.
	 *	\param[in] status the event status passed to the plugins
	 */
	public void onFetch(EventStatus status){
		if(s_logger.isLoggable(Level.FINER))
			s_logger.entering(s_className,	"onFetch",status);
		try{
			boolean bFetch = false;
			// Same rule as fetch: a null or empty session id sets bFetch to true.
			if ( ("").equals(status.getSessionID())  || ( status.getSessionID() == null ))
				bFetch = true;
		
			/* Verify if the system is up */
			if (areAllPluginsUp()){
				// This call does not check isLoggable, unlike the entry call above, so it can log
				// a second entry line for the same call.
				s_logger.entering(s_className,	"onFetch");
				/* Get all presence plugins */
				ArrayList plugins = _listContainer.getList(PLUGIN_PRESENCE);
				/* verify that there are plugins that should be called back */
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					// Optional presence plugins stop at the first non-zero status; mandatory ones
					// all get onFetch.
					while (iter.hasNext() && status.getStatus() == 0) {
						/* for each plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onFetch(status, bFetch);
					}
				}
				
				/* Get all mandatory plugins */
				plugins = _listContainer.getList(MANDATORY_PLUGIN_PRESENCE);
				if (plugins != null){
					Iterator<MessageHandlerImpl> iter = plugins.iterator();
					while (iter.hasNext()) {
						/* for each mandatory plugin call to the plugin */
						MessageHandlerImpl curMessageHandler = iter.next();
						PluginPresenceHandler presncePlugin = (PluginPresenceHandler)(curMessageHandler.getImpl());
						presncePlugin.onFetch(status, bFetch);						
					}	
				}					
			}	
			/* someone is trying to call a plugin, while the plugin is not up */
			else{
				s_logger.logp(Level.WARNING, s_className, "onFetch", "warn.PluginsManager.w1");
			}				
		}catch (Exception e) {
			s_logger.logp(Level.SEVERE,s_className, "onFetch", "",e);
		}
	}

}
