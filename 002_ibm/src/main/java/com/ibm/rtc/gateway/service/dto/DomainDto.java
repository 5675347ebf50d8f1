/*
 * Holds one domain name linked to a community by that community's uid. The two setters set dirty
 * bits 2 and 3, which isCommUidDirty and isNameDirty read back. getUId returns the inherited oid,
 * not the community uid, so the two identifiers should not be confused.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.Domain;
import com.ibm.workplace.db.persist.BaseObject;

public class DomainDto extends BaseObject implements Domain, Cloneable {

    //=============================================================================
    // Domain information
    //=============================================================================
    private String comm_uid;
    private String comm_dom_name;

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("CommunityUid: ").append(this.comm_uid);
        buf.append("\tDomain: ").append(this.comm_dom_name);

        return buf.toString();
    }

    public DomainDto() {
        super();
    }

    public DomainDto(String dbKey) {
        super(dbKey);
    }

    public String getCommUid() {
        return this.comm_uid;
    }

    public void setCommUid(String comm_uid) {
        this.comm_uid = comm_uid;
        // Bit 2 belongs to the community uid and bit 3 to the domain name; keeping them distinct
        // lets each dirty check report on its own.
        this.setBit(2, true);
    }

    public boolean isCommUidDirty() {
        return getBit(2);
    }

    public String getName() {
        return this.comm_dom_name;
    }

    public void setName(String comm_dom_name) {
        this.comm_dom_name = comm_dom_name;
        this.setBit(3, true);
    }

    public boolean isNameDirty() {
        return getBit(3);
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
}
