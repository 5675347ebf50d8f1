package com.ibm.rtc.gateway.admin.model;

import java.util.List;

/**
 * An enumerable type for the transport.
 */
public final class Transport extends EnumerableType {
    
    /**
     * serial ID for this object
     */
    private static final long serialVersionUID = 2968019442262142062L;

    /**
     * Constructor.
     * 
     * @param access the String representation of the transport
     * @param enumValue the int value associated to the transport
     */
    private Transport(String access, int enumValue) {
        // The transport name and int are registered in this class's own tables; reusing a name or
        // int here would replace the earlier constant.
        super(access, enumValue);
    }

    /**
     * Get the Transport associated with a String.
     * 
     * @param typeName the String representation of the transport
     * @return the Transport associated with typeName
     */
    public static final Transport decode(String typeName) {
        // Matching is on the exact string "TCP", "TLS" or "UDP"; any other string, including lower
        // case, returns null.
        return (Transport) EnumerableType
                .decode(typeName, Transport.class);
    }

    /**
     * Get the Transport associated with an int.
     * 
     * @param enumValue the int representation of the transport
     * @return the Transport associated with enumValue
     */
    public static final Transport decode(int enumValue) {
        // Only 0, 1 and 2 are registered; any other int returns null.
        return (Transport) EnumerableType.decode(enumValue, Transport.class);
    }

    /**
     * Get all Transports.
     * 
     * @return an array of Transport; one for each type known
     */
    public static final Transport[] getTypes() {
        List typeList = EnumerableType.getTypesList(Transport.class);
        // The array holds TCP, TLS and UDP in unspecified order.
        return (Transport[]) typeList.toArray(new Transport[typeList.size()]);
    }

    /**
     * Transport types.
     */
    public static final Transport TCP = new Transport("TCP", 0);
    public static final Transport TLS = new Transport("TLS", 1);
    public static final Transport UDP = new Transport("UDP", 2);
}
