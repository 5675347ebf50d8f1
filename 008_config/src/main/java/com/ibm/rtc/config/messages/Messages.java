/*
 * Formats localized message text by key with MessageFormat. The bundle is named after this class
 * and is loaded once for the default locale.
 */
package com.ibm.rtc.config.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class Messages {

	private final static String BUNDLE = Messages.class.getName();
	
	private final static Locale LOCALE = Locale.getDefault();
	private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE, LOCALE);

	public static String getMessage(String key) {
		return getMessage(key, new Object[]{});
	}
	
	public static String getMessage(String key, Object[] arguments)
    {
		
		String message = null;
		
		try {
		    message = MessageFormat.format(RESOURCE_BUNDLE.getString(key), arguments);
		} catch(Throwable e) {
		    // Any failure, including a missing key, yields the key between question marks instead
		    // of an error.
		    message = MessageFormat.format("???" + key + "???", arguments);
		}
		
		return message;
    }
}
