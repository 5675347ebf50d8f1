package com.ibm.rtc.util;

import com.ibm.ws.ffdc.FFDCFilter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public class RtcLoggingUtil {

	/**
	 * Takes the locale specific string and formats it for the parameters.
	 * If the string is not found the string representing the key and locale
	 * is returned instead.
	 * @param stringBundle
	 * @param key
	 * @return the locale specific string
	 */
	public static String getMessage(String stringBundle, String key) {
		return getMessage(stringBundle, Locale.getDefault(), key, new Object[0]);
	}

	/**
	 * Takes the locale specific string and formats it for the parameters.
	 * If the string is not found the string representing the key and locale
	 * is returned instead.
	 * @param stringBundle
	 * @param key
	 * @param params
	 * @return the locale specific string
	 */
	public static String getMessage(String stringBundle, String key, Object[] params) {
		return getMessage(stringBundle, Locale.getDefault(), key, params);
	}

	/**
	 * Takes the locale specific string and formats it for the parameters.
	 * If the string is not found the string representing the key and locale
	 * is returned instead.
	 * @param stringBundle
	 * @param key
	 * @return the locale specific string
	 */
	public static String getMessage(String stringBundle, Locale locale, String key) {
		return getMessage(stringBundle, locale, key, new Object[0]);
	}
	
	/**
	 * Takes the locale specific string and formats it for the parameters.
	 * If the string is not found the string representing the key and locale
	 * is returned instead.
	 * @param stringBundle
	 * @param key
	 * @param params
	 * @return the locale specific string
	 */
	public static String getMessage(String stringBundle, Locale locale, String key, Object[] params) {
		String string = null;

		try {
			ResourceBundle bundle = ResourceBundle.getBundle(stringBundle, locale);

			string = MessageFormat.format(bundle.getString(key), params);
		} catch (Throwable th) {
			ArrayList<Object> values = new ArrayList<Object>();
			// string is still null when the lookup or format failed, so this records "Message:
			// null".
			values.add("Message: " + string);
			values.add("key: " + key);
			values.add("Locale: " + locale.toString());
			values.add("parameters:");
			values.addAll(Arrays.asList(params));
			FFDCFilter.processException(th, "RtcLoggingUtil: getMessage",
					"unable to find the requested resource",
					values.toArray());

			string = "??? " + key + ":" + locale.toString() + " ???";
		}

		return string;
	}

}
