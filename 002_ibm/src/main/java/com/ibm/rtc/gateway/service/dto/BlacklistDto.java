/*
 * Holds one blacklist entry, which is a name tied to a configuration-manager uid. setCmUid and
 * setName set dirty bits 2 and 3, which isCmUidDirty and isNameDirty read back, and toString
 * prints both fields separated by a tab.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.workplace.db.persist.BaseObject;

import java.io.Serializable;

public class BlacklistDto extends BaseObject
	implements Serializable, Cloneable
{
	private String cm_uid;
	private String bl_name;
    
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("ConfigurationManagerUid: ").append(cm_uid).append("	");
		sb.append("Name: ").append(bl_name);
		return sb.toString();
	}
	public BlacklistDto() {}

	public BlacklistDto(String id) { super(id); }

	/* -------- cm_uid -------- */

	public String getCmUid() { return cm_uid; }

	public void setCmUid(String value)
    {
		this.cm_uid = value;
		setBit(2, true);
    }

	public boolean isCmUidDirty()
    {
		return getBit(2); 
    }

	/* -------- bl_name -------- */

	public String getName() { return bl_name; }

	public void setName(String value)
    {
		this.bl_name = value; 
		setBit(3, true);
    }

	public boolean isNameDirty()
    {
		return getBit(3); 
    }
    /**
     * Follows the same clone pattern as the other DTOs: null is returned if the inherited clone
     * throws.
     */
    public Object clone() {
        Object o=null;
         try {
             o = super.clone();
            
         } catch(CloneNotSupportedException cnse) {
            
         }
         return o;

    }
}
