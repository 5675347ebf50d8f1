package com.ibm.rtc.servlet;

import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * This class encapsulates methods used to construct and return error messages.
 */
public abstract class ResponseFactory {
	
    //
	// Strings use as JSON keys in response messages exchanged with the client :
	//
	
	/** The version number of RTC session presence protocol being used to support the Web service request. */
    private static final String VERSION_KEY    = "version";
    /** Status codes indicate whether an error occurred, and if so, the nature of that error. */
    private static final String STATUS_KEY     = "status";
    /** A description of the Status code. */
    private static final String REASON_KEY     = "reason";
    /** The session ID of the client generating this status. */
    private static final String SESSION_ID     = "sessionId";
    

    /** The version number of RTC session presence Web Service Protocol. */
    private final static Float RTC4WEB_VERSION = Float.valueOf("1.1");
    
    /**
     * The "Session Presence" return values. 
     * These are used by the client and server subsystems
     */
    public enum Status 
    {
    	/**
    	 * OK status - no error.
    	 */
    	OK                                  (  0, "OK"),
    	/**
    	 * RTC types
    	 */
    	RTC_INVALID_VERSION                 (  1, "RTC01 Invalid Version detected: [{0}]"),
    	RTC_INVALID_USER_MAP_VERSION        (  2, "RTC02 Invalid UserMap version detected: [{0}]"),
    	RTC_USER_NEVER_JOINED               (  3, "RTC03 User[{0}] JSESSIONID[{1}] is requesting update, but has never been in any sessions"),
    	RTC_USER_NO_LONGER_JOINED           (  4, "RTC04 User[{0}] JSESSIONID[{1}] is requesting update, but no longer in any sessions"),
    	RTC_USER_FAILED_TO_JOIN             (  5, "RTC05 User[{0}] failed to join, exception[{1}]"),
    	RTC_ERROR_PROCESSING_REQUEST        (  6, "RTC06 Exception processing request [{0}]"),
    	/**
    	 * LIST types
    	 */
    	LIST_UNKNOWN_REQUEST                ( 17, "LIST01 Unhandled request [{0}]"),
    	LIST_ERROR_PROCESSING_REQUEST       ( 18, "LIST02 Exception processing request [{0}]"),
    	LIST_INVALID_FORMAT_REQUEST         ( 19, "LIST03 Invalid Format request [{0}]"),
    	/**
    	 * MAP types
    	 */
    	MAP_UNKNOWN_REQUEST                 ( 33, "MAP01 Unhandled request [{0}]"),
    	MAP_ERROR_PROCESSING_REQUEST        ( 34, "MAP02 Exception processing request [{0}]"),
    	MAP_INVALID_FORMAT_REQUEST          ( 35, "MAP03 Invalid Format request [{0}]"),
    	/**
    	 * CHANNEL types
    	 */
    	CHANNEL_UNKNOWN_REQUEST             ( 49, "CHAN01 Unhandled request [{0}]"),
    	CHANNEL_ERROR_PROCESSING_REQUEST    ( 50, "CHAN02 Exception processing request [{0}]"),
    	CHANNEL_INVALID_FORMAT_REQUEST      ( 51, "CHAN03 Invalid Format request [{0}]"),
    	/**
    	 * ACCESS types
    	 */
    	USER_HAS_NO_ACCESS                  ( 65, "ACCESS01 user[{0}] does not have access[{1}]"),
    	USER_NO_LONGER_AUTHENTIC            ( 66, "ACCESS02 user[{0}] is no longer authentic"),
    	USER_LOGGED_IN_ELSEWHERE            ( 67, "ACCESS03 user[{0}] ejected, same user joined from a different instance"),
    	SESSION_LOCKED                      ( 68, "ACCESS04 user[{0}] can not join locked session[{1}]"),
    	USER_EJECTED                        ( 69, "ACCESS05 user[{0}] ejected from session[{1}] because {2}"),
    	SESSION_ENDED                       ( 70, "ACCESS06 user[{0}] removed from session[{1}] because {2}"),
    	ACCESS_BLOCKED                      ( 71, "ACCESS07 user[{0}] has been blocked from joining session[{1}]"),
    	/**
    	 * Numbers are grouped in blocks of sixteen per category: RTC from 0, LIST from 17, MAP
    	 * from 33, CHANNEL from 49, ACCESS from 65. Clients see only the number and text, so
    	 * existing values must not be reused.
    	 */
    	NOT_ALLOWED                         ( 72, "ACCESS08 user[{0}] does not have permission to take action [{1}]");
    	
    	private final int status;
    	private final String reason;
    	
    	private Status( int s, String r) {
    		status = s;
    		reason = r;
    	}
    	
		int getStatus() {
			return status;
		}
    	
		String getReason() {
			return reason;
		}
    }
    
    /** OK response to send to client when everything is happy. */
    private volatile static String okResponse =null;
    private static Object mutex = new Object();
    
    /**
     * This returns the OK response string without any variable parts.
     * This is used by the various request processing methods to signal 
     * that no errors occurred.
     * @return JSON formatted OK response.
     */
    public static String getOKStatus() {
    	// Double-checked locking; the field is volatile so a thread that sees it non-null also
    	// sees the finished string. The body never varies, so it is built once and shared.
    	if (okResponse == null) {
    		synchronized(mutex) {
	        	if (okResponse == null) {
	        		try {
	        			OrderedJSONObject json  = new OrderedJSONObject();
	    		        json.put(         VERSION_KEY, RTC4WEB_VERSION );
	    		        json.put(          STATUS_KEY, Status.OK.getStatus() );
	    		        json.put(          REASON_KEY, Status.OK.getReason() );
	    			    okResponse = json.serialize(true);
	        		} catch (IOException ioexc) {
	        			ioexc.printStackTrace();
	        		}
	        	}
    		}
    	}
        return okResponse;
    }
    
	public static String createErrorStatus(Status status, Object...args)
	{
		return createErrorStatus(null, status, args);
	}

	public static String createErrorStatus( String sid,
			                                Status status, 
			                                Object ... args)
	{
		String errstat = null;
		
		try {
		   // construct JSON response for the errors
		   OrderedJSONObject json = new OrderedJSONObject();
		   json.put(VERSION_KEY, RTC4WEB_VERSION );

		   // The session id key is written only when an id is given, between version and status,
		   // since the object keeps insertion order.
		   if (sid != null) {
			   json.put(SESSION_ID, sid);
		   }
		   json.put(STATUS_KEY, status.getStatus());
		   
		   // Arguments fill the {0}, {1}, {2} slots of the reason in order; missing ones stay as
		   // literal placeholders and extra ones are ignored.
		   String msg = MessageFormat.format(status.getReason(), args);
		   json.put(REASON_KEY, msg);
		   
	       errstat = json.serialize(true);
		} catch (IOException ioexc) {
			ioexc.printStackTrace();
		}
		
		return errstat;
	}
		
	/**
	 * All response messages are in JSON format. 
	 * @return the JSON content type
	 */
	public static String getContentType() {
		return "application/json";
	}
}
