/*
 * Stand-in for the client platform's UI strings (the two that the plug-ins read).
 */
package com.ibm.collaboration.realtime.ui.strings;

public class Messages {

	public static String sametime = "Meetings";
	public static String restart_prompt_content = "The client must restart for the change to take effect. Restart now?";

	private Messages() {
	}
}
