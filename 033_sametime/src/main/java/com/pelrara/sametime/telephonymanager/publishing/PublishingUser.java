package com.pelrara.sametime.telephonymanager.publishing;

/**
 * <p>
 * Represents a user for the purpose of publishing telephony attributes to the
 * ST User Attributes SA.
 * </p>
 */
public interface PublishingUser {

	/**
	 * Attribute key under which the telephony status is set and removed; both implementations
	 * publish the status as its decimal string form.
	 */
	public final static int TELEPHONY_STATUS_KEY = 400;

	/**
	 * dispose the resources allocated for the user
	 */
	public void cleanup();

	/**
	 * remove the telephony status attribute from the User Attributes SA
	 */
	public void removeTelephonyStatus();

	/**
	 * sets the telephony status in the User Attributes SA
	 * 
	 * @param status the telephony status to publish
	 */
	public void setTelephonyStatus(final int status);

}
