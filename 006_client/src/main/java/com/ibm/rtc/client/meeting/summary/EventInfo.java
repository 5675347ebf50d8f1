/*
 * Holds one room event from the summary service and builds lists of them from the service's JSON
 * reply. processJson reads each entry of the "roomEvents" array, maps its operation string to an
 * EventType through create, turns its millisecond timestamp into a Date and stores the fields in a
 * new object. The value may arrive as a String or a JSONObject; getValueAsJson parses it once,
 * caches it, and the getValueField methods read single fields from that cache.
 */
package com.ibm.rtc.client.meeting.summary;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * When event for room collected for summary, this indicates the type.
 * undefined is not expected to be seen, but is in place in case of an unexpected
 * event
 *
 */

public class EventInfo {
	
	/**
	 * Operation kinds the summary service reports; UNDEFINED covers any operation string that
	 * create does not match.
	 */
	public enum EventType {
		USER_JOIN, USER_INFO, USER_LEAVE, USER_RECORDING,
		CHAT_ADDED, DOCUMENT_CHANGE, DOCUMENT_REMOVE,
		PROJECTOR_CHANGE, PROJECTOR_REMOVE,
		ROOM_ACTIVE, ROOM_DORMANT, SLIDEVIEW_CHANGE, WEB_CHANGE,
		UNDEFINED;

		/**
		 * Matches op exactly and case-sensitively, e.g. "userJoin" gives USER_JOIN while
		 * "UserJoin" or "" gives UNDEFINED; a null op throws NullPointerException at the first
		 * equals.
		 */
		public static EventType create(String op) {
			EventType et = UNDEFINED;
			if (op.equals("chatAdded")) {
				et = CHAT_ADDED;
			} else if (op.equals("documentChange")) {
				et = DOCUMENT_CHANGE;
			} else if (op.equals("documentRemove")) {
				et = DOCUMENT_REMOVE;
			} else if (op.equals("projectorChange")) {
				et = PROJECTOR_CHANGE;
			} else if (op.equals("projectorRemove")) {
				et = PROJECTOR_REMOVE;
			} else if (op.equals("roomActive")) {
				et = ROOM_ACTIVE;
			} else if (op.equals("roomDormant")) {
				et = ROOM_DORMANT;
			} else if (op.equals("slidesViewChange")) {
				et = SLIDEVIEW_CHANGE;
			} else if (op.equals("userInfo")) {
				et = USER_INFO;
			} else if (op.equals("userJoin")) {
				et = USER_JOIN;
			} else if (op.equals("userLeave")) {
				et = USER_LEAVE;
			} else if (op.equals("userRecording")) {
				et = USER_RECORDING;
			} else if (op.equals("webChange")) {
				et = WEB_CHANGE;
			}
			return et;
		}
	};

	private static final String ROOM_EVENTS = "roomEvents";
	private final String roomId;
	private final String serverId;
	private final EventType eventType;
	private final Date time;
	private final String key;
	private final Object value;
	/**
	 * Parsed form of value, set by the first successful getValueAsJson call and reused after that.
	 */
	private JSONObject jsonValue = null;
	
	public EventInfo(String roomId, String serverId, EventType et, Date time, String key, Object value ) {
		this.roomId = roomId;
		this.serverId = serverId;
		this.eventType = et;
		this.time = time;
		this.key = key;
		this.value = value;
	}
	
	public EventType getEventType() {
		return this.eventType;
	}
	
	public Date getTime() {
		return this.time;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public Object getValue() {
		return this.value;
	}
	public String getValueAsString() {
		return (String)getValue();
	}
	/**
	 * Synchronized so that concurrent callers share a single cached result. If parsing throws
	 * IOException, the trace is printed, null is returned and the next call tries again. A value
	 * that is neither a JSONObject nor a String fails the cast with ClassCastException.
	 */
	public synchronized JSONObject getValueAsJson() {
		try {
			if ( jsonValue == null )  {
				if ( getValue() instanceof JSONObject) {
					jsonValue = (JSONObject)getValue();
				} else {
					jsonValue = JSONObject.parse(getValueAsString());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonValue;
	}
	
	public String getValueFieldAsString(String key) {
		return (String)getValueAsJson().get(key);
	}
	
	/**
	 * The field must hold a Long; a missing field unboxes null and throws NullPointerException.
	 */
	public long getValueFieldAsLong(String key) {
		return (Long)getValueAsJson().get(key);
	}
	
	public boolean getValueFieldAsBoolean(String key) {
		return (Boolean)getValueAsJson().get(key);
	}
	
	public String getRoomId() {
		return this.roomId;
	}
	
	public String getServerId() {
		return this.serverId;
	}

	/**
	 * Expects a "roomEvents" array, and the list keeps the array's order. operationTimeStamp is
	 * epoch milliseconds, so 1000 becomes a Date one second past the epoch; it must be present
	 * because it is unboxed.
	 */
	protected static List<EventInfo> processJson( JSONObject jobj ) {
		List<EventInfo> roomSummary = new ArrayList<>();
		JSONArray heatlists = (JSONArray) jobj.get(ROOM_EVENTS);
		EventInfo item = null;
		for (Iterator<?> i = heatlists.iterator(); i.hasNext();) {
			JSONObject room = (JSONObject) i.next();
			String roomId = (String) room.get("sessionId");
			String serverId = (String) room.get("serverName");
			Date time = new Date((Long)room.get("operationTimeStamp"));
			String key = (String) room.get("key");
			Object value = room.get("value");
			EventType et = EventType.create((String) room
					.get("operation"));
			item = new EventInfo(roomId, serverId, et, time, key, value);
			roomSummary.add(item);
		}
		return roomSummary;
	}

	/**
	 * provide this events values as a string
	 */
	@Override
	public String toString() {
		return "EventInfo [roomId=" + roomId + ", serverId=" + serverId
				+ ", eventType=" + eventType + ", time=" + time + ", key=" + key
				+ ", value=" + value + "]";
	}

}
