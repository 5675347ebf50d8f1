package com.ibm.rtc.polled;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates a single cache manager used by all instances of the engine.
 * 
 */
public abstract class MapFactory {

	/*
	 * System property naming the preferred cache
	 */
	static final String RTC4WEB_CACHE_PREF = "rtc4web.cache.pref";

	/* Standard logger */
	private static Logger logger = Logger.getLogger(MapFactory.class.getName());

	protected static final byte DONT_CARE = 0;
	protected static final byte DYNACACHE = 1;
	protected static final byte HASHTABLE = 2;

	private static Map<String, RealTimeSession> singleton = null;

	private static Object mutex = new Object();

	/**
	 * Get an instance of the Map to use.
	 * 
	 * @return Map of objects.
	 */
	public static Map<String, RealTimeSession> createMap() {
		// A property value that is not a byte throws NumberFormatException from parseByte.
		byte pref = DONT_CARE;// 0 = any, 1 = Dynacache, 2 = Hashtable
		if (null != System.getProperty(RTC4WEB_CACHE_PREF)) {
			pref = Byte.parseByte(System.getProperty(RTC4WEB_CACHE_PREF));
		}
		return createMapExplicit(pref);
	}

	/**
	 * Create the table for sessions.
	 * 
	 * @param pref The preferred cache.
	 * @return The instanced cache.
	 */
	protected static Map<String, RealTimeSession> createMapExplicit(byte pref) {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("createMapExplicit: pref[" + pref + "]");
		}
		// Protect the assignment.
		synchronized (mutex) {
			// The first caller's preference wins; later prefs are ignored once the singleton
			// exists.
			if (null == singleton) {
				// Other pref values match no case, leaving singleton null, so null is returned.
				switch (pref) {
				case DYNACACHE:
				case DONT_CARE:
					try {
						singleton = DynacacheWrapper.createMap();
						// Default the map to Dynacache if possible.
						if (logger.isLoggable(Level.INFO)) {
							logger.info(MsgUtil.get("info_RTC4WEB_12"));
						}
					} catch (Throwable t) {
						singleton = new HashMap<String, RealTimeSession>();
						if (logger.isLoggable(Level.WARNING)) {
							logger.warning(MsgUtil.get("warn_RTC4WEB_13"));
						}
					}
					break;
				case HASHTABLE:
					singleton = new HashMap<String, RealTimeSession>();
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning(MsgUtil.get("warn_RTC4WEB_13"));
					}
				}
			}
		}
		return singleton;
	}
}
