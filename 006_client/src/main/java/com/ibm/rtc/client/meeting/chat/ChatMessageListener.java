/*
 * Chat calls these for every registered listener: when a message is added or changed, when the
 * whole message map is removed, and when the session reports an error.
 */
package com.ibm.rtc.client.meeting.chat;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

public interface ChatMessageListener 
{
	public void onMessageUpdated(String sid, String k, ChatMessage m);
	public void onMessagesCleared(String sid);
	public void handleError(RealTimeSession session, HttpResponseWrapper httpresponse, Exception e);
}
