/*
 * Stand-in for the client platform's environment variable lookup.
 */
package com.ibm.collaboration.realtime.util;

public class EnvVariableResolver {

	public static String getSystemEnvVariable(String name) {
		return System.getenv(name);
	}
}
