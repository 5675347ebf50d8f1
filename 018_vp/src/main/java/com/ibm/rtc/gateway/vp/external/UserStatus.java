/*
 * Holds one VP user's presence: the user id, the VP status type code, a status description and an
 * icon URL. It is a mutable bean that VPPresenceDocument fills through its setters and hands back
 * from getPDoc.
 */
package com.ibm.rtc.gateway.vp.external;

/**
 * This class holds the status of a VP user.
 */
public class UserStatus {

	// Members **********************************************
	private String _userId = null;
	/**
	 * -1 matches none of the VP codes, so a status that was never set differs from offline (0).
	 */
	private short _statusType = -1;
	/**
	 * Kept non-null: the constructor and setStatusDescription both turn null into an empty string.
	 */
	private String _statusDescription = "";
	private String _iconURL = "";
	
	// Constructors *****************************************
	
	public UserStatus() {
		
	}
	
	public UserStatus(String userId, short statusType, String statusDescription) {
		_userId = userId;		
		_statusType = statusType;
		_statusDescription = statusDescription;
		if (_statusDescription == null) {
			_statusDescription = "";
		}
	}

	// Public Methods **************************************
	
	public String getStatusDescription() {
		return _statusDescription;
	}
	
	public void setStatusDescription(String statusDescription) {
		_statusDescription = statusDescription;
		if (_statusDescription == null) {
			_statusDescription = "";
		}
	}

	/**
	 * Retrieve the status type as defined in VP
	 * 
	 * @return
	 */
	public short getStatusType() {
		return _statusType;
	}
	
	public void setStatusType(short statusType) {
		_statusType = statusType;
	}

	
	public String getUserId() {
		return _userId;
	}
	
	public void setUserId(String userId) {
		_userId = userId;
	}
	
	
	public String getIconURL() {
		return _iconURL;
	}
	
	/**
	 * Unlike the description, a null URL is stored as given.
	 */
	public void setIconURL(String iconURL) {
		_iconURL = iconURL;
	}
	
	/**
	 * Leaves out the icon URL; the 1024 only sets the buffer's starting capacity.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer(1024);
		
		buff.append("User Id: ");
		buff.append(_userId);
		
		buff.append(", User Status Type: ");
		buff.append(_statusType);
		
		buff.append(", User Status Description: ");
		buff.append(_statusDescription);
		
		return buff.toString();		
	}
}
