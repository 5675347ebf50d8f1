/*
 * Holds one named custom property of a connector: the connector uid, name, value, description and
 * a required flag stored as 0 or 1. Setters set dirty bits 2 to 6, which the is...Dirty methods
 * read back. Apart from the owning uid, fields and behaviour match ConnpropDto, and equality and
 * hash code again use only the name.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.workplace.db.persist.BaseObject;

public class CpropDto extends BaseObject implements CustomProperty, Cloneable {

    private static final long serialVersionUID = 1L;
    private String c_uid;
    private String cprop_name;
    private String cprop_value;
    /**
     * Held at 0 or 1 by setRequired(int); isRequired treats only 1 as true.
     */
    private int required;
    private String description;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("ConnectorUid: ").append(this.c_uid);
        buf.append("\tName: ").append(this.cprop_name);
        buf.append("\tValue: ").append(this.cprop_value);
        buf.append("\tDescription: ").append(this.description);
        buf.append("\tRequired: ").append(this.required);

        return buf.toString();
    }

    public CpropDto() {
        super();
    }

    public CpropDto(String dbKey) {
        super(dbKey);
    }

    public String getCUid() {
        return this.c_uid;
    }

    public void setCUid(String c_uid) {
        this.c_uid = c_uid;
        this.setBit(2, true);
    }

    public boolean isCUidDirty() {
        return getBit(2);
    }

    public String getName() {
        return this.cprop_name;
    }

    public void setName(String cprop_name) {
        this.cprop_name = cprop_name;
        this.setBit(3, true);
    }

    public boolean isNameDirty() {
        return getBit(3);
    }

    public String getValue() {
        return this.cprop_value;
    }

    public void setValue(String cprop_value) {
        this.cprop_value = cprop_value;
        this.setBit(4, true);
    }

    public boolean isValueDirty() {
        return getBit(4);
    }

    public int getRequired() {
        return this.required;
    }

    public void setRequired(int required) {
        // Other values are ignored: setRequired(5) leaves both the field and bit 5 unchanged.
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
        // ClassCastException; only the names are compared.
        final CustomProperty customProperty = (CustomProperty) obj;

        // The comparison is case-sensitive, and a null name on the other object always gives
        // false.
        if (customProperty.getName() != null) {
            result = customProperty.getName().equals(this.cprop_name);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Returns -1 for a null name and otherwise the name's String hash, so objects that are
        // equal by name share a hash.
        int result = -1;
        if (this.cprop_name != null) {
            result = this.cprop_name.hashCode();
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
        // true becomes 1 and false becomes 0; both pass the int setter's range check and set bit
        // 5.
        if (required) {
            setRequired(1);
        } else {
            setRequired(0);
        }
    }
}
