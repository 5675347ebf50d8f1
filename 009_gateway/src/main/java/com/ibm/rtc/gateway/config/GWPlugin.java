/*
 * Holds a plug-in's name, priority and always flag, all set in the constructor and read back
 * through getters.
 */
package com.ibm.rtc.gateway.config;

public class GWPlugin {
	
	String _name;
	int _priority;
	boolean _always;
	
	public GWPlugin(String name, int priority, boolean always){
		_name = name;
		_priority = priority;
		_always = always;		
	}
	
    public String getName(){
    	return _name;
    }
    
	public int getPriority(){
		return _priority;
	}
	
	public boolean getAlways(){
		return _always;
	}
}
