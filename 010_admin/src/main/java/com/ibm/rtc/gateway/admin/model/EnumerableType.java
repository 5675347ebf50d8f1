package com.ibm.rtc.gateway.admin.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for "enumerated" types.
 */
public abstract class EnumerableType implements Serializable {

    /**
     * Represents a class CLSMap Entry, which represents the name-value pair of
     * the specified type and its integer representation.
     * 
     */
    protected static class CLSMapEntry {

        /**
         * Map name-value pair entry.
         */
        public Map clsMap = new HashMap();

        /**
         * Map name int pair entry.
         */
        public Map enumMap = new HashMap();
    }

    /**
     * Private default constructor; not used.
     */
    private EnumerableType() {

    }

    /**
     * The string value of this enumerated type
     */
    private String type;

    /**
     * The integer value of this enumerated type
     */
    private int enumValue;

    /**
     * Maps class names to their CLSMapEntry
     */
    private static Map conversionMap = new HashMap();

    /**
     * Constructor. Use this class to wrap a Java-like enumerated type.
     * @param type The string value of this enumerated type
     * @param value The integer value of this enumerated type
     */
    protected EnumerableType(final String type, final int value) {
        // The int is boxed because the per-class lookup table is keyed by Integer objects. Every
        // constant registers itself during construction, so a subclass instance exists only as a
        // registered value.
        init(type, new Integer(value));
    }

    /**
     * Initializes each subclass.
     * Assumes the type and value are valid and the mapping has not already
     * occured (e.g. these need to be unique).
     * @param type The string value of this enumerated type
     * @param enumValue The integer value of this enumerated type
     */
    private void init(final String type, final Integer enumValue) {
        // Figure out where the mappings for this class are stored
        CLSMapEntry clsmapentry = getCLSMapEntry(getClass(), true);

        // Initialize this object's type and enum values
        this.type = type.intern();
        // The type string is interned, so the stored name is the canonical instance and can serve
        // as the key in the name table.
        this.enumValue = enumValue.intValue();

        // Save the new mappings
        clsmapentry.clsMap.put(this.type, this);
        // A later constant with the same name or int in the same class replaces the earlier entry
        // in that table. Both lookups then return the later object, so names and ints must be
        // unique per subclass.
        clsmapentry.enumMap.put(enumValue, this);
    }

    /**
     * All subclasses can use this function to decode the String
     * representations of their classes.
     * @param type The String value of the type
     * @param cls The class to decode
     * @return Object the decoded object
     */
    public static EnumerableType decode(final String type,
            final Class cls) {

        // Get the right mappings
        CLSMapEntry clsmapentry = getCLSMapEntry(cls, false);
        // No constant of this class has registered yet, so the answer is null rather than an
        // exception.
        if (clsmapentry == null) {
            return null;
        }
        // An unknown or null name also yields null, so callers must check the result.
        return (EnumerableType) clsmapentry.clsMap.get(type);
    }

    /**
     * All subclasses can use the function to decode the integer
     * representations of their classes.
     * @param enumValue The int value of the type
     * @param cls The class to decode
     * @return EnumerableType the decoded object
     */
    public static EnumerableType decode(final int enumValue,
            final Class cls) {

        // Get the right mappings
        CLSMapEntry clsmapentry = getCLSMapEntry(cls, false);
        if (clsmapentry == null) {
            return null;
        }
        // This looks the value up by its Integer; an unregistered int, such as 7 for Transport,
        // yields null.
        return (EnumerableType) clsmapentry.enumMap.get(new Integer(enumValue));
    }

    /**
     * Subclasses can use this method to get a list of all the objects of their type.
     * @param cls The class to enumerate
     * @return List a list of objects of the enumerated type
     */
    public static List getTypesList(final Class cls) {

        // Get the right area
        CLSMapEntry clsmapentry = getCLSMapEntry(cls, false);
        if (clsmapentry != null) {
            Map clsMap = clsmapentry.clsMap;
            Iterator iterObj = clsMap.keySet().iterator();
            // The list order follows HashMap key iteration, which is unspecified, not the
            // declaration order or the int value.
            List typeList = new ArrayList(clsMap.size());

            // Map the types to the list
            while (iterObj.hasNext()) {
                String type = (String) iterObj.next();
                typeList.add(clsMap.get(type));
            }
            return typeList;
        }

        // With no registered constants, the result is an empty, modifiable list rather than null.
        return new ArrayList(0);
    }

    /**
     * Get String name-value pair object to store an int and String representation of the configured type.
     * @param cls The object's class
     * @param create If true and the CLSMapEntry does not exist, then create
     * @return CLSMapEntry Entry of the CLSMapItem.
     */
    protected static CLSMapEntry getCLSMapEntry(final Class cls,
            final boolean create) {

        // Only a null map is handled here. The field initializer already creates the map before
        // any subclass constructor runs, because the superclass is initialized first.
        if (conversionMap == null) {

            if (create == false) {
                // Can't create, then fail.
                return null;
            }

            // Make a new map
            conversionMap = new HashMap();
        }

        // Get the mapping to save
        CLSMapEntry clsmapentry = (CLSMapEntry) conversionMap.get(cls.getName());
        // Only construction passes create=true. Lookups never add an empty entry for an unknown
        // class.
        if ((clsmapentry == null) && (create == true)) {

            // If it does not exist then create the entry
            clsmapentry = new CLSMapEntry();
            // The entry is keyed by class name, so each subclass keeps its own names and ints, and
            // equal ints in different subclasses do not clash.
            conversionMap.put(cls.getName(), clsmapentry);
        }

        // Return the value
        return clsmapentry;
    }

    /**
     * Get The object as a String representation of the object.
     * @return String representation of the object
     */
    public String toString() {
        return this.getType();
    }

    /**
     * Compare two objects to see if they are equal.
     * @param obj the object to be compared
     * @return boolean true if they are equal
     */
    public boolean equals(Object obj) {

        // Two objects are equal when they have the same runtime class name and the same type
        // string; the int value is not compared.
        if ((obj != null) &&
             ((obj.getClass().getName()).equals(getClass().getName())) &&
             (obj.toString().equals(this.type))) {

            // If they have the same name then they match.
            return true;
        }
        return false;
    }

    /**
     * Return a hash code consistent with equals, based on the type name.
     * @return int the hash code of the object
     */
    public int hashCode() {
        return (this.type == null) ? 0 : this.type.hashCode();
    }

    /**
     * Return String the type name of the object.
     * @return String the string representation of the object
     */
    public String getType() {
        return this.type;
    }

    /**
     * Return an integer that represents the object.
     * @return int the integer representation of the object
     */
    public int getEnumValue() {
        return this.enumValue;
    }

}
