package com.ibm.collaboration.realtime.gateway.plugin;

/**
 * Called by a plug-in once it is up.
 */
public interface PluginStartupCallBack {

	/**
	 * pluginId is the id of the plug-in that has come up.
	 */
	void pluginStarted(String pluginId);
}
