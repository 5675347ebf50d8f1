package com.ibm.rtc.gateway.xmpp.util;

import com.ibm.rtc.gateway.xmpp.auth.TLSHandler;

import java.util.Properties;

/**
 * The XMPP settings of the class-path file xmpp.properties, as TLSHandler loads them.
 */
public class XMPPConfigRdr {

    private static final XMPPConfigRdr _instance = new XMPPConfigRdr();

    public static XMPPConfigRdr getInstance() {
        return _instance;
    }

    /**
     * Read through TLSHandler rather than loaded here, so these settings and the TLS setup come
     * from the same place.
     */
    public Properties getProperties() {
        return TLSHandler.getProperties();
    }

    /**
     * Also answered by TLSHandler.
     */
    public static boolean isRunningInsideWAS() {
        return TLSHandler.isRunningInsideWAS();
    }
}
