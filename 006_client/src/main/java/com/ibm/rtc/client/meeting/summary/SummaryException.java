package com.ibm.rtc.client.meeting.summary;

import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Thrown when the Summary Service returns an unexpected status, with a message that
 * provides a summary of what was returned
 */

public class SummaryException extends Exception {
    
	/**
	 * Fixed value, so serialized forms stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 4145823288189779470L;
    // the final http response
    private HttpResponseWrapper resp = null;

    /**
     * The response must not be null, since every accessor below dereferences it.
     */
    public SummaryException(HttpResponseWrapper resp) {
        this.resp = resp;
    }

    /**
     * returns the response obtained from the Summary Service
     */
    public HttpResponseWrapper getHttpResponse() {
        return resp;
    }

    /**
     * returns the status code obtained from the Summary Service
     */
    public int getStatusCode() {
        return resp.getStatus();
    }

    /**
     * returns the status text obtained from the Summary Service
     */
    public String getStatusText() {
        return resp.getStatusText();
    }

    /**
     * provides a detail for this exception
     */
    @Override
    public String getMessage() {
        // The message is the response's own text, so logs show what the service returned.
        return resp.toString();
    }

    @Override
    public String toString() {
        return resp.toString();
    }
}
