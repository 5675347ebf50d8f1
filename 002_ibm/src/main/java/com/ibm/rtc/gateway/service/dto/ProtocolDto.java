/*
 * Persisted protocol record holding only a name; setName stores it and sets bit 2, which
 * isNameDirty reads back through getBit.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.workplace.db.persist.BaseObject;

public class ProtocolDto extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String prot_name;

    public String toString() {
        // Prints "Name: null" until a name is set.
        return "Name: " + prot_name;
    }
	
    // default constructor
    public ProtocolDto() {

    }

    // constructor
    public ProtocolDto(String oid) {
        super(oid);
    }

    public String getName() {
        return prot_name;
    }

    public void setName(String prot_name) {
        this.prot_name = prot_name;
        setBit(2, true);
    }

    public boolean isNameDirty() {
        return getBit(2);
    }

}
