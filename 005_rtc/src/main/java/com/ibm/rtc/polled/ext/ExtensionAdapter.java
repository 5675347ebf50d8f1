package com.ibm.rtc.polled.ext;

import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.UpdateEvent;

/**
 * An abstract implementation of the 4 polled extension points. 
 * This implementation returns sensible default values for the 
 * filter functions and provides stub implementations of the 
 * initialization and termination methods. This allows specific
 * implementations to override only those methods of interest. 
 */
public abstract class ExtensionAdapter implements 
	MessagingFilter, PersistenceFilter, PolledChannelFilter, PolledMapFilter {
	

	/**
	 * Invoked by the {@link ExtManager} before the filter is inserted
	 * into the active filter chain. Does nothing by default.
	 */
	public void init() {}

	/**
	 * Invoked by the {@link ExtManager} when the filter is removed
	 * from the filter chain. Does nothing by default.
	 */
	public void destroy() {}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.PersistenceFilter#isCachingEnabled()
	 */
	public boolean isCachingEnabled() { return false; }
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.MessagingFilter#filterMessagingEvent(com.ibm.rtc.polled.UpdateEvent)
	 */
	public boolean filterMessagingEvent(UpdateEvent evt) {return false;}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.MessagingFilter#isMessagingEnabled()
	 */
	public boolean isMessagingEnabled() {return false;}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.PersistenceFilter#isPersistenceEnabled()
	 */
	public boolean isPersistenceEnabled() {return false;}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.PersistenceFilter#saveChange(com.ibm.rtc.polled.UpdateEvent)
	 */
	public boolean saveChange(UpdateEvent evt) { return false;}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.PolledChannelFilter#messagePurged(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public void messagePurged(String cid, String type, String msg, boolean literal) {}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.PolledChannelFilter#filterChannelMessage(java.lang.String, java.lang.String, java.lang.String)
	 */
	public String filterChannelMessage(String cid, String type, String msg) throws InvalidFormatException { return null;}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.ext.PolledMapFilter#filterMapPut(java.lang.String, java.lang.String, java.lang.String, java.lang.Object)
	 */
	public Object filterMapPut(String cid, String type, String key, Object val) { return null;}
	
	/**
	 * Returns -1. The default retain size of the underlying channel is used. 
	 */
	public int getRetainSize(String cid) { return -1;}


}
