package com.ibm.rtc.gateway.admin.service.pojoimpl;

/**
 * These are String constants needed to help identify items in the {@code DATAKEY}
 * map of {@code JMXRemotable} objects.
 */
public abstract class JMXDataKeys {
	
	/** General class ID constant that should be used for any object extending {@code CustomPropertiesSupport}.  */
	public static final String DATAKEY_UID = "DATAKEY_UID";

	/**
	 * Key in the data map, alongside DATAKEY_UID, for storing a community identifier.
	 */
	public static final String DATAKEY_COMMUNITY_UID = "DATAKEY_COMMUNITY_UID";

}
