/*
 * Holds one message handler's persisted settings (community uid, name, implementation class,
 * plugin id, int type, order and the 0/1 required and enabled flags) and exposes them through the
 * MessageHandler interface. Each setter except setHandprops stores its value and calls setBit with
 * its own index, from 2 to 9. The paired isXDirty method reads that index back through getBit, so
 * a caller can tell which fields were changed. The interface methods turn the int flags into
 * booleans and the int type into a MessageHandlerType.
 */
package com.ibm.rtc.gateway.service.dto;

import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandlerType;
import com.ibm.workplace.db.persist.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MsghandlerDto extends BaseObject implements MessageHandler, Cloneable {

	private final String className = MsghandlerDto.class.getName();

	private static final long serialVersionUID = 1L;

	private int hand_required;

	private int hand_type;

	private int hand_enabled;

	private int hand_order;

	private String cm_uid;

	private String hand_name;

	private String hand_implclass;
    
    private String hand_pluginid; 
    
    private List handprops;

    /**
     * Tab-separated summary; cm_uid and handprops are left out, and unset strings print as null.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Name: ").append(hand_name);
        buff.append("\tType: ").append(hand_type).append("\tOrder: ").append(hand_order);
        buff.append("\tRequired: ").append(hand_required).append("\tPluginId: ").append(hand_pluginid);
        buff.append("\tImplClass: ").append(hand_implclass).append("\tEnabled: ").append(hand_enabled);
        return buff.toString();
    }
    
    // default constructor
    public MsghandlerDto() {

    }

    /**
     * Assigns the fields directly, so unlike the setters it neither checks the 0/1 flags nor sets
     * any dirty bit; the plugin id is left null.
     */
    public MsghandlerDto(String cmuid, int handRequired, int handEnabled, int handOrder, String handName, String implClass, int type) {
    	this.cm_uid = cmuid;
    	this.hand_required = handRequired;
    	this.hand_enabled = handEnabled;
    	this.hand_order = handOrder;
    	this.hand_name = handName;
    	this.hand_implclass = implClass;
    	this.hand_type = type;
    }

    // constructor
    public MsghandlerDto(String oid) {
        super(oid);
    }

    // get method for the handler uid
    public String getHandUid() {
        return getOid();
    }

    // get method for hand_required
    public int getHandRequired() {
        return hand_required;

    }

    // set method for hand_required
    public void setHandRequired(int hand_required) {
        // Only 0 and 1 are stored; any other value, such as 2, is ignored and leaves both the
        // field and dirty bit 2 untouched.
        if ((hand_required == 0) || (hand_required == 1)) {
            this.hand_required = hand_required;
            setBit(2, true);
        }
    }

    // dirtyCheck method for hand_required
    public boolean isHandRequiredDirty() {
        return getBit(2);
    }

    public int getPriority() {
        return hand_order;
    }

    /**
     * Priority and order are the same field: getPriority returns hand_order, and this marks bit 3,
     * which isOrderDirty reads.
     */
    public void setPriority(int hand_order) {
        this.hand_order = hand_order;
        setBit(3, true);
    }

    public boolean isOrderDirty() {
        return getBit(3);
    }

    public String getCmUid() {
        return cm_uid;
    }

    public void setCmUid(String cm_uid) {
        this.cm_uid = cm_uid;
        setBit(4, true);
    }

    public boolean isCmUidDirty() {
        return getBit(4);
    }

    public String getName() {
        return hand_name;
    }

    public void setName(String hand_name) {
        this.hand_name = hand_name;
        setBit(5, true);
    }

    public boolean isNameDirty() {
        return getBit(5);
    }

    public int getType() {
        return hand_type;
    }

    public void setType(int hand_type) {
        this.hand_type = hand_type;
        setBit(6, true);
    }

    public boolean isTypeDirty() {
        return getBit(6);
    }

    /**
     * @return Returns the pluginId.
     */
    public String getPluginID() {
        return this.hand_pluginid;
    }

    /**
     * @param hand_pluginid The pluginId to set.
     */
    public void setPluginID(String hand_pluginid) {
        this.hand_pluginid = hand_pluginid;
        setBit(7, true);
    }

    public boolean isPluginIDDirty() {
        return getBit(7);
    }

    // get method for hand_enabled
    public int getHandEnabled() {
        return hand_enabled;
    }

    // set method for hand_enabled
    public void setHandEnabled(int hand_enabled) {
        // Same 0/1 rule as setHandRequired: setHandEnabled(5) changes nothing, while
        // setHandEnabled(0) stores 0 and marks bit 8.
        if ((hand_enabled == 0) || (hand_enabled == 1)) {
            this.hand_enabled = hand_enabled;
            setBit(8, true);
        }
    }

    // dirtyCheck method for hand_enabled
    public boolean isHandEnabledDirty() {
        return getBit(8);
    }

    public String getImplClass() {
        return hand_implclass;
    }

    public void setImplClass(String hand_implclass) {
        this.hand_implclass = hand_implclass;
        setBit(9, true);
    }

    public boolean isImplClassDirty() {
        return getBit(9);
    }

    public List getHandprops() {
        return handprops;
    }

    /**
     * Replaces the list reference and marks no dirty bit.
     */
    public void setHandprops(List handprops) {
        this.handprops = handprops;
    }

    /**
     * True only when hand_required is 1; an unset field defaults to 0 and reads as false.
     */
    public boolean isMandatory() {
        if (this.hand_required == 1)
        	return true;
        return false;
    }

    /**
     * Maps the boolean to 1 or 0, so the call always passes the 0/1 check and marks dirty bit 2.
     */
    public void setMandatory(boolean mandatory) {
        if (mandatory) {
        	setHandRequired(1);
        }else
        	setHandRequired(0);
    }

    /**
     * Get all custom properties
     * 
     * @return A <code>Collection</code> containing custom property objects
     *         (CustomProperty).
     */
    public Collection getCustomProperties() {
    	// Creates an empty list on the first call, and getHandprops then returns that list too;
    	// the caller gets a read-only view, so adding through it throws
    	// UnsupportedOperationException, while changes made to handprops itself show through.
    	if (handprops == null) {
        	handprops  = new ArrayList();
		}
    	return Collections.unmodifiableCollection(handprops);
    }
    
	/**
	 * Clone.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		MsghandlerDto ecclone = null;
		
		// A CloneNotSupportedException from super.clone() is swallowed, and the method returns
		// null instead of throwing.
		try {
			ecclone = (MsghandlerDto) super.clone();
			
		} catch (CloneNotSupportedException e) {
			ecclone = null;
		}
		
		return ecclone;
    }
    
    /**
     * @return Returns the uId.
     */
    public String getUId() {
        return this.getOid();
    }
    /**
	 * @return Returns the messageHandlerType.
	 */
	public MessageHandlerType getMessageHandlerType() {
		// Looks up the enum by the stored int type.
		return MessageHandlerType.getByType(getType());
	}
	/**
	 * @return Returns the pluginId.
	 */
	public String getPluginId() {
		// Reads the same field as getPluginID.
		return this.hand_pluginid;
	}
	/** (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#isRequired()
	 */
	public boolean isRequired() {
		return getHandRequired() == 1 ? true : false;
	}
	/*
	 *  (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#isEnabled()
	 */
	public boolean isEnabled() {
		// True only when hand_enabled is 1; the default 0 reads as disabled.
		return getHandEnabled() == 1 ? true : false;
	}
}
