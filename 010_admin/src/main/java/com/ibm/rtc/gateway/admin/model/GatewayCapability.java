package com.ibm.rtc.gateway.admin.model;

import java.util.List;

/**
 * An enumerable type representing the available capabilities.
 */
public final class GatewayCapability extends EnumerableType {

    /**
     * serial ID for this object
     */
    private static final long serialVersionUID = 3076899540465133634L;

    /**
     * Constructor.
     * 
     * @param type - the String representation of the type
     * @param enumValue the int value associated to the type
     */
    private GatewayCapability(String type, int enumValue) {
        // Each new constant registers its name and int in the per-class tables; a duplicate name
        // or int would replace the earlier entry.
        super(type, enumValue);
    }

    /**
     * Get the type associated with a String.
     * 
     * @param typeName the String representation of the type
     * @return the GatewayCapability associated with typeName
     */
    public static final GatewayCapability decode(String typeName) {
        return (GatewayCapability) EnumerableType.decode(typeName,
                GatewayCapability.class);
    }

    /**
     * Get the type associated with an int.
     * 
     * @param enumValue the int representation of the type
     * @return the GatewayCapability associated with enumValue
     */
    public static final GatewayCapability decode(int enumValue) {
        // An int outside 0 to 2 has no registered constant and yields null.
        return (GatewayCapability) EnumerableType.decode(enumValue,
                GatewayCapability.class);
    }

    /**
     * Get all capabilities.
     * 
     * @return an array of GatewayCapability; one for each type known
     */
    public static final GatewayCapability[] getTypes() {
        List typeList = EnumerableType.getTypesList(GatewayCapability.class);
        // The order is unspecified. Callers needing IM, PRESENCE, ALL must sort by getEnumValue.
        return (GatewayCapability[]) typeList.toArray(new GatewayCapability[typeList.size()]);
    }
   
    /**
     * Types of capabilities.
     */
    public static final GatewayCapability IM = new GatewayCapability("im", 0);
    public static final GatewayCapability PRESENCE = new GatewayCapability("presence", 1);
    /**
     * ALL is a regular registered constant, so getTypes returns it alongside IM and PRESENCE.
     */
    public static final GatewayCapability ALL = new GatewayCapability("all", 2);
    
}
