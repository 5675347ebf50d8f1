package com.ibm.rtc.gateway.xmpp.auth;

/**
 * Carries the outcome of a SASL authentication step. Replies can be one of three different types,
 * specifically,
 * <p/>
 * <blockquote>
 * <p/>
 * <dl>
 * <dt><b>Challenge</b></dt>
 * <p/>
 * <dd>When a challenge type reply is generated, the reply will include the SASL challenge that must be returned to the client.</dd>
 * <p/>
 * <p/>
 * <dt><b>Failure</b></dt>
 * <p/>
 * <dd>A reply with a FAILURE type indicates that authentication has failed. In this case, the reply carries a cause
 * that names the SASL failure condition.</dd>
 * <p/>
 * <dt><b>Success</b></dt>
 * <p/>
 * <dd>A reply that carries a SUCCESS type indicates that authentication succeeded.</dd></dl></blockquote>
 */

public class Reply {

    /**
     * Indicates that authentication was successful.
     */

    public static final int SUCCESS = 3;

    /**
     * Indicates that authentication failed.
     */

    public static final int FAILURE = 2;

    /**
     * Indicates that authentication is to continue, and that more client interaction is required.
     */

    public static final int CHALLENGE = 1;

    /**
     * Unset cause and challenge stay null and print as "null" in toString.
     */
    private String challenge = null;
    private String cause = null;
    /**
     * The starting value -1 matches none of SUCCESS, FAILURE or CHALLENGE. setType stores any int
     * without checking it.
     */
    private int type = -1;

    /**
     * Returns the cause of a SASL failure.
     * 
     * @return The cause of a SASL failure.
     */
    public String getCause() {
        return (cause);
    }

    /**
     * Sets the cause of a SASL failure.
     * 
     * @param cause
     *            The cause of a SASL failure.
     */
    public void setCause(String cause) {
        this.cause = cause;
    }

    /**
     * Returns the SASL challenge or response.
     * 
     * @return The SASL challenge or response.
     */
    public String getChallenge() {
        return (challenge);
    }

    /**
     * Sets the SASL challenge or response.
     * 
     * @param challenge
     *            The SASL challenge or response.
     */
    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    /**
     * Returns the reply type. The value must be one of SUCCESS, FAILURE, or CHALLENGE.
     * 
     * @return The reply type.
     */
    public int getType() {
        return (type);
    }

    /**
     * Sets the reply type. The value must be one of SUCCESS, FAILURE, or CHALLENGE.
     * 
     * @param type
     *            The reply type.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns a string representation of the object.
     * 
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        // A failure whose cause is not-authorized and which has no challenge prints as
        // com.ibm.rtc.gateway.xmpp.auth.Reply[2,not-authorized,null].
        StringBuffer reply = new StringBuffer();

        reply.append("com.ibm.rtc.gateway.xmpp.auth.Reply");
        reply.append("[");
        reply.append(type);
        reply.append(",");
        reply.append(cause);
        reply.append(",");
        reply.append(challenge);
        reply.append("]");

        return (reply.toString());
    }
}
