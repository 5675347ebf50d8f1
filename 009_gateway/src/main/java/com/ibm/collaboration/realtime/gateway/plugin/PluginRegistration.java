package com.ibm.collaboration.realtime.gateway.plugin;

import java.util.Properties;

/**
 * A message handler plug-in. It reports that it is ready through
 * {@link PluginStartupCallBack#pluginStarted(String)}.
 */
public interface PluginRegistration {

	/**
	 * The plug-in must call pluginStarted on callBack once it is ready.
	 */
	void init(Properties customProperties, PluginStartupCallBack callBack);

	/**
	 * Called with new properties while the plug-in runs.
	 */
	void customPropertiesChanged(Properties customProperties);

	void terminate();
}
