/*
 * An exception carrying the HTTP response of a failed login; only the response reaches the
 * superclass.
 */
package com.ibm.rtc.client.http;

public class LoginException extends BaseException {


    private static final long serialVersionUID = -1044998840545377940L;

    protected LoginException(HttpResponseWrapper response, String message) {
        super(response);
        
    }

}
