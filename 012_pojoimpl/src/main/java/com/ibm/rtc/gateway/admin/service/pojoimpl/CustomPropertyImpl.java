/*
 * Holds one named custom property with a value, a required flag and a description, identified by a
 * uid generated when it is built. Every setter except setUid calls saveSelf() after changing its
 * field. When CustomPropertiesSupport.addCustomProperty adds the property, it hands over its own
 * save-self flag, so the property shares its owner's flag.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;
import com.ibm.rtc.gateway.admin.util.AdminUtil;

import java.rmi.RemoteException;

public class CustomPropertyImpl extends JMXRemotableSupportLite implements CustomProperty, RTCAdminMarkers.UIDAble {

	private String name, value;
	private boolean required = false;
	private String description = "";
	private String uid;
	private JMXSaveSelfFlag flag;

	/**
	 * Name and value start as empty strings rather than null, so name lookups that call
	 * getName().equals work on a default-built property.
	 */
	public CustomPropertyImpl() {
		this.name = "";
		this.value = "";
		setUid(AdminUtil.generateUid());
	}
	
	/**
	 * @see RTCAdminMarkers.UIDAble#setUid(String)
	 */
	public void setUid(String uid) {
		// Unlike the other setters, this does not call saveSelf().
		this.uid = uid;
	}

	/**
	 * @see RTCAdminMarkers.UIDAble#getUid()
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Name and value are kept as given, null included. CustomPropertiesSupport matches properties
	 * by uid, so a second property with an existing name is added beside the first rather than
	 * replacing it.
	 */
	public CustomPropertyImpl(String name, String value) {
		this.name = name;
		this.value = value;
		setUid(AdminUtil.generateUid());
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.model.CustomProperty#getName()
	 */
	public String getName() {
		return name;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.model.CustomProperty#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.name = name;
		saveSelf();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.model.CustomProperty#getValue()
	 */
	public String getValue() {
		return value;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.admin.model.CustomProperty#setValue(java.lang.String)
	 */
	public void setValue(String value) {
		this.value = value;
		saveSelf();
	}

	public boolean getRequired() throws RemoteException {
		return required;
	}

	public void setRequired(boolean required) throws RemoteException {
		this.required = required;
		saveSelf();
	}

	public String getDescription() throws RemoteException {
		return description;
	}

	public void setDescription(String description) throws RemoteException {
		this.description = description;
		saveSelf();
	}
}
