/*
 * Carries the fields of a SASL digest response and renders them as one comma-separated name=value
 * string. A response can be started from a ChallengeMessage, which supplies realm, nonce, qop,
 * maxbuf, charset, cipher and auth-param. It can also be filled from parsed pairs through
 * setParam, which stores the client-side names here and hands every other name to DigestMessage.
 * toString rebuilds the shared buffer on each call and writes only non-null values, in a fixed
 * order, through writeParam.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

public class ResponseMessage extends DigestMessage {
    private String username;
    private String cnonce;
    private String nonceCount;
    private String servType;
    private String host;
    private String servName;
    private String digestURI;
    private String response;
    private String authzid;
    /**
     * Output buffer shared by toString and writeParam. toString replaces it on every call, so
     * writeParam relies on toString having created it first, and getBuf returns the buffer from
     * the most recent rendering.
     */
    private StringBuffer buf;
    private static final int cnonceCount = 1;

    public String getAuthzid() {
        return this.authzid;
    }

    public void setAuthzid(String authzid) {
        this.authzid = authzid;
    }

    public String getCnonce() {
        return this.cnonce;
    }

    public void setCnonce(String cnonce) {
        this.cnonce = cnonce;
    }

    public String getDigestURI() {
        return this.digestURI;
    }

    public void setDigestURI(String digestURI) {
        this.digestURI = digestURI;
    }

    public String getNonceCount() {
        return this.nonceCount;
    }

    public void setNonceCount(String nonceCount) {
        this.nonceCount = nonceCount;
    }

    public String getResponse() {
        return this.response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public StringBuffer getBuf() {
        return this.buf;
    }

    public void setBuf(StringBuffer buf) {
        this.buf = buf;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getServName() {
        return this.servName;
    }

    public void setServName(String servName) {
        this.servName = servName;
    }

    public String getServType() {
        return this.servType;
    }

    public void setServType(String servType) {
        this.servType = servType;
    }

    /**
     * Each of the three constructors sets servType to xmpp, so no setter call is needed for that
     * default.
     */
    public ResponseMessage() {
        this.servType = "xmpp";
    }

    public ResponseMessage(String value) {
        super(value);
        this.servType = "xmpp";
    }

    /**
     * The challenge must not be null. Only these seven values are copied, so username, cnonce, nc,
     * digest-uri, response and authzid stay null, and toString omits them until they are set.
     */
    public ResponseMessage(ChallengeMessage challenge) {
        this.servType = "xmpp";
        setAuthParam(challenge.getAuthParam());
        setCharset(challenge.getCharset());
        setCipher(challenge.getCipher());
        setMaxbuf(challenge.getMaxbuf());
        setNonce(challenge.getNonce());
        setQop(challenge.getQop());
        setRealm(challenge.getRealm());
    }

    /**
     * Names are matched case-sensitively. nc and digest-uri are the wire names for nonceCount and
     * digestURI, and any name not listed here falls through to DigestMessage.
     */
    @Override // com.ibm.rtc.gateway.xmpp.xml.stanzas.DigestMessage
    public void setParam(String param, String value) {
        if (param.equals("username")) {
            this.username = value;
        } else if (param.equals("response")) {
            this.response = value;
        } else if (param.equals("cnonce")) {
            this.cnonce = value;
        } else if (param.equals("authzid")) {
            this.authzid = value;
        } else if (param.equals("digest-uri")) {
            this.digestURI = value;
        } else if (param.equals("nc")) {
            this.nonceCount = value;
        } else {
            super.setParam(param, value);
        }
    }

    private String computeResponse() {
        String response = null;
        computeA1();
        return null;
    }

    private String computeA1() {
        return null;
    }

    private String computeA2() {
        return null;
    }

    /**
     * Example: with username u, nonce n and nc 00000001, and every other value null, the result is
     * username="u",nonce="n",nc=00000001, because nc is written without quotes.
     */
    public String toString() {
        this.buf = new StringBuffer();
        writeParam("username", getUsername(), true);
        writeParam("realm", getRealm(), true);
        writeParam("nonce", getNonce(), true);
        writeParam("cnonce", getCnonce(), true);
        writeParam("nc", getNonceCount(), false);
        writeParam("qop", getQop(), false);
        writeParam("digest-uri", getDigestURI(), true);
        writeParam("response", getResponse(), false);
        writeParam("maxbuf", getMaxbuf(), false);
        writeParam("charset", getCharset(), false);
        writeParam("cipher", getCipher(), false);
        writeParam("authzid", getAuthzid(), true);
        writeParam("auth-param", getAuthParam(), false);
        return this.buf.toString();
    }

    /**
     * When quote is true, the value is wrapped in double quotes; the value itself is appended as
     * given.
     */
    private void writeParam(String name, String value, boolean quote) {
        if (value != null) {
            // The comma depends on the buffer length, not on the parameter's position, so skipped
            // null values never leave a leading or doubled comma.
            if (this.buf.length() > 0) {
                this.buf.append(",");
            }
            this.buf.append(name).append("=");
            if (quote) {
                this.buf.append("\"");
            }
            this.buf.append(value);
            if (quote) {
                this.buf.append("\"");
            }
        }
    }

    private void writeQDText(String name, String value) {
    }
}
