// Stand-in for the community server toolkit: texts of the error codes that the in-process community gives.
package com.pelrara.sametime.core.constants;

public final class STError {
    public static final int ST_OK = 0;
    public static final int ST_CONNECT_HOST_UNREACHABLE = 0x80000001;
    public static final int ST_CONNECT_ERROR = 0x80000002;
    public static final int ST_USER_NOT_FOUND = 0x80000005;
    public static final int ST_SERVICE_NOT_AVAILABLE = 0x8000000C;
    public static final int ST_NOT_LOGGED_IN = 0x80000010;
    public static final int ST_CHANNEL_CLOSED = 0x80000020;

    private STError() {
    }

    public static String getMessageString(int code) {
        switch (code) {
            case ST_OK: return "Success";
            case ST_CONNECT_HOST_UNREACHABLE: return "Server unreachable";
            case ST_CONNECT_ERROR: return "Connection lost";
            case ST_USER_NOT_FOUND: return "User or service not found";
            case ST_SERVICE_NOT_AVAILABLE: return "Service not available";
            case ST_NOT_LOGGED_IN: return "Not logged in";
            case ST_CHANNEL_CLOSED: return "Channel closed";
            default: return "Error 0x" + Integer.toHexString(code);
        }
    }
}
