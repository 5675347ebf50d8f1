/*
 * Implements javax.security.sasl.SaslClient with fixed results. getMechanismName,
 * evaluateChallenge, wrap, unwrap and getNegotiatedProperty return null; hasInitialResponse and
 * isComplete return false; dispose does nothing.
 */
package com.ibm.rtc.gateway.xmpp.xml.stanzas;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

public class XMPPSaslClient implements SaslClient {
    @Override // javax.security.sasl.SaslClient
    public String getMechanismName() {
        return null;
    }

    @Override // javax.security.sasl.SaslClient
    public boolean hasInitialResponse() {
        return false;
    }

    @Override // javax.security.sasl.SaslClient
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        return null;
    }

    @Override // javax.security.sasl.SaslClient
    public boolean isComplete() {
        return false;
    }

    @Override // javax.security.sasl.SaslClient
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        return null;
    }

    @Override // javax.security.sasl.SaslClient
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        return null;
    }

    @Override // javax.security.sasl.SaslClient
    public Object getNegotiatedProperty(String propName) {
        return null;
    }

    @Override // javax.security.sasl.SaslClient
    public void dispose() throws SaslException {
    }
}
