/*
 * Looks up error texts by key in the errors resource bundle, loaded once at class initialization.
 * A missing key returns the key wrapped in exclamation marks.
 */
package com.ibm.rtc.sample.telepony.callaction.strings;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Errors {
	
	private static final String BUNDLE_NAME = "com.ibm.rtc.sample.telepony.callaction.strings.errors"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Errors() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
