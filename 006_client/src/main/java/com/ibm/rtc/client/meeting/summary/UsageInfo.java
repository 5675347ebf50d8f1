/*
 * Holds one usage interval for a room and builds lists of them from the summary service's JSON.
 * processJson reads each entry of the "usageDates" array into a new object with final fields. The
 * constructor maps a zero timestamp to a null Date, so an absent start or end shows as null from
 * the getters.
 */
package com.ibm.rtc.client.meeting.summary;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Provide room usage details for a given roomId, such as when realtime
 * is in use.
 * 
 */
public class UsageInfo {

	private static final String USAGE_DATES = "usageDates";

	private final String roomId;
	private final String serverId;
	private final Date startTime;
	private final Date endTime;

	protected UsageInfo(String roomId, String serverId, long startTime,
			long endTime) {
		super();
		this.roomId = roomId;
		this.serverId = serverId;
		this.startTime = (startTime != 0) ? new Date(startTime) : null;
		this.endTime = (endTime != 0) ? new Date(endTime) : null;
	}

	/**
	 * Expects a "usageDates" array and keeps its order. A missing startTime or endTime becomes 0
	 * and so null, e.g. an entry with startTime 5000 and no endTime yields a start Date at 5000 ms
	 * and a null end.
	 */
	protected static List<UsageInfo> processJson(JSONObject jobj) {
		List<UsageInfo> roomSummary = new ArrayList<>();
		JSONArray heatlists = (JSONArray) jobj.get(USAGE_DATES);
		UsageInfo item = null;
		String roomId = null;
		String serverId = null;
		long sTime = 0;
		long eTime = 0;
		for (Iterator<?> i = heatlists.iterator(); i.hasNext();) {
			JSONObject room = (JSONObject) i.next();
			roomId = (String) room.get("roomId");
			serverId = (String) room.get("serverId");
			sTime = (room.get("startTime") != null) ? (Long) room
					.get("startTime") : 0;
			eTime = (room.get("endTime") != null) ? (Long) room.get("endTime")
					: 0;
			item = new UsageInfo(roomId, serverId, sTime, eTime);
			roomSummary.add(item);
		}
		return roomSummary;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getServerId() {
		return serverId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		// Null dates print as 0 inside the brackets.
		long sTime = (this.startTime != null) ? this.startTime.getTime() : 0;
		long eTime = (this.endTime != null) ? this.endTime.getTime() : 0;
		return "UsageInfo [roomId=" + this.roomId + ", serverId="
				+ this.serverId + ", startTime[" + sTime + "]="
				+ this.startTime + ", endTime[" + eTime + "]=" + endTime + "]";
	}
}
