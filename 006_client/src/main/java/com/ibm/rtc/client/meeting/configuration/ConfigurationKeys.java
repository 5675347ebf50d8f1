/*
 * Holds the property names for server configuration values, grouped by feature: app share,
 * document share, meeting room center, meeting room, the rtc4web and RTC settings, and meeting
 * center. Configuration implements this interface, so it can pass these names unqualified to its
 * getters. Each string must match the server's key exactly, because Properties lookup is
 * case-sensitive.
 */
package com.ibm.rtc.client.meeting.configuration;

public interface ConfigurationKeys
{
	//  App Share 
	public static final String AS_SHAREDCACHE_ENABLED = "appshare.sharedcache.enabled";

	/**
	 * Most keys are dotted names whose first segment names their group, such as appshare here; the
	 * getters return null when a key is absent or its value is empty.
	 */
	public static final String AS_SHAREDCACHE_TTL = "appshare.sharedcache.timeToLive";

	public static final String AS_MACSHARE_ENABLED = "appshare.macshare.enabled";

	// Document Share 
	public static final String DS_BROWSERCACHE_TTL = "docshare.browsercache.timeToLive";

	/**
	 * The docshare cache keys come in pairs that share a middle segment, browsercache or
	 * sharedcache, with enabled and timeToLive endings, and each key is looked up on its own.
	 */
	public static final String DS_FILEIO_CODEBASE = "docshare.fileio.codebase";

	public static final String DS_SHAREDCACHE_ENABLED = "docshare.sharedcache.enabled";

	public static final String DS_BROWSERCACHE_ENABLED = "docshare.browsercache.enabled";

	public static final String DS_CONVERSION_SINGLE = "docshare.conversion.single";

	public static final String DS_FORMAT_OVERRIDE = "docshare.format.override";

	public static final String DS_JPEG_QUALITY = "docshare.jpeg.quality";

	/**
	 * The unit appears only in the key string, which ends in minutes; nothing here converts
	 * values.
	 */
	public static final String DS_CONVERSION_TIMEOUT_MIN = "docshare.conversion.timeout.minutes";

	public static final String DS_SHAREDCACHE_TTL = "docshare.sharedcache.timeToLive";

	public static final String DS_CONVERSION_INCLUDE_LIST = "docshare.conversion.include";
	
	public static final String DS_NATIVE_CODEBASE = "docshare.native.codebase";
	
	public static final String DS_REMOTE_URL = "docshare.remote.url";
	
	// Meeting Room Center 

	public static final String MRC_OPEN_IN_NEW_WINDOW = "meetingroomcenter.openRoomInNewWindow";

	public static final String MRC_STPROXY_ADDR = "meetingroomcenter.stProxyAddress";

	public static final String MRC_ENFORCE_HIDDEN_ROOMS = "meetingroomcenter.enforceHiddenRooms";

	public static final String MRC_HIDDEN_ROOM_MODE = "meetingroomcenter.hiddenRoomMode";

	public static final String MRC_OVERRIDEADMIN_ROOMLIMIT = "meetingroomcenter.overrideAdminUserRoomLimit";

	public static final String MRC_USE_FULLTEXT_IND = "meetingroomcenter.useFullTextIndexing";

	public static final String MRC_STPROXY_SSL_ADDR = "meetingroomcenter.stProxySSLAddress";

	public static final String MRC_MAXROOMS_PAGE = "meetingroomcenter.maxRoomsPerPage";

	public static final String MRC_PASSWORDS = "meetingroomcenter.passwords";

	public static final String MRC_ALLOW_GUEST_ACCESS = "meetingroomcenter.allowGuestAccess";

	public static final String MRC_ENFORCE_CSRF = "meetingroomcenter.enforceCSRFToken";

	public static final String MRC_UUID_BASED_URLS = "meetingroomcenter.useUUIDBasedURLs";

	public static final String MRC_CUSTOM_LOGIN_PAGE = "meetingroomcenter.customLoginPage";

	
	// Meeting Room 

	public static final String MR_KEEPALIVE_TIME = "meetingroom.keepAliveTime";

	public static final String MR_ENABLEDIC_CHECK = "meetingroom.enableInstalledClientCheck";

	public static final String MR_ALLOW_ROOMDATA_EXT = "meetingroom.allowRoomDataExtensions";

	/**
	 * It has the same last segment as MRC_ALLOW_GUEST_ACCESS but sits under meetingroom, so the
	 * two keys are stored and read independently.
	 */
	public static final String MR_ALLOW_GUEST_ACCESS = "meetingroom.allowGuestAccess";

	public static final String MR_GUEST_LIVENAMES_ENABLED = "meetingroom.guestLiveNames.enabled";

	
	// RTC4WEB 

	public static final String RTC4WEB_EJECTION_TIMEOUT = "rtc4web.ejectionTimeout";

	/**
	 * Unlike the dotted keys, this key and RTC_LARGE_MTG_USER_THRESHOLD are flat camel-case names,
	 * and the whole string must match, so no rtc4web prefix is added.
	 */
	public static final String RTC_LARGE_MTG_DELAY = "RtcLargeMeetingDelay";

	public static final String RTC4WEB_ENFORCE_NONCE = "rtc4web.enforceNonce";

	public static final String RTC_LARGE_MTG_USER_THRESHOLD = "RtcLargeMeetingUserThreshold";

	
	// Meeting Center 

	public static final String MASHUPS_ENABLED = "mashups.enabled";

	public static final String MTG_MANAGEDACCESS_OVERRIDE = "meeting.managedAccess.override";

	public static final String MS_STATISTICS_JMX_ENABLED = "meetingserver.statistics.jmx.enabled";

	public static final String ROOMS_DATA_CLEANUP_THRESHOLD = "rooms.data.cleanup.threshold";

	/**
	 * Like the RTC large-meeting keys, the userInfo keys have no dotted group prefix.
	 */
	public static final String USER_INFO_IMAGE_ATTR = "userInfoImageAttr";

	public static final String USER_INFO_REDIRECT = "userInfoRedirect";

	public static final String CAL_INTG_ENABLED = "calinteg.enabled";

	public static final String MEETING_LOCALE_OVERRIDE = "meeting.localeOverride";

	public static final String ROOMDATA_CLONE_ROOM_ENABLED = "rooms.data.clone.room.enabled";
	
	public static final String USERINFO_URL_TEMPLATE = "userInfoUrlTemplate";
	
	/**
	 * It is grouped with the meeting center constants, but the key starts with meetingserver, like
	 * MS_STATISTICS_JMX_ENABLED.
	 */
	public static final String MS_ACCESSCODE_PREFIX = "meetingserver.accessCode.prefix";
}
