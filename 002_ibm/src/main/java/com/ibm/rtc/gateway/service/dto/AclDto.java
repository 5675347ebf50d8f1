/*
 * Holds one ACL entry: the route and community it belongs to, how it matches (a type code and a
 * value), the capability it refers to, and who changed it last and when. Each setter stores its
 * field and sets its own bit in the bit set inherited from BaseObject, and the matching isXxxDirty
 * method reads that bit back, so callers can tell which fields have been assigned. The bits run
 * from 2 for the route uid to 8 for lastchangeby, one per field in declaration order.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.ACLEntry;
import com.ibm.workplace.db.persist.BaseObject;

import java.sql.Timestamp;

public class AclDto extends BaseObject  implements ACLEntry, Cloneable
{

	private String rt_uid;
	private String comm_uid;
    private int match_type;     
    private java.sql.Timestamp change_timestamp;
	private String capability_uid;				
    private String match_value;
    private String lastchangeby;	

    
	/**
	 * Joins the fields as label-value pairs separated by tab characters, in an order that differs
	 * from the bit numbering.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("RouteUid: ").append(rt_uid).append("	").append("CommunityUid: ").append(comm_uid).append("	");
         sb.append("MatchType: ").append(match_type).append("	").append("MatchValue: ").append(match_value).append("	").append("LastChangeBy: ").append(lastchangeby).append("	");
         sb.append("ChangeTimeStamp: ").append(change_timestamp).append("	").append("CapabiltyUid: ").append(capability_uid);
		return sb.toString();
	}

    public AclDto() {}

	public AclDto(String id) { super(id); }

	/* -------- rt_uid -------- */
	
	public String getRtUid() {  return rt_uid; }

	/**
	 * Any assignment sets the bit, even null or the current value.
	 */
	public void setRtUid(String value)
    { 
		this.rt_uid = value; 
		setBit(2, true);
    }

	public boolean isRtUidDirty()
    { 
		 return getBit(2); 
    }

	/* -------- comm_uid -------- */

	public String getCommUid() { return comm_uid; }

	public void setCommUid(String value)
    {
		this.comm_uid = value; 
		setBit(3, true);
    }

	public boolean isCommUidDirty()
    {
		return getBit(3); 
    }
	
	/* -------- matchType -------- */

	public int getMatchType() { return match_type; }

	public void setMatchType(int value) 
    {
		this.match_type = value; 
		setBit(4, true);
    }

	public boolean isMatchTypeDirty() 
    {
		return getBit(4); 
		}

	/* -------- changeTimestamp -------- */

	public java.sql.Timestamp getChangeTimestamp() { return change_timestamp; }

	public void setChangeTimestamp(java.sql.Timestamp value)
    { 
		this.change_timestamp = value; 
		setBit(5, true);
    }

	public boolean isChangeTimestampDirty()
    { 
		return getBit(5); 
    }

	/* -------- capabilityUid -------- */

	public String getCapabilityUid() { return capability_uid; }

	public void setCapabilityUid(String value)
    { 
		this.capability_uid = value; 
		setBit(6, true);
    }

	public boolean isCapabilityUidDirty()
    {
		return getBit(6); 
    }

	/* -------- matchValue -------- */

	public String getMatchValue() { return match_value; }

	public void setMatchValue(String value)
    { 
		this.match_value = value; 
		setBit(7, true);
    }

	public boolean isMatchValueDirty()
    {
		return getBit(7); 
    }
	
	/* -------- lastchangeby -------- */

	public String getLastchangeby() { return lastchangeby; }

	public void setLastchangeby(String value)
    { 
		this.lastchangeby = value; 
		setBit(8, true);
    }

	public boolean isLastchangebyDirty()
    { 
		return getBit(8); 
    }
	
	/**
	 * Delegates to the inherited clone; if that throws CloneNotSupportedException, the exception
	 * is caught and null is returned.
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
