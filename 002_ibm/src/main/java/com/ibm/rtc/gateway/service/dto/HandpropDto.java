/*
 * Holds one named custom property of a message handler (the owner labelled MsgHandlerUid in
 * toString), with its name, value, description and a required flag stored as 0 or 1. Setters set
 * dirty bits 2 to 6, which the is...Dirty methods read back. As in ConnpropDto and CpropDto,
 * equality and hash code depend on the name alone, so same-named properties count as one in
 * hash-based collections.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.workplace.db.persist.BaseObject;

public class HandpropDto extends BaseObject implements CustomProperty, Cloneable {

    private static final long serialVersionUID = 1L;
    private String hand_uid;
    private String hprop_name;
    private String hprop_value;
    /**
     * Held at 0 or 1 by setRequired(int); isRequired treats only 1 as true.
     */
    private int required;
    private String description;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("MsgHandlerUid: ").append(this.hand_uid);
        buf.append("\tName: ").append(this.hprop_name);
        buf.append("\tValue: ").append(this.hprop_value);
        buf.append("\tDescription: ").append(this.description);
        buf.append("\tRequired: ").append(this.required);

        return buf.toString();
    }

    public HandpropDto() {
        super();
    }

    public HandpropDto(String dbKey) {
        super(dbKey);
    }

    public String getHandUid() {
        return this.hand_uid;
    }

    public void setHandUid(String hand_uid) {
        this.hand_uid = hand_uid;
        this.setBit(2, true);
    }

    public boolean isHandUidDirty() {
        return getBit(2);
    }

    public String getName() {
        return this.hprop_name;
    }

    public void setName(String hprop_name) {
        this.hprop_name = hprop_name;
        this.setBit(3, true);
    }

    public boolean isNameDirty() {
        return getBit(3);
    }

    public String getValue() {
        return this.hprop_value;
    }

    public void setValue(String hprop_value) {
        this.hprop_value = hprop_value;
        this.setBit(4, true);
    }

    public boolean isValueDirty() {
        return getBit(4);
    }

    public int getRequired() {
        return this.required;
    }

    public void setRequired(int required) {
        // Values other than 0 and 1 are ignored: setRequired(-1) leaves both the field and bit 5
        // unchanged.
        if (required == 0 || required == 1) {
            this.required = required;
            this.setBit(5, true);
        }
    }

    public boolean isRequiredDirty() {
        return getBit(5);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.setBit(6, true);
    }

    public boolean isDescriptionDirty() {
        return getBit(6);
    }

    @Override
    public Object clone() {
        Object obj = null;
        try {
            // A CloneNotSupportedException is swallowed and leaves null as the result.
            obj = super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return obj;
    }

    public String getUId() {
        return getOid();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // The argument must implement CustomProperty, otherwise the cast throws
        // ClassCastException; value, uid, description and required are not compared.
        final CustomProperty customProperty = (CustomProperty) obj;

        // The comparison is case-sensitive, and a null name on the other object gives false even
        // when this name is also null.
        if (customProperty.getName() != null) {
            result = customProperty.getName().equals(this.hprop_name);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Returns -1 for a null name and otherwise the name's String hash, in line with equals
        // comparing names only.
        int result = -1;
        if (this.hprop_name != null) {
            result = this.hprop_name.hashCode();
        }
        return result;
    }

    public boolean isRequired() {
        if (this.required == 1) {
            return true;
        }
        return false;
    }

    public void setRequired(boolean required) {
        // true becomes 1 and false becomes 0, so both go through the int setter and set bit 5.
        if (required) {
            setRequired(1);
        } else {
            setRequired(0);
        }
    }
}
