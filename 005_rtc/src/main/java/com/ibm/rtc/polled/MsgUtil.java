package com.ibm.rtc.polled;

import java.util.ResourceBundle;

/**
 * Utility for localized messages.
 *
 */
public class MsgUtil {
    /**
     * Retrieves message from Messages.properties.
     *
     * @param id  Required.  The message ID.
     * @param arg Optional.  An array of any optional arguments variables
     *            which match parameters, where parameters represented by "{n}"
     *            in the message text are replaced with values contained in args[n].
     */
    public static String get(String id, Object ... arg) {
        String text = null;

        Class<?> clazz = MsgUtil.class;
        String name = clazz.getPackage().getName() + ".Messages";
        ResourceBundle bundle = ResourceBundle.getBundle(name);
        // Throws MissingResourceException if the bundle or id is not found.
        text = bundle.getString(id);
        // Text is parsed as a java.text.MessageFormat pattern, so single quotes in messages need
        // doubling.
        return java.text.MessageFormat.format(text, arg);
    }
}
