/*
 * An exception that carries the HTTP response of a failed room request. Its JSON body is read
 * again on each call to derive an error code, a reason text and a parameter name, and getMessage
 * appends all three to the base message.
 */
package com.ibm.rtc.client.meeting.room;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

public class RoomException extends BaseException {

	private static final long serialVersionUID = -6751684212129770198L;
	private static final String REASON_KEY = "reason";
	private static final String ERROR_CODE_KEY = "errorCode";
	private static final String PARAM_NAME_KEY = "parameter";
	
	/**
	 * These codes are compared with the errorCode number the server puts in an error body;
	 * UNDEFINED_ERROR is returned when no code can be found.
	 */
	public static final int UNDEFINED_ERROR = -1;
	public static final int INSUFFICIENT_PASSWORD_ERROR = 0; 
	public static final int INVALID_USERID_ERROR = 1; 
	public static final int ROOM_MIGRATION_ERROR = 2; 
	public static final int MAXIMUM_LIMIT_EXCEEDED_ERROR = 3; 
	public static final int DANGEROUS_CONTENT_ERROR = 4; 
	public static final int MISSING_SECURITY_TOKEN_ERROR = 5;
	public static final int INSUFFICIENT_ACCESS_ERROR = 6;
	public static final int INVALID_PARAMETER_ERROR = 7;
	public static final int CONFLICTING_ROOM_NAME = 8;
	public static final int USER_NOT_AUTHENTIC = 9;

	protected RoomException(HttpResponseWrapper response) {
		super(response);
	}
	
	@Override 
	public String getMessage() {
		return super.getMessage()+ " ErrorCode:"+getErrorCode()+" ParameterName:"+getParameterName()+" ReasonText:"+getReasonText();
	}
	
	public int getHttpStatusCode() { 
		return getHttpResponse().getStatus();
	}
	
	/**
	 * Returns UNDEFINED_ERROR when there is no response or its body is not JSON. The errorCode
	 * value is parsed from its string form, so a body with errorCode 7 gives
	 * INVALID_PARAMETER_ERROR.
	 */
	public int getErrorCode() { 
		int errorCode = UNDEFINED_ERROR;
		if (getHttpResponse() != null) { 
			JSONObject error = getHttpResponse().getBodyAsJson();
			if (error != null) {
				Object errorCodeValue = error.get(ERROR_CODE_KEY);
				if (errorCodeValue != null) {
					errorCode = (int) Long.valueOf(errorCodeValue.toString()).longValue();
				} else { 
					// if there is no error code then try to interpret it from the status code
					int status = getHttpResponse().getStatus();
					// With no errorCode in the body, status 409 maps to CONFLICTING_ROOM_NAME (8);
					// any other status stays UNDEFINED_ERROR.
					if (status == 409) {
						errorCode = CONFLICTING_ROOM_NAME;
					}
				}
			}
		}
		return errorCode;
	}
	
	public String getReasonText() { 
		String reason = null;
		if (getHttpResponse() != null) { 
			JSONObject json = getHttpResponse().getBodyAsJson();
			if (json != null) {
				reason =(String) json.get(REASON_KEY);
				// Falls back to the description key when the body has no reason, and returns null
				// if neither key exists.
				if (reason == null) {
					reason = (String) json.get("description");
				}
			}
		}
		return reason;
	}
	
	public String getParameterName() { 
		String parameterName = null;
		if (getHttpResponse() != null) {
			JSONObject json = getHttpResponse().getBodyAsJson();
			if (json != null) {
				// Null when the response, its JSON body or the parameter key is missing.
				parameterName =(String) json.get(PARAM_NAME_KEY);
			}
		}
		return parameterName;
	}
}
