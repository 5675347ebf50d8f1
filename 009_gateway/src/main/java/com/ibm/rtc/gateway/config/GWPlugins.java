/*
 * Collects GWPlugin entries in a table keyed by plug-in name; adding the same name again replaces
 * the earlier entry.
 */
package com.ibm.rtc.gateway.config;

import java.util.Hashtable;

public class GWPlugins {

	Hashtable _plugins = new Hashtable();
	
	public GWPlugins(){
		
	}
	
	public void addPlugin(String name, int priority, boolean always){
		_plugins.put(name, new GWPlugin(name,priority, always));
	}
}
