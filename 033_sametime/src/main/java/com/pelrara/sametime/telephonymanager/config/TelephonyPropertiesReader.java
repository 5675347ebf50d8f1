/*
 * Loads the telephony properties into a new Properties object on each load call and keeps the
 * result for getProperties. The source is the file named by the telephony.properties system
 * property, or the class path resource of that name when the property is unset. Both methods are
 * synchronized on the one shared instance.
 */
package com.pelrara.sametime.telephonymanager.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the telephony properties: the file named by the system property telephony.properties, else the resource
 * telephony.properties on the class path.
 */
public class TelephonyPropertiesReader {
    public static final String FILE_PROPERTY = "telephony.properties";
    private static String s_className = TelephonyPropertiesReader.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    private static TelephonyPropertiesReader s_instance = new TelephonyPropertiesReader();
    private Properties _properties = new Properties();
    private boolean _found;

    public static TelephonyPropertiesReader getInstance() {
        return s_instance;
    }

    private TelephonyPropertiesReader() {
    }

    /** Reads the properties again; returns false when there is no properties file. */
    synchronized boolean load() {
        // A new object is filled and swapped in at the end, so keys removed from the file
        // disappear on reload.
        Properties props = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        InputStream in = null;
        try {
            // The system property wins; the class path is tried only when the property is unset.
            if (file != null) {
                in = new FileInputStream(file);
            } else {
                in = TelephonyPropertiesReader.class.getClassLoader().getResourceAsStream(FILE_PROPERTY);
            }
            // A missing class path resource gives a null stream and leaves the set empty.
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            if (s_logger.isLoggable(Level.SEVERE)) {
                s_logger.logp(Level.SEVERE, s_className, "load", "Cannot read telephony properties " + file + ": " + e);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // nothing more to read
            }
        }
        // If reading fails after the stream opened, the partly filled set is still installed and
        // the result is true. If the file could not be opened, the stream stays null and the
        // result is false.
        _properties = props;
        _found = in != null;
        return _found;
    }

    public synchronized Properties getProperties() {
        return _properties;
    }
}
