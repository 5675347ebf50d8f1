package com.ibm.rtc.client.meeting.participants;

import com.ibm.json.java.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One participant as built from a userInfo map entry; the identity fields are final, while
 * attributes may change as attribute events arrive.
 */
public class ParticipantInfo {

	private final String userId;
	private final String clientType;
	private final boolean isAnon;
	private final String displayName;
	private final long joinTime;

	/**
	 * A concurrent map, so attributes can be set from event handling while other threads read
	 * them; it rejects null keys and null values.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	private String serverUrl = null;
	final private JSONObject userInfo;

	public static final String USER_IMAGE_SUFFIX = "/userinfo/image/?email=";
	/**
	 * Constructor
	 * @param userId
	 * @param clientType
	 * @param isAnon
	 * @param displayName
	 * @param joinTime
	 * @param userInfo
	 */
	public ParticipantInfo(String userId, String clientType, boolean isAnon,  String displayName, long joinTime, JSONObject userInfo) {
		this.userId = userId;
		this.clientType = clientType;
		this.isAnon = isAnon;
		this.displayName = displayName;
		this.joinTime = joinTime;
		this.userInfo = userInfo;
	}

	/**
	 * Get the Userinfo attributes
	 * @return
	 */
	public Set<Map.Entry<String, Object>> getUserInfo() {
		// The entries left in the JSON after the identity fields were removed by Participants, so
		// login id, client type, anonymity and display name do not appear here.
		return userInfo.entrySet();
	}
	/**
	 * Set an attribute value
	 * @param attrName
	 * @param attrValue
	 */
	public void setAttribute(String attrName, Object attrValue) {
		attributes.put(attrName, attrValue);
	}

	/**
	 * Get the an attribute value
	 * @param attrName
	 * @return
	 */
	public Object getAttribute(String attrName) {
		return attributes.get(attrName);
	}
	public String getUserId() {
		return userId;
	}
	public String getClientType() {
		return clientType;
	}
	public boolean isAnon() {
		return isAnon;
	}
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Set the server Url
	 * @param serverUrl
	 */
	void setServerUrl(String serverUrl) {
		// Package-private so only Participants sets it, right after construction and before
		// listeners see the object.
		this.serverUrl = serverUrl;
	}

	/**
	 * Get the url of the user icon.
	 * @return
	 */
	public String getIconUrl() {
		// If the server URL was never set this begins with the text "null"; the user id is
		// appended as is, without URL encoding.
		return serverUrl + USER_IMAGE_SUFFIX + userId;
	}

	public String toString() {

		return "ParticipantInfo userId[" + userId +
				"] clientType[" + clientType +
				"] isAnon[" +isAnon +
				"] displayName[" +displayName +
				"] joinTime[" +joinTime +
				"] attributes["+ Arrays.toString(attributes.entrySet().toArray()) +"]";

	}
}
