package com.pelrara.sametime.telephonymanager.api;

import com.pelrara.sametime.core.comparch.STEvent;

/**
 * This event encapsulates errors that might occur during the
 * attempt to send a request or a response.
 * 
 */
public class TelephonyAdapterErrorEvent extends STEvent
{
	/**
     * The following is a list of errors.
     */
    /**
     * Invalid telephony UserId received.
     */
    public static final int ERROR_NULL_TELEPHONY_ID = 500;
    /**
     * The error code doubles as the STEvent type, so each code must stay unique across all the
     * constants below.
     */
    public static final String ERROR_DESC_NULL_TELEPHONY_ID = "Received Telephony UserId is null";
    
    /**
     * Invalid telephony Status received.
     */
    public static final int ERROR_INVALID_TELEPHONY_STATUS = 501;
    public static final String ERROR_DESC_INVALID_TELEPHONY_STATUS = "Invalid Telephony Status";
    
    /**
     * Codes are grouped by hundreds: 5xx invalid input, 6xx watch removal, 7xx user resolving, 8xx
     * publishing to an offline user.
     */
    public static final int INTERNAL_ERROR_IN_REMOVE_WATCH = 601;
    public static final String ERROR_DESC_FAILED_REMOVE_WATCH = "Removing user failed due to an internal error";
    
    public static final int INTERNAL_ERROR_RESOLVING_USER = 701;
    public static final String ERROR_DESC_RESOLVE_USER_FAILED = "Resolving a username failed due to an internal error";
    
    public static final int ERROR_USER_IS_OFFLINE = 801;
    public static final String ERROR_DESC_USER_IS_OFFLINE = "The set user telephony status failed due to user is offline";
    
    String _errorDescription;
	/**
     * Constructs a tlephony adapter error event.
     * 
     * @param k 			 	the event source.
     * @param error			 	the error type.
     * @param errorDescription	the error description.
     */
    public TelephonyAdapterErrorEvent(Object k, int error, String errorDescription)
    {
        // The error code is passed as the STEvent type, so listeners read it back through the
        // event type rather than a separate field.
        super(k, error);
        this._errorDescription = errorDescription;
    }
    
    /**
     * Returns the error description.
     * 
     * @return the error description.
     */
    public String getDescription()
    {
        // May be null if the caller passed null, since the constructor stores the description as
        // given.
        return _errorDescription;
    }
}
