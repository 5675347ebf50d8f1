package com.ibm.rtc.client.meeting.chat;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class represents the chat functionality in the Meeting Center. The chat message is used to
 * communicate common messages among a group of people. Each chat message can have multiple tags using 
 * {@link ChatMessage.Tag}. For example, the question tag can be added to a chat message describing
 * the message as a question. 
 *
 */
 
public class Chat implements RealTimeSessionListener
{
	/**
	 * Keys of the JSON value stored for each message; handleEvent reads the same names back.
	 */
	private static final String TAGS_KEY = "tags";
	private static final String MESSAGE_KEY = "message";
	private static final String DELIMETER = ":";
	/**
	 * Name of the shared container holding all chat messages; events for other containers are
	 * ignored.
	 */
	public static final String MESSAGE_MAP = "meetings.map.messages";
	//Contain all chat objects retrieved from server
	protected final Map< String, ChatMessage > chatMessageMap = new LinkedHashMap< String, ChatMessage >();

	//Contains all listeners
	private final CopyOnWriteArraySet< ChatMessageListener > listeners = new CopyOnWriteArraySet< ChatMessageListener >();


	private final RealTimeSession rtSession;
	private long lastTimeStamp = 0L;

	/**
	 * The chat registers itself with the session at construction, so events reach it from then on.
	 */
	public Chat ( RealTimeSession rSession )
	{
		rtSession = rSession;
		rtSession.addListener( this );
	}


	public void addListener( ChatMessageListener l )
	{
		listeners.add( l );
	}
	
	/**
	 * Adds a chat message to the map.
	 * Note: This message will use the default chat tag. 
	 * @param chatMsg Message to send
	 * @return {@link HttpResponseWrapper} that differentiates the outcome of the completed request.
	 * @throws IOException
	 * @throws ChatException
	 */
	public HttpResponseWrapper sendChatMessage(String chatMsg) throws IOException, ChatException
	{
		return sendChatMessage(chatMsg, ChatMessage.Tag.chat);
	}
	
	/**
	 * Adds a chat message to the map using the provided {@link ChatMessage.Tag}
	 * @param chatMsg Message to send
	 * @param tag Array consisting of {@link ChatMessage.Tag}
	 * @return {@link HttpResponseWrapper} that differentiates the outcome of the completed request.
	 * @throws IOException
	 * @throws ChatException
	 */
	public HttpResponseWrapper sendChatMessage(String chatMsg, ChatMessage.Tag... tag) throws IOException, ChatException
	{
		// With no tags given, the message is stored with an empty tags array.
		JSONObject json = new JSONObject();
		json.put(MESSAGE_KEY, chatMsg);
		
		JSONArray tags = new JSONArray();
		
		for (ChatMessage.Tag t : tag)
		{
			tags.add(t.toString());
		}
		
		json.put(TAGS_KEY, tags);

		// A new key is made for every send; success is only a 200 status, and any other status
		// throws with the response.
		HttpResponseWrapper httpResponse = rtSession.putInMap( MESSAGE_MAP, getMessageKey(), json.serialize() );
		if (httpResponse.getStatus() != 200) {
			throw new ChatException(httpResponse);
		}

		return httpResponse;

	}

	/**
	 * Changes the tag associated with the previously sent message.
	 * 
	 * @param chatMsg Previously sent message
	 * @param tag Array consisting of {@link ChatMessage.Tag}
	 * @return {@link HttpResponseWrapper} that differentiates the outcome of the completed request.
	 * @throws IOException
	 * @throws ChatException
	 */
	public HttpResponseWrapper changeMessageTag(ChatMessage chatMsg, ChatMessage.Tag... tag) throws IOException, ChatException 
	{
		// The local object takes the new tags before the server call, so it keeps them even if the
		// request fails.
		chatMsg.setTags(tag);
		
		JSONObject json = new JSONObject();
		json.put(MESSAGE_KEY, chatMsg.getMessage());
		
		JSONArray tags = new JSONArray();
		
		for (ChatMessage.Tag t : tag)
		{
			tags.add(t.toString());
		}
		
		json.put(TAGS_KEY, tags);

		// Reusing the message id overwrites the existing entry, which arrives back as
		// ITEM_CHANGED.
		HttpResponseWrapper httpResponse = rtSession.putInMap( MESSAGE_MAP, chatMsg.getId(), json.serialize() );
		if (httpResponse.getStatus() != 200) {
			throw new ChatException(httpResponse);
		}

		return httpResponse;
	}
	
	/**
	 * Clears out all the messages from the map
	 * @return {@link HttpResponseWrapper} of the completed request.
	 * @throws IOException
	 * @throws ChatException
	 */
	public HttpResponseWrapper clearAllChatMessages() throws IOException, ChatException {

		// Removing the whole container shows up as CONTAINER_REMOVED, which empties the local map.
		HttpResponseWrapper httpResponse = rtSession.removeMap( MESSAGE_MAP );
		if (httpResponse.getStatus() != 200) {
			throw new ChatException(httpResponse);
		}

		return httpResponse;
	}
	
	
	//   ------------  private methods below  -----------

	private String getMessageKey()
	{
		String key = null;
		long timeStamp = System.currentTimeMillis();
		while (lastTimeStamp == timeStamp)
		{
			try
			{
				synchronized (this)
				{
					// Waits about 2 ms before reading the clock again; an interrupt is only
					// printed and the loop goes on.
					wait(2);
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			timeStamp = System.currentTimeMillis();
		}
		lastTimeStamp = timeStamp;

		key = rtSession.getUserId() + DELIMETER + timeStamp;

		return key;
	}


	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, ChatMessage> getChatMessageMap() {

		return chatMessageMap;
	}

	@Override
	public void handleError(RealTimeSession session, HttpResponseWrapper response, Exception e) {

		for (ChatMessageListener l : listeners)
		{
			l.handleError(session, response, e);
		}
	}


	@Override
	public void handleEvents(ArrayList<RealTimeSessionEvent> events) {

		for (RealTimeSessionEvent e : events)
		{
			handleEvent(e);
		}
	}


	@Override
	public void handleEvent(RealTimeSessionEvent e) {

		// ITEM_ADDED and ITEM_CHANGED both rebuild the message from the event and replace any
		// entry with the same key, then tell every listener.
		if (e.getCn().equals(MESSAGE_MAP)) {
			switch (e.getOp())
			{
				case ITEM_ADDED:
				case ITEM_CHANGED:
					JSONObject messageInfo = null;
					messageInfo = e.getJsonValue();
					String message = (String)messageInfo.get("message");
					JSONArray tagsJsonArray = (JSONArray) messageInfo.get("tags");
					// Tag strings are copied into a String array for the ChatMessage constructor.
					final String[] tags = (String[])tagsJsonArray.toArray(new String[tagsJsonArray.size()]);
					final ChatMessage chatMessage = new ChatMessage(e.getKey(),message,e.getTime(), tags);
					chatMessageMap.put(e.getKey(), chatMessage);
					
					for (ChatMessageListener l : listeners)
					{
						l.onMessageUpdated(e.getSid(), e.getKey(), chatMessage);
					}
					break;

				case CONTAINER_REMOVED:
					chatMessageMap.clear();
					for (ChatMessageListener l : listeners)
					{
						l.onMessagesCleared(e.getSid());
					}
					break;

				default:
					break;
			}
		}
	}
}
