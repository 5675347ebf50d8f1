package com.ibm.rtc.gateway.admin.model;

import java.util.List;

/**
 * An enumerable type for determining the protocol type.
 */
public final class ProtocolType extends EnumerableType {

    /**
     * Constructor.
     * 
     * @param type The String value of the protocol
     * @param enumValue - The int value of the protocol
     */
    private ProtocolType(String type, int enumValue) {
        super(type, enumValue);
    }

    /**
     * Get the type associated with a String.
     * 
     * @param type The protocol to decode
     * @return The decoded protocol
     */
    public static ProtocolType decode( String type ) {
        // Matching is on the exact string, since the names are stored as given, such as "XMPP";
        // "xmpp" returns null.
        return (ProtocolType) EnumerableType.decode(type, ProtocolType.class);
    }

    /**
     * Get the type associated with an int.
     * @param enumValue The int value representing the decoded protocol
     * @return The protocol type corresponding to the decoded enumValue
     */
    public static ProtocolType decode( int enumValue ) {
        // The ints run 0 to 5 although they are declared out of order; any other value returns
        // null.
        return (ProtocolType) EnumerableType.decode(enumValue, ProtocolType.class);
    }

    /**
     * Get all types.
     * @return an array containing all enumerated protocol types
     */
    public static final ProtocolType[] getTypes() {
        List typeList = EnumerableType.getTypesList(ProtocolType.class);
        // The element order is unspecified; sort by getEnumValue if a stable order such as VP,
        // RTCSIP, STSIP is needed.
        return (ProtocolType[]) typeList.toArray(new ProtocolType[typeList.size()]);
    }
    
    /**
     * Protocol types.
     */
    public static final ProtocolType STSIP = new ProtocolType("STSIP",   2);
    public static final ProtocolType VP =    new ProtocolType("VP",      0);
    public static final ProtocolType AOL =   new ProtocolType("AOL",     3);
    public static final ProtocolType YAHOO = new ProtocolType("YAHOO",   4);
    public static final ProtocolType RTCSIP = new ProtocolType("RTCSIP", 1);
    public static final ProtocolType XMPP    = new ProtocolType("XMPP",     5);
    
}
