/*
 * Holds one custom property of a community: its name, value, description and a required flag
 * stored as an int. Setters mark dirty bits 2 to 6, which the isXxxDirty methods read back, and
 * the uid is the inherited oid. The required flag has two setter forms, and the boolean form calls
 * the int form, so both share its range check.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;
import com.ibm.workplace.db.persist.BaseObject;

public class CommpropDto extends BaseObject
	implements CustomProperty, Cloneable
{
    private static String className = CommpropDto.class.getName();

	private String comm_uid;
	private String cprop_name;
				
	private String cprop_value;
	private String description;
	private int required;
	
	public CommpropDto() {}

	public CommpropDto(String id) { super(id); }

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CommunityUid: ").append(comm_uid).append("	");
		sb.append("PropertyName: ").append(cprop_name).append("	");
		sb.append("PropertyValue: ").append(cprop_value).append("	");
		sb.append("Description: ").append(description).append("	");
		sb.append("Required: ").append(required);
		return sb.toString();
	}
	/* -------- comm_uid -------- */

	public String getCommUid() { return comm_uid; }

	public void setCommUid(String value) 
    { 
		this.comm_uid = value;
		setBit(2, true);
    }

	public boolean isCommUidDirty() 
    { 
		return getBit(2);
    }
	
	/* -------- cprop_name -------- */
	
	public String getName() { return cprop_name; }

	public void setName(String value)
    {
		this.cprop_name = value; 
		setBit(3, true);
    }

	public boolean isNameDirty()
    { 
		return getBit(3);
    }
	
	/* -------- cprop_value -------- */
	
	public String getValue() { return cprop_value; }

	public void setValue(String value)
    {
		this.cprop_value = value; 
		setBit(4, true);
    }

	public boolean isValueDirty()
    { 
		return getBit(4);
    }

	/* -------- required -------- */
	
	public int getRequired() { return required; }

	// only 0 (false) and 1 (true) are accepted; other values are ignored
	public void setRequired(int value)
    {
		// Example: after setRequired(1), a call to setRequired(2) leaves required at 1 and does
		// not call setBit.
		if ((value == 0) || (value == 1))
		{
			this.required = value; 
			setBit(5, true);
        }
    }

	public boolean isRequiredDirty()
    { 
		return getBit(5);
    }

	/* -------- Description -------- */
	
	public String getDescription() { return description; }

	public void setDescription(String value)
    {
		this.description = value; 
		setBit(6, true);
    }

	public boolean isDescriptionDirty()
    { 
		return getBit(6);
    }

	

	/** Clones the object */
	public Object clone(){
		// A CloneNotSupportedException from the inherited clone is caught, and null is returned.
		Object o=null;
		 try {

             o = super.clone();

         } catch(CloneNotSupportedException cnse) {
         }
        
         return o;
    }
	
	

	public String getUId() {	
		return getOid();
	}

	/**
	 * The int setter admits only 0 and 1 and the field starts at 0, so false here means the stored
	 * value is 0.
	 */
	public boolean isRequired() {
		if(this.required == 1){
			return true;
		}else
			return false;
	}

	/**
	 * Maps true to 1 and false to 0 and passes the result to the int setter, so bit 5 is set the
	 * same way whichever form is used.
	 */
	public void setRequired(boolean required) {
			if(required){
				this.setRequired(1);
			}else{
				this.setRequired(0);	
			}
	}
}
