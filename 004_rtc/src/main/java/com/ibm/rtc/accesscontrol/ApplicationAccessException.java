/*
 * Carries an access failure as an HTTP-style status code, the session it concerns and an optional
 * reason code, next to the message passed to Throwable. It extends Throwable rather than
 * Exception, so a catch of Exception does not catch it; callers must catch it by name or as
 * Throwable. The constants pair each status with a default message that getStatusMessage returns.
 */
package com.ibm.rtc.accesscontrol;

public class ApplicationAccessException extends Throwable
{
    private static final long serialVersionUID = -3876634870099510076L;

    /**
     * The status values are standard HTTP status codes: 400 bad request, 401 unauthorized, 403
     * forbidden, 404 not found, 409 conflict, 410 gone and 500 server error.
     */
    public static final int GENERAL = 400;
    public static final String GENERAL_NONCE_NOT_SUPPLIED = "Rtc4web-Nonce was not supplied.";
    public static final String GENERAL_NONCE_INVALID = "Rtc4web-Nonce is invalid";
    public static final String GENERAL_ACCESS_DENIED = "Access to session denied";
    public static final int UNAUTHORIZED = 401;
    public static final String UNAUTHORIZED_MESSAGE = "Password necessary upon joining this session, may have changed.";
    public static final int FORBIDDEN = 403;
    public static final String FORBIDDEN_MESSAGE = "You do not have access to this session.";
    public static final String ACTION_FORBIDDEN_MESSAGE = "You do not have permission to take this action.";
    public static final int NOT_FOUND = 404;
    public static final String NOT_FOUND_MESSAGE = "The session is invalid.";
    public static final int CONFLICT = 409;
    public static final String CONFLICT_MESSAGE = "The password supplied is invalid.";
    public static final int GONE = 410;
    public static final String GONE_MESSAGE = "The session no longer exists.";
    public static final int SERVER_ERROR = 500;
    public static final String SERVER_ERROR_MESSAGE = "An unknown server error has been encountered.";

    final int statusCode;
    final String sessionId;
    final int reasonCode;

    public ApplicationAccessException(int statusCode, String message, String sessionId, int reasonCode)
    {
        super(message);
        this.statusCode = statusCode;
        this.sessionId = sessionId;
        this.reasonCode = reasonCode;
    }

    public ApplicationAccessException(int statusCode, String message, String sessionId)
    {
        super(message);
        this.statusCode = statusCode;
        this.sessionId = sessionId;
        // Zero stands for no reason code.
        this.reasonCode = 0;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Returns the default text for the status code, not the message given to the constructor;
     * GENERAL (400) and any other unlisted code give null, so the nonce messages are only
     * reachable through getMessage.
     */
    public String getStatusMessage()
    {
        String retval = null;
        switch (statusCode)
        {
        case UNAUTHORIZED:
            retval = UNAUTHORIZED_MESSAGE;
            break;
        case FORBIDDEN:
            retval = FORBIDDEN_MESSAGE;
            break;
        case NOT_FOUND:
            retval = NOT_FOUND_MESSAGE;
            break;
        case CONFLICT:
            retval = CONFLICT_MESSAGE;
            break;
        case GONE:
            retval = GONE_MESSAGE;
            break;
        case SERVER_ERROR:
            retval = SERVER_ERROR_MESSAGE;
            break;
        }
        return retval;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }
}
