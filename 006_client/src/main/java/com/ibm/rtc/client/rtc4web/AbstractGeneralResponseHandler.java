package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Maps the generic status codes 1 to 6 in the JSON body to overridable callbacks, each returning
 * false by default.
 */
public abstract class AbstractGeneralResponseHandler extends AbstractResponseHandler {

	// Generic error codes
	public static final int RTC_INVALID_VERSION = 1; // 0x01 The request included an invalid session or user version. This condition can be corrected with a clean join.
	public static final int RTC_INVALID_USER_MAP_VERSION = 2; // 0x02 The request included an invalid user map version. This condition can be corrected with a clean join.
	public static final int RTC_USER_NEVER_JOINED = 3; // 0x03 The user has not been joined (and mapped) in the service.
	public static final int RTC_USER_NO_LONGER_JOINED = 4; // 0x04 The user had been joined, but is no longer. This indicates a lease expiration and is not a failover situation or issue (see different error code RTC_USER_NEVER_JOINED).
	public static final int RTC_USER_FAILED_TO_JOIN = 5; // 0x05 The user had tried to join, but has not yet received or processed the join response and thus cannot be used for active communication.
	public static final int RTC_ERROR_PROCESSING_REQUEST = 6; // 0x06 The message had an indeterminate error

	@Override
	public boolean callHandlerMethod(HttpResponseWrapper response){
		boolean continueProcessing = false;
		JSONObject json = null;
		long status = -1;
		
		json = response.getBodyAsJson();
		// The body must hold a numeric "status"; a missing value throws NullPointerException on
		// unboxing.
		status = (long) json.get("status");
		
		switch ((int) status) {
	        case RTC_INVALID_VERSION:
	            continueProcessing = onInvalidVersion();
	            break;
	        case RTC_INVALID_USER_MAP_VERSION:
	        	continueProcessing = onInvalidUserMapVersion();
	        	break;
	        case RTC_USER_NEVER_JOINED:
	        	continueProcessing = onUserNeverJoined();
	        	break;
	        case RTC_USER_NO_LONGER_JOINED:
	        	continueProcessing = onUserNoLongerJoined();
	        	break;
	        case RTC_USER_FAILED_TO_JOIN:
	        	continueProcessing = onUserFailedToJoin();
	        	break;
	        case RTC_ERROR_PROCESSING_REQUEST:
	        	continueProcessing = onErrorProcessRequest();
	        	break;
	        // An unknown status calls no callback and returns false, so processing stops.
	        default:
	        	break;
	       }
		
		return continueProcessing;
	}
	
	/**
	 * Invalid version
	 * @return continue processing
	 */
	public boolean onInvalidVersion(){
		return false;
	}
	
	/**
	 * Invalid user map version
	 * @return continue processing
	 */
	public boolean onInvalidUserMapVersion() {
		return false;
	}
	
	/**
	 * User never joined
	 * @return continue processing
	 */
	public boolean onUserNeverJoined() {
		return false;
	}
	
	/**
	 * User no longer joined
	 * @return continue processing
	 */
	public boolean onUserNoLongerJoined() {
		return false;
	}
	
	/**
	 * User failed to join
	 * @return continue processing
	 */
	public boolean onUserFailedToJoin() {
		return false;
	}
	
	/**
	 * Error processing request
	 * @return continue processing
	 */
	public boolean onErrorProcessRequest() {
		return false;
	}
	
	/**
	 * Access blocked
	 * @return continue processing
	 */
	public boolean onAccessBlocked() {
		return false;
	}
	
	/**
	 * Action forbidden
	 * @return continue processing
	 */
	public boolean onActionForbidden() {
		return false;
	}
	
	/**
	 * Routing rejoin request
	 * @return continue processing
	 */
	public boolean onRoutingRejoinRequest() {
		return false;
	}
	
	/**
	 * Maximum room capacity
	 * @return continue processing
	 */
	public boolean onMaximumRoomCapacity() {
		return false;
	}
}
