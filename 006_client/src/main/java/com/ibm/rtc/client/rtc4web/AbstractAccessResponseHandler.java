package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Maps the access status codes 65 to 75 in the JSON body to overridable callbacks, each returning
 * false by default.
 */
public abstract class AbstractAccessResponseHandler extends AbstractResponseHandler {

	// Access specific error codes
	public static final int USER_HAS_NO_ACCESS = 65; // 0x41 The user does not have access to Rtc4Web functionality
	public static final int USER_NO_LONGER_AUTHENTIC = 66; // 0x42 The user's previous authentication has expired
	public static final int USER_LOGGED_IN_ELSEWHERE = 67; // 0x43 The user cannot perform in the RTC session, as it has logged in elsewhere.
	public static final int SESSION_LOCKED = 68; // 0x44 A session is locked. A user attempting to join a locked session receives this message.
	public static final int USER_EJECTED = 69; // 0x45 The user has been ejected from the RTC session
	public static final int SESSION_ENDED = 70; // 0x46 The RTC session has ended.
	public static final int ACCESS_BLOCKED = 71; // 0x47 The access to service is blocked.
	public static final int NOT_ALLOWED = 72; // 0x48 The user attempted to perform a forbidden operation
	public static final int ROUTING_REJOIN_REQUEST = 73; // 0x49 The user needs to requery the discovery service to rejoin.
	public static final int MAXIMUM_ROOM_CAPACITY = 74; // 0x4a The RTC instance is at its maximum room capacity for this user 
	public static final int MAXIMUM_SERVER_CAPACITY = 75; // 0x4b The RTC server is at its maximum capacity for Rtc4Web traffic. The user can try the request later.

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
	        case USER_HAS_NO_ACCESS:
	            continueProcessing = onNoAccess();
	            break;
	        case USER_NO_LONGER_AUTHENTIC:
	        	continueProcessing = onNoLongerAuthentic();
	        	break;
	        case USER_LOGGED_IN_ELSEWHERE:
	        	continueProcessing = onLoggedInElsewhere();
	        	break;
	        case SESSION_LOCKED:
	        	continueProcessing = onSessionLocked();
	        	break;
	        case USER_EJECTED:
	        	continueProcessing = onUserEjected();
	        	break;
	        case SESSION_ENDED:
	        	continueProcessing = onSessionEnded();
	        	break;
	        case ACCESS_BLOCKED:
	        	continueProcessing = onAccessBlocked();
	        	break;
	        case NOT_ALLOWED:
	        	continueProcessing = onActionForbidden();
	        	break;
	        case ROUTING_REJOIN_REQUEST:
	        	continueProcessing = onRoutingRejoinRequest();
	        	break;
	        case MAXIMUM_ROOM_CAPACITY:
	        	continueProcessing = onMaximumRoomCapacity();
	        	break;
	        // Every unmatched status, including MAXIMUM_SERVER_CAPACITY, falls through to
	        // onMaximumRoomCapacity.
	        default:
	        	continueProcessing = onMaximumRoomCapacity();
	        	break;
	    }
		
		return continueProcessing;
	}
	
	/**
	 * No access
	 * @return continue processing
	 */
	public boolean onNoAccess(){
		return false;
	}
	
	/**
	 * No longer authentic
	 * @return continue processing
	 */
	public boolean onNoLongerAuthentic(){
		return false;
	}
	
	/**
	 * Logged in elsewhere
	 * @return continue processing
	 */
	public boolean onLoggedInElsewhere(){
		return false;
	}
	
	/**
	 * Session locked
	 * @return continue processing
	 */
	public boolean onSessionLocked(){
		return false;
	}
	
	/**
	 * User ejected
	 * @return continue processing
	 */
	public boolean onUserEjected(){
		return false;
	}
	
	/**
	 * Session ended
	 * @return continue processing
	 */
	public boolean onSessionEnded(){
		return false;
	}
	
	/**
	 * Access blocked
	 * @return continue processing
	 */
	public boolean onAccessBlocked(){
		return false;
	}
	
	/**
	 * Action forbidden
	 * @return continue processing
	 */
	public boolean onActionForbidden(){
		return false;
	}
	
	/**
	 * Routing rejoin request
	 * @return continue processing
	 */
	public boolean onRoutingRejoinRequest(){
		return false;
	}
	
	/**
	 * Maximum room capacity
	 * @return continue processing
	 */
	public boolean onMaximumRoomCapacity(){
		return false;
	}
}
