/*
 * Names the policy keys used by Policy, which implements this interface: each key is looked up in
 * the fetched policy JSON to read its value field, or sent as an id.N header by setPolicy.
 */
package com.ibm.rtc.client.meeting.policy;

public interface PolicyKeys {

	  /**
	   * The typed getter chosen for a key must match the stored value, since getBooleanValue casts
	   * to Boolean and getIntValue narrows a cast Long.
	   */
	  public static final String ALLOW_GROUP_CHAT = "ms.1";
	  public static final String ALLOW_SCREEN_SHARING = "ms.2";
	  public static final String ALLOW_REMOTE_CONTROL = "ms.3";
	  public static final String MAX_FILE_UPLOAD_SIZE = "ms.7";
	  public static final String MAX_LIBRARY_SIZE = "ms.8";
	  public static final String MAX_ROOM_COUNT = "ms.9";
	  public static final String ALLOW_RECORDINGS = "ms.11";
	  public static final String ALLOW_DOWNLOADS = "ms.12";
	  public static final String ALLOW_HIDDEN_ROOM_SEARCH = "ms.13";
	  public static final String ALLOW_SEARCH = "ms.14";
	  public static final String ALLOW_INSTANT_ROOMS = "ms.15";
	  public static final String SHOW_SCHEDULED_MEETINGS = "ms.16";
	  public static final String AUTO_CONNECT = "ms.17";
	  public static final String AUTO_P2P_SCREEN_SHARE = "ms.18";
	  public static final String ENFORCE_SCREEN_SHARE_BW_LIMITS = "ms.19";
	  public static final String MAX_SCREEN_SHARE_KPS = "ms.20";
	  public static final String ALLOW_POLLING = "ms.21";
	  public static final String ALLOW_ANNOTATIONS = "ms.22";
	  public static final String ALLOW_CONTENT_REPOSITORY = "ms.23";
	  public static final String PASSWORDS_REQUIRED = "ms.25";
	  public static final String DEFAULT_RESTRICTION_LEVEL = "ms.26";
	  
}
