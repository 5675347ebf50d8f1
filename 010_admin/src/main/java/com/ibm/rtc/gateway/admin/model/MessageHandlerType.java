package com.ibm.rtc.gateway.admin.model;

import java.util.List;

/**
 * An enumerable type representing the message handler types.
 */
public final class MessageHandlerType extends EnumerableType {

    /**
     * Constructor.
     * 
     * @param type the String representation of the type
     * @param enumValue the int value associated to the type
     */
    private MessageHandlerType(String type, int enumValue) {
        // Each constant registers itself on construction. Names and ints must be unique within
        // this class, or lookups return the later constant.
        super(type, enumValue);
    }

    /**
     * Get the type associated with a String.
     * 
     * @param typeName the String representation of the type
     * @return the MessageHandlerType associated with typeName
     */
    public static final MessageHandlerType decode(String typeName) {
        return (MessageHandlerType) EnumerableType.decode(typeName,
                MessageHandlerType.class);
    }

    /**
     * Get the type associated with an int.
     * 
     * @param enumValue the int representation of the type
     * @return the MessageHandlerType associated with enumValue
     */
    public static final MessageHandlerType decode(int enumValue) {
        // The ints are not contiguous (1 to 4, then 9), so 0 and 5 to 8 decode to null.
        return (MessageHandlerType) EnumerableType.decode(enumValue,
                MessageHandlerType.class);
    }

    /**
     * Get all types.
     * 
     * @return an array of MessageHandlerType; one for each type known
     */
    public static final MessageHandlerType[] getTypes() {
        List typeList = EnumerableType.getTypesList(MessageHandlerType.class);
        // The array order is unspecified; it follows neither the declaration order nor the int
        // values.
        return (MessageHandlerType[]) typeList
                .toArray(new MessageHandlerType[typeList.size()]);
    }

    /**
     * Message handler types.
     */
    public static final MessageHandlerType EVENT_LOGGER = new MessageHandlerType(
            "eventLogger", 3);
    /**
     * The ints are explicit, so declaration order does not matter; decode(2) returns this
     * constant.
     */
    public static final MessageHandlerType ACCESS_CONTROL_LIST = new MessageHandlerType(
            "accessControlList", 2);
    public static final MessageHandlerType USER_LOCATOR = new MessageHandlerType(
            "userLocator", 1);
    /**
     * OTHER (4) and UNDEFINED (9) are registered like the rest, so both appear in getTypes and can
     * be decoded.
     */
    public static final MessageHandlerType OTHER = new MessageHandlerType(
            "other", 4);
	/** 
	 * UNDEFINED handler type is the value used to 
	 * identify when a message handler has not been properly defined.
	 */
    public static final MessageHandlerType UNDEFINED = new MessageHandlerType(
    		"undefined", 9);

}
