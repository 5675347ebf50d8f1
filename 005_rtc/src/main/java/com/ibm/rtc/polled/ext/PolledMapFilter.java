package com.ibm.rtc.polled.ext;

import com.ibm.rtc.polled.InvalidFormatException;

/**
 * Channel extension point for dealing with updates to a polled channel.
 */
public interface PolledMapFilter {
	
	/**
	 * Callback for updates to channel map. 
	 * 
	 * @param cid The channel id being updated.
	 * @param type The CRUD type of the update (ChannelSessionUpdater.CREATE, 
	 *          ChannelSessionUpdater.UPDATE, ChannelSessionUpdater.DELETE).
	 * @param item The key name of the map update operation.
	 * @param val The value being set in the channel map in JSON format.
	 * @return Non-null if this map entry should be processed by other filters.
	 * @throws InvalidFormatException Throws an exception if the format of the map
	 * 	entry does not match the processing filter's expected format.
	 */
	public Object filterMapPut(String cid, String type, String item, Object val) throws InvalidFormatException;

	/**
	 * Returns the number of map updates that should be retained in memory for 
	 * the specified channel. By default the first non-null value of a map filter
	 * is chosen. -1 is used to indicate that the default retain size should be used.
	 * Less than -1 values are reserved for future use.
	 *   
	 * @param cid The channel being queried.
	 * @return Map retain size for the channel. 
	 */
	public int getRetainSize(String cid);

}
