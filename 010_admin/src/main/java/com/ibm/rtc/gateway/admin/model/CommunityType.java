package com.ibm.rtc.gateway.admin.model;

import java.util.List;

/**
 * An enumerable type representing the community type.
 */
public class CommunityType extends EnumerableType {

    /**
     * Constructor.
     * 
     * @param type the String representation of the community type
     * @param enumValue the int value associated to the community type
     */
    private CommunityType(String type, int enumValue) {
        // Registration happens here through the superclass constructor, so each constant below
        // becomes decodable once this class is initialized.
        super(type, enumValue);
    }

    /**
     * Get the type associated with a String.
     * 
     * @param typeName the String representation of the community type
     * @return the CommunityType associated with typeName
     */
    public static final CommunityType decode(String typeName) {
        // Calling this static method initializes CommunityType first, so all three constants are
        // registered before the lookup. An unknown name returns null.
        return (CommunityType) EnumerableType.decode(typeName,
                CommunityType.class);
    }

    /**
     * Get the type associated with an int.
     * 
     * @param enumValue the int representation of the community type
     * @return the CommunityType associated with enumValue
     */
    public static final CommunityType decode(int enumValue) {
        return (CommunityType) EnumerableType.decode(enumValue,
                CommunityType.class);
    }

    /**
     * Get all community types.
     * 
     * @return an array of CommunityType; one for each community type known
     */
    public static final CommunityType[] getTypes() {
        // The array order comes from the base class's HashMap, not from the ints 0 to 2.
        List typeList = EnumerableType.getTypesList(CommunityType.class);
        return (CommunityType[]) typeList
                .toArray(new CommunityType[typeList.size()]);
    }

    public static final CommunityType EXTENRAL = new CommunityType("external",
            0);
    public static final CommunityType INTERNAL = new CommunityType("internal",
            1);
    public static final CommunityType CLEARINGHOUSE = new CommunityType(
            "clearingHouse", 2);

}
