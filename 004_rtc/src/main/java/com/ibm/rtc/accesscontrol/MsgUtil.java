package com.ibm.rtc.accesscontrol;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Utility class for i18n message handling.
 */
public class MsgUtil
{
    /**
     * Retrieves the translated version of a message given a message key and dynamic arguments. If the message has no
     * parameters, these are ignored.
     * 
     * @param messageKey
     *            The key to retrieve from the bundle.
     * @param args
     *            An <code>Object</code> array of parameters to fill in <code>{}</code> placeholders in the message.
     * @return The translated message.
     */
    public static String get(String messageKey, Object... args)
    {
        // Loads this package's Messages bundle for the default locale on each call; a missing key
        // throws MissingResourceException. MessageFormat fills {0}-style placeholders, so a
        // literal single quote must be doubled.
        String message = ResourceBundle.getBundle(MsgUtil.class.getPackage().getName() + ".Messages")
                .getString(messageKey);

        return MessageFormat.format(message, args);
    }
}
