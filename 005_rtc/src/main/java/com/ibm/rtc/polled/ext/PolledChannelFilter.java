package com.ibm.rtc.polled.ext;

import com.ibm.rtc.polled.InvalidFormatException;

/**
 * Channel extension point for handling updates to channels. This extension
 * point should rarely be used directly in an implementation. Map filters
 * are easier to develop and should be used instead for changing the content
 * or format of updates.
 */
public interface PolledChannelFilter {

	/**
	 * Callback for updates to a polled channel. This method is called for 
	 * map updates before they are applied, channel message updates, and 
	 * channel creation and updates. 
	 * 
	 * @param cid The channel id for the update.
	 * @param type The type of the update. Can be a channel map operation or
	 *          a child of the channel operation root ('Channel.channels'). For
	 *          map updates, the CRUD type  (ChannelSessionUpdater.CREATE, ChannelSessionUpdater.UPDATE, 
	 *          ChannelSessionUpdater.DELETE) is used.
	 * @param msg The map update message carrying the key name, connection 
	 *          identifier, and new value of a map entry set.
	 * @return Null if no additional processing should be performed on this map entry.
	 *          Non-null otherwise.
	 * @throws InvalidFormatException If the map or container format has been violated, 
	 *          an exception is thrown to prevent the channel update from continuing.
	 */
	public String filterChannelMessage(String cid, String type, String msg) throws InvalidFormatException;

	/**
	 * Callback for notifying that the channels message queue has exceeded 
	 * the channel size. As a result oldest messages are deleted.
	 * 
	 * @param cid The id of the channel.
	 * @param type The operation.
	 * @param msg The message to be deleted. 
	 * @param literal True iff. the message was not decodable.
	 */
	public void messagePurged(String cid, String type, String msg, boolean literal);

}
