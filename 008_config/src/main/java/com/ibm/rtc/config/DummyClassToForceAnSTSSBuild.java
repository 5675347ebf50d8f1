/*
 * Class with an empty constructor and a method that prints a greeting.
 */
package com.ibm.rtc.config;

public class DummyClassToForceAnSTSSBuild {

	public DummyClassToForceAnSTSSBuild() {
	}

	public void execute(){
		System.out.println("Hello World");
	}
	
	
}
