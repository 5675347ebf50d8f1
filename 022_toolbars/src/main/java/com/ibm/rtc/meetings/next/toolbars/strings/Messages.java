/*
 * Exposes localized tooltip text as static fields, which Eclipse NLS fills from a properties
 * bundle when the class loads.
 */
package com.ibm.rtc.meetings.next.toolbars.strings;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rtc.meetings.next.toolbars.strings.messages"; //$NON-NLS-1$

	/**
	 * NLS sets each public static String field to the bundle entry whose key equals the field's
	 * name.
	 */
	public static String lowerMyHandTooltip;
	public static String raiseMyHandTooltip;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
