package com.ibm.rtc.client.meeting.annotations;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Class representing an exception from the annotations service
 */
public class AnnotationsException extends BaseException {
	/**
	 * Fixed serial form for this exception type.
	 */
	private static final long serialVersionUID = -909107823618867724L;

	private String sid;       //Session Id
	/**
	 * Null when the constructor without a document id is used.
	 */
	private String docId = null;
	
	/**
	 * Create an exception
	 * @param sid A meeting session identifier
	 * @param response Response from the server
	 */
	protected AnnotationsException(String sid, HttpResponseWrapper response) {
		super(response);
		this.sid = sid;
	}

	/**
	 * Create an exception
	 * @param sid A meeting session identifier
	 * @param docId A document identifier
	 * @param response Response from the server
	 */
	protected AnnotationsException(String sid, String docId, HttpResponseWrapper response) {
		super(response);
		this.sid = sid;
		this.docId = docId;
	}

	
	/**
	 * Returns the session associated with the exception
	 * @return String
	 */
	public String getSessionId() {
		return this.sid;
	}

	/**
	 * Returns the document id associated with the exception
	 * @return String
	 */
	public String getDocumentId() {
		return this.docId;
	}
	
	/**
	 * Returns exception status code
	 * @return int
	 */
	public int getHttpStatus() {
		return this.getStatusCode();
	}
	
	/**
	 * Returns a description of the error based on the HTTP status
	 * @return String
	 */
	public String getDescription() {
		String desc = null;
		
		// Only 404, 413 and 500 have specific texts; every other status falls through to the
		// generic message.
		switch (this.getHttpStatus()) {
		case 404:
			desc = "Session unavailable/not found";
			break;
			
		case 413:
			desc = "File exceeded maximum upload size.";
			break;

		case 500:
			desc = "Internal Server error";
			break;
			
		default:
			desc = "Unknown error occurred";
		}
		
		return desc;
	}

}
