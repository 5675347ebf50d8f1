/*
 * Answers extension callbacks from properties loaded once from sample.properties beside this
 * class: flags come from boolean properties, the retain size from an integer property, and the
 * string filters append a configured suffix. Each method other than the constructor reads the
 * shared static Properties and logs entry and exit, and keeps no other state.
 */
package com.ibm.rtc.sample;

import com.ibm.rtc.polled.UpdateEvent;
import com.ibm.rtc.polled.ext.ExtensionAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

public final class Sample extends ExtensionAdapter {
	protected final static Logger logger = Logger.getLogger(Sample.class.getName());
	protected final static Properties props = new Properties();
	
	static {
		// Resolved relative to this class's package; if the resource is absent the properties stay
		// empty and each method uses its hard-coded default.
		InputStream is = Sample.class.getResourceAsStream("sample.properties");
		if (is != null) {
			try {
				props.load(is);
				props.list(System.out);
			} catch (IOException e) {
				// A read failure is only printed, so class initialization continues with whatever
				// was loaded.
				e.printStackTrace();
			}
		}
	}
	
	public Sample() {
	}

	public boolean isMessagingEnabled() {
		// Boolean.valueOf yields true only for "true" in any case, so a value such as "yes" gives
		// false rather than the default.
		boolean enabled = Boolean.valueOf(props.getProperty("isMessagingEnabled", "true"));
		logger.entering(this.getClass().getName(), "isMessagingEnabled");
		logger.exiting(this.getClass().getName(), "isMessagingEnabled", enabled);
		return enabled;
	}
	
	public boolean isPersistenceEnabled() {
		boolean enabled = Boolean.valueOf(props.getProperty("isPersistenceEnabled", "true"));
		logger.entering(this.getClass().getName(), "isPersistenceEnabled");
		logger.exiting(this.getClass().getName(), "isPersistenceEnabled", enabled);
		return enabled;
	}
	
	public boolean filterMessagingEvent(UpdateEvent event) {
		boolean ignore = Boolean.valueOf(props.getProperty("filterMessagingEvent", "false"));
		logger.entering(this.getClass().getName(), "filterMessagingEvent", event);
		logger.exiting(this.getClass().getName(), "filterMessagingEvent", ignore);
		return ignore;
	}
	
	public String filterMapPut(String sessionId, String mapName, String key, Object value) {
		String suffix = props.getProperty("filterMapPut", "");
		logger.entering(this.getClass().getName(), "filterMapPut", "map[" + mapName + "] key[" + key + "] value[" + value + "]");
		// With suffix "-x" and value 42 the result is "42-x"; the empty default returns the
		// value's text unchanged, and a null value throws NullPointerException.
		String filteredValue = value.toString().concat(suffix);
		logger.exiting(this.getClass().getName(), "filterMapPut", filteredValue);
		return filteredValue;
	}
	
	public String filterChannelMessage(String sender, String topicName, String topicText) {
		logger.entering(this.getClass().getName(), "filterChannelMessage", "channel[" + topicName + "] message[" + topicText + "]");
		// Appends the same suffix as the two-argument overload and ignores the sender; a null
		// topicText throws NullPointerException.
		String filteredTopicText = topicText.concat(props.getProperty("filterChannelMessage", ""));
		logger.exiting(this.getClass().getName(), "filterChannelMessage", filteredTopicText);
		return filteredTopicText;
	}
	
	public String filterChannelMessage(String topicName, String topicText) {
		logger.entering(this.getClass().getName(), "filterChannelMessage", "channel[" + topicName + "] message[" + topicText + "]");
		String filteredTopicText = topicText.concat(props.getProperty("filterChannelMessage", ""));
		logger.exiting(this.getClass().getName(), "filterChannelMessage", filteredTopicText);
		return filteredTopicText;
	}

	public boolean saveChange(UpdateEvent event) {
		boolean save = Boolean.valueOf(props.getProperty("saveChange", "false"));
		logger.entering(this.getClass().getName(), "saveChange", event);
		logger.exiting(this.getClass().getName(), "saveChange", save);
		return save;
	}
	
	public int getRetainSize(String mapName) {
		int retainSize = -1;
		logger.entering(this.getClass().getName(), "getRetainSize", mapName);
		// Overwrites the initial -1; a non-integer property makes parseInt throw
		// NumberFormatException, and mapName does not change the result.
		retainSize = Integer.parseInt(props.getProperty("retainSize", "-1"));
		logger.exiting(this.getClass().getName(), "getRetainSize", retainSize);
		return retainSize;
	}

	public boolean isCachingEnabled() {
		boolean enabled = Boolean.valueOf(props.getProperty("isCachingEnabled", "true"));
		logger.entering(this.getClass().getName(), "isCachingEnabled");
		logger.exiting(this.getClass().getName(), "isCachingEnabled", enabled);
		return enabled;
	}

}
