/*
 * Turns a room search response body into MeetingRoom objects, one per element of its results
 * array, built with the server string. It also keeps the count, start and remaining numbers from
 * the same body, and a null body gives an empty list and zeros.
 */
package com.ibm.rtc.client.meeting.room;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

public class QueryResults {

	private int count = 0; 
	private int start = 0;
	private int remaining = 0;
	private ArrayList<MeetingRoom> results = new ArrayList<MeetingRoom>();

	protected QueryResults() { 
	}

	protected QueryResults(JSONObject json, String server) {
		if (json != null) { 
		   JSONArray resultCollection = (JSONArray) json.get("results");

		   Iterator iter = resultCollection.iterator();
		   while (iter.hasNext()) { 
			   JSONObject result = (JSONObject) iter.next();
			   results.add( new MeetingRoom(result, server));
		   }
		   // All three keys must be present as JSON integers, which arrive as Long and are
		   // narrowed to int.
		   this.count = ((Long) json.get("count")).intValue();
		   this.start = ((Long) json.get("start")).intValue();
		   this.remaining = ((Long) json.get("remaining")).intValue();
		}
	}


	public int getCount() { 
		return this.count;
	}

	public int getStart() {
		return this.start;
	}

	public int getRemaining() {
		return this.remaining;
	}

	/**
	 * Returns the live internal list, so changes made by a caller show up in this object.
	 */
	public ArrayList<MeetingRoom> getResults() { 
		return this.results;
	}
}
