package com.ibm.rtc.client.meeting.url;

import com.ibm.rtc.client.http.BaseException;
import com.ibm.rtc.client.http.HttpResponseWrapper;

/**
 * Thrown when the realtime server returns an unexpected status, with a message
 * that provides a summary of what was returned.
 */
public class UrlShareException extends BaseException {

    /**
     * Fixed value, so serialized forms stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 8637835909886007762L;

    /**
     * Status and text details come from the wrapped response through BaseException.
     */
    public UrlShareException(HttpResponseWrapper response) {
        super(response);
    }
}
