/*
 * Holds one chat message rebuilt from a map event: its key, text, time and tags. The sender is
 * taken from the key, and the tag names from the server are matched to the Tag enum.
 */
package com.ibm.rtc.client.meeting.chat;

import java.util.Arrays;

public class ChatMessage
{
	/**
	 * Chat sends each constant's name on the wire through toString, so renaming a constant changes
	 * the stored tag strings.
	 */
	public static enum Tag {
		chat,
		minute,
		scribe,
		question,
		answer,
		actionitem
	}
	String id = null;
	String message = null;
	String senderId = null;
	Tag[] tags = null;
	long timeStamp = -1;

	protected ChatMessage ( String k , String multicast, long t, String... tag)
	{
		id = k;

		message = multicast;

		// Chat builds keys as userId:timestamp, so the sender is the text before the first colon;
		// for example "u1:1700" gives "u1".
		senderId = k.split(":")[0];
		
		tags = new Tag[tag.length];
		// The array always has the same length as the input; a name that matches no constant
		// leaves null at that position.
		for (int i = 0; i < tags.length; i++) {
			if (Tag.chat.toString().equals(tag[i])) {
				tags[i] = Tag.chat;
			} else if (Tag.minute.toString().equals(tag[i])) {
				tags[i] = Tag.minute;
			} else if (Tag.scribe.toString().equals(tag[i])) {
				tags[i] = Tag.scribe;
			} else if (Tag.question.toString().equals(tag[i])) {
				tags[i] = Tag.question;
			} else if (Tag.answer.toString().equals(tag[i])) {
				tags[i] = Tag.answer;
			} else if (Tag.actionitem.toString().equals(tag[i])) {
				tags[i] = Tag.actionitem;
			} 
		}
		
		timeStamp = t;
	}


	public String getMessage()
	{
		return message;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public String getId()
	{
		return id;
	}

	public String getSenderId()
	{
		return senderId;
	}
	
	/**
	 * Stores the caller's array reference; Chat.changeMessageTag calls this before it sends the
	 * update.
	 */
	public void setTags(Tag[] tags) 
	{
		this.tags = tags;
	}
	
	public Tag[] getTags()
	{
		return tags;
	}
	
	
	public String toString ()
	{
		return "UrlInfo id[" + id + "] " +
		"message[" + message + "] " +
		"senderId[" + senderId + "] " +
		"timeStamp[" + timeStamp + "] " +
		"tags[" + Arrays.toString(tags) + "]";
	}
}
