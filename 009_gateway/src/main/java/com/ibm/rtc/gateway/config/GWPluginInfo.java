/*
 * Exposes a plug-in name, priority and always flag, starting from an empty name, priority zero and
 * false.
 */
package com.ibm.rtc.gateway.config;

public class GWPluginInfo {

	String _name = "";
	int _priority = 0;
	boolean _isAlways = false;
	
	public GWPluginInfo(){
		
	}
	
	public String getName(){
		return _name;
	}
	
	public int getPririty(){
		return _priority;
	}
	
	boolean isAlways(){
		return _isAlways;
	}
}
