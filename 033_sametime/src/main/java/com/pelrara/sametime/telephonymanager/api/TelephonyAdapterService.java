package com.pelrara.sametime.telephonymanager.api;

import com.pelrara.sametime.telephonymanager.exceptions.MissingConfigurationInfoException;

/**
 * This is the external API that the SametimeService component exposes to external clients.
 * these clients can apply the following:<br>
 * 1. publish a Watch. <br>
 * 2. remove a watched Watch. <br>
 * 3. set a listener in order to receive Watch statuses + errors. <br>
 * 4. publish a phone status to the Sametime community. <br>
 * @see TelephonyAdapterListener
 */
public interface TelephonyAdapterService
{
	/**
	 * Together with COMP_VERSION this identifies the component when it is registered in or looked
	 * up from an STSession.
	 */
	public static final String COMP_VERSION = "1.0.0";
	/**
	 * This string is the key the component is registered under, so callers looking the service up
	 * must use exactly this value.
	 */
	public static final String COMP_NAME = "com.pelrara.sametime.telephonymanager.TelephonyComp";
	
	/**
	 * Publishes the user telephony status to the sametime community.
	 * @param u pUserid (username or email address or distinguished name).
	 * @param status pTelephonyStatus the new telephony status to be published.
	 * 
	 *  If a user that was sent in the pUserid parameter is offline, an error
	 *  event (listed below) will occur:
	 *  ERROR_USER_IS_OFFLINE<br>
	 */
	void publishTelephonyStatus(String u, int status);
    
    /**
     * Registers the client's interest in a user.
     * The client will be notified on status changes or on errors.
     *  
     * @param u the username that the client is interested in watching for their statuses chages.
     */
    void addWatch(String u);
    
    /**
     * This method is used by the client to remove his interest in a user's telephony status.
     * @param u pUserid (username or email address or distinguished name).
     * 
     * If a problem occurred while trying to remove a Watch, an error event will occur.
     * ERROR_DESC_FAILED_REMOVE_WATCH
     */
    void removeWatch(String u);

    /**
     * Sets a listener (of type TelephonyAdapterListener) to the telephony service 
     * component.
     * The listener is called when a watch's status has changed.
     * 
     * @param telephonyServiceListener the listener.
     */
    void setListener(TelephonyAdapterListener telephonyServiceListener);

    /**
     * Initiates the sametime telephony adapter.
     * You have to call this method before any other method call on the sametime
     * adapter.
     * 
     * @throws MissingConfigurationInfoException if some of the base configuration
     * information needed to run the adapters is missing.
     */
    void initiate() throws MissingConfigurationInfoException;
}
