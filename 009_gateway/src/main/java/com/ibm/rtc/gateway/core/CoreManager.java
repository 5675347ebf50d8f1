package com.ibm.rtc.gateway.core;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.plugin.PluginConfigurationManager;
import com.ibm.rtc.gateway.stats.CoreStatsCollector;
import com.ibm.rtc.gateway.stats.StatsCollector;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the core, it is the entry point to connectors events.
 * It delegates to the core implementation and exposes the statistics api.
 */
public class CoreManager implements Core {

	// name of the module which can call terminate
	private static final String CORE_TERMINATING_CLS_NAME = "com.ibm.rtc.gateway.core.ejb.CoreStartupBean";
	// instance of this class
	private static CoreManager s_instance = null;
	// instance published to readers outside the lock once its connectors are started
	private static volatile CoreManager s_started = null;

	// instance of the implementation
	private Core _coreImpl;
	// collect statistics api
	private CoreStatsCollector _stats = StatsCollector.getInstance();
	// lock guarding creation of the instance
	private static Object _semaphore = new Object();


    /**
     * The logger uses a resource bundle, so log messages are given as keys such as
     * info.CoreManager.i1.
     */
    private static Logger s_logger = Logger.getLogger( CoreManager.class.getName(), LoggerMultiLangUtil.getRsrcBundleName(CoreManager.class) );

	/**
	 * Instantiate the Core if it has not been instantiated yet.
	 *
	 * @return the core instance
	 */
	public static CoreManager getInstance(){
		// Double-checked creation: connectors start exactly once, inside the lock, right after the
		// instance is built.
		CoreManager started = s_started;
		if (started == null) {
			synchronized (_semaphore) {
				// check again under synchronization in order to make sure the
				// object was not initiated in the meanwhile.
				if (s_instance == null){
					// instantiate object
					s_instance = new CoreManager();
					// call to connectors start.
					((CoreImpl) s_instance._coreImpl).startConnectors();
					s_started = s_instance;
				}
				started = s_instance;
			}
		}
		return started;
	}

	/**
	 * Private so that getInstance is the only way to build the core, and connectors are started
	 * with it.
	 */
	private CoreManager(){
		s_logger.logp( Level.INFO, CoreManager.class.getName(), "CoreManager", "info.CoreManager.i1");
		_coreImpl = CoreImpl.getInstance();
	}

	//	 core implementation

	public void registerOnPresence(PresenceService pe, String communityName){
		_coreImpl.registerOnPresence(pe, communityName);
	}

	public void registerOnIm(ImService ie, String communityName){
		_coreImpl.registerOnIm(ie, communityName);
	}


	public void subscribe(SubscriptionEventImpl se){
		_coreImpl.subscribe(se);
	}

	public void fetch(PresenceEventImpl pe){
		_coreImpl.fetch(pe);
	}

	public void cancelSubscribe(PresenceEventImpl pe){
		_coreImpl.cancelSubscribe(pe);
	}

	public void unsubscribe(SubscriptionEventImpl se){
		_coreImpl.unsubscribe(se);
	}

	public void notify(PresenceEventImpl pe){
		_coreImpl.notify(pe);
	}

	public void startSession(SessionEventImpl se){
		_coreImpl.startSession(se);
	}

	public void instantMessage(ImEventImpl im){
		_coreImpl.instantMessage(im);
	}

	public void endSession(SessionEventImpl se){
		_coreImpl.endSession(se);
	}


	public void registerAsPresenceListener(PresenceListener pl, String communityName){
		_coreImpl.registerAsPresenceListener(pl, communityName);
	}

	public void registerAsImListener(ImListener il, String communityName){
		_coreImpl.registerAsImListener(il, communityName);
	}


	public void onSubscribe(SubscriptionEventImpl se){
		_coreImpl.onSubscribe(se);
	}

	public void onFetch(PresenceEventImpl pe){
		_coreImpl.onFetch(pe);
	}

	public void onUnsubscribe(SubscriptionEventImpl se){
		_coreImpl.onUnsubscribe(se);
	}


	public void onNotify(PresenceEventImpl pe){
		_coreImpl.onNotify(pe);
	}

	public void onStartSession(SessionEventImpl se){
		_coreImpl.onStartSession(se);
	}

	public void onInstantMessage(ImEventImpl im){
		_coreImpl.onInstantMessage(im);
	}

	public void onEndSession(SessionEventImpl se){
		_coreImpl.onEndSession(se);
	}


	/**
	 * Only a caller whose runtime class name matches CORE_TERMINATING_CLS_NAME may stop the core;
	 * any other caller is logged and ignored.
	 */
	public void terminate(Object caller)
	{
			if ( s_logger.isLoggable( Level.FINER ) )
				s_logger.entering( CoreManager.class.getName(),"terminate");
			//verify that the terminate order is coming from the
			//appropriate module.

			String clsname = caller.getClass().getName();
			// The check compares the exact class name, so a subclass of the allowed class is
			// rejected.
			if ( ! clsname.equals( CORE_TERMINATING_CLS_NAME ) ) {
				s_logger.logp( Level.SEVERE, CoreManager.class.getName(), "terminate", "err.CoreManager.e1",
						new String[] {CORE_TERMINATING_CLS_NAME, clsname} );
				return;
			}

			_coreImpl.terminate( caller );
			// Clearing the instance makes the next getInstance build a new core and start
			// connectors again.
			synchronized (_semaphore) {
				s_started = null;
				s_instance = null;
			}

		}


	/**
	 * Provides access to the current configuration.
	 * @return The current ConfigurationManager
	 */
	public ConfigurationManager getConfigurationManager(){
		return _coreImpl.getConfigurationManager();
	}

	/**
	 * Provides access to the list of available communities.
	 * @return The collection of available communities
	 */
	public Collection getAvailableCommunities(){
		return _coreImpl.getAvailableCommunities();
	}

	/**
	 * Provides access to the PluginConfigurationManager
	 * @return The PluginConfigurationManager
	 */
	public PluginConfigurationManager getPluginConfigurationManager(){
		return _coreImpl.getPluginConfigurationManager();
	}

	/**
	 * Provide direct access to the connectors when necessary.
	 */
	public Map getCommunities(){
		return _coreImpl.getCommunities();
	}


	//	stats api

	public Hashtable getUsersSubscriptions() {
		return _stats.getUsersSubscriptions();
	}

	public Hashtable getUsersIMs() {
		return _stats.getUsersIMs();
	}

	public Hashtable getSubscriptionsUsers() {
		return _stats.getSubscriptionsUsers();
	}

	public Hashtable getIMsUsers() {
		return _stats.getIMsUsers();
	}

	public Hashtable getSubscriptionsInfo() {
		return _stats.getSubscriptionsInfo();
	}

	public Hashtable getIMsInfo() {
		return _stats.getIMsInfo();
	}

	public String getUsersList() {
		return _stats.getUsersList();
	}

	public String getIMUsersList() {
		return _stats.getIMUsersList();
	}

	public void resetUsersList() {
		_stats.resetUsersList();
	}

	public void resetIMUsersList() {
		_stats.resetIMUsersList();
	}

	public Hashtable getNotifications() {
		return _stats.getNotifications();
	}

	// receives information about connectors errors:
	public void addErrorMessage(String community, String error, boolean isCommunityConnected){
		_coreImpl.addErrorMessage(community, error, isCommunityConnected);
	}

	public void communityDisconnected(String community){
		_coreImpl.communityDisconnected(community);
	}

	public void communityConnected(String community){
		_coreImpl.communityConnected(community);
	}


}
