/*
 * Stand-in for the client platform's environment variable lookup.
 */
package com.ibm.collaboration.realtime.util;

public class EnvVariableResolver {

	/** The variable's value; the name may be written as ${NAME}. */
	public static String getSystemEnvVariable(String name) {
		if (name != null && name.startsWith("${") && name.endsWith("}")) {
			name = name.substring(2, name.length() - 1);
		}
		return System.getenv(name);
	}
}
