/*
 * Constant strings for SIP method names, header names, header values, content types and session
 * attribute keys, shared across the gateway's SIP code. For example, SipResolver reads the Via
 * headers by passing SIP_MSG_VIA_HEADER to request.getHeaders. Constants without the public
 * modifier are visible only inside this package.
 */
package com.ibm.rtc.gateway.sip;

public class SipConstants {
    /**
     * SIP Method constants
     */
    public static final String SIP_METHOD_REGISTER = "REGISTER";
    /**
     * Each method string must match the request method exactly, since SIP method names are
     * case-sensitive.
     */
    public static final String SIP_METHOD_INVITE = "INVITE";
    public static final String SIP_METHOD_ACK = "ACK";
    public static final String SIP_METHOD_OPTIONS = "OPTIONS";
    public static final String SIP_METHOD_BYE = "BYE";
    public static final String SIP_METHOD_CANCEL = "CANCEL";
    public static final String SIP_METHOD_PRACK = "PRACK";
    public static final String SIP_METHOD_INFO = "INFO";
    public static final String SIP_METHOD_SUBSCRIBE = "SUBSCRIBE";
    public static final String SIP_METHOD_NOTIFY = "NOTIFY";
    public static final String SIP_METHOD_MESSAGE = "MESSAGE";
    public static final String SIP_METHOD_PUBLISH = "PUBLISH";
    public static final String SIP_METHOD_REFER = "REFER";

    /**
     * The "tag" parameter on the To and From headers identifies each end of a SIP dialog.
     */
    static final String TAG = "tag";

    /**
     * SIP Message constants
     */
    public static final String SIP_MSG_EVENT_HEADER = "Event";
    public static final String SIP_MSG_EVENT_PRESENCE_TYPE = "presence"; 
    public static final String SIP_MSG_SUBSCRIPTION_STATE_HEADER = "Subscription-State";
    /**
     * The value ends in "expires=", so callers append the seconds to it; appending 3600 gives
     * "active;expires=3600".
     */
    public static final String SIP_MSG_SUBSCRIPTION_STATE_ACTIVE = "active;expires=";
    public static final String SIP_MSG_SUBSCRIPTION_STATE_ACTIVE_WITHOUT_EXPIRES = "active";
    /**
     * A complete value with expires set to zero, so nothing needs to be appended.
     */
    public static final String SIP_MSG_SUBSCRIPTION_STATE_TERMINATED = "terminated;expires=0;reason=timeout";
    /**
     * The trailing semicolon is part of the value, so an exact comparison with a bare "terminated"
     * state does not match it.
     */
    public static final String SIP_MSG_TERMINATED = "terminated;";
    public static final String SIP_MSG_ACCEPT_HEADER = "Accept";
    public static final String SIP_MSG_PIDF_CONTENT_TYPE = "application/pidf+xml";
    public static final String SIP_MSG_VIA_HEADER = "Via";
    public static final String SIP_MSG_MIN_EXPIRES_HEADER = "Min-Expires";
    public static final String SIP_MSG_XML_CONTENT_TYPE = "application/xml";
    public static final String SIP_MSG_SDP_CONTENT_TYPE = "application/sdp";
    public static final String SIP_MSG_COMPOSING_CONTENT_TYPE = "application/im-iscomposing+xml";
    public static final String SIP_START_TYPING_CONTENT_TYPE = "start.typing";
    public static final String SIP_MSG_MESSAGE_CONTENT_TYPE = "text/plain";
    /**
     * Differs from the plain text type only by its charset parameter, so an exact string match
     * against one does not match the other.
     */
    public static final String SIP_MSG_MESSAGE_CONTENT_TYPE_WITH_UTF8_CHARSET = "text/plain;charset=UTF-8";
    public static final String SIP_CONTENT_ENCODING_HEADER = "Content-Encoding";
    public static final String UTF_16_ENCODING = "UTF-16";

    /**
     * SIP Session Attributes constants for message signal
     */
    public static final String IS_KEEP_ALIVE_APPLICATION = "isSignalApplication";
    public static final String SIP_SUBSCRIPTION_ATTR = "SIP_SUBSCRIPTION_FLAG";

    static final String COMMUNITY_NAME = "COMMUNITY_NAME";
    public static final String RTC_GW_SESSIONID = "RTC_GW_SESSIONID";
    public static final String SIP_MSG_REASON_HEADER = "Reason";
    static final String SIP_EVENT_TO_KEEP = "EVENT_TO_KEEP";

    /**
     * Attribute key; the constant name and its string differ.
     */
    public static final String EXPIRATION_TIME_ATTRIBUTE = "EXPIRATION_TIME";
}
