package com.ibm.rtc.gateway.stats;

/**
 * Informs about a notification message.
 **/
public class NotifyRequestInfo extends StatisticInfoBasicObject {

	/**
	 * Both fields keep their defaults until they are set: an empty string and -1.
	 */
	private String _userStatus = "";
	private int _confirmationStatus = -1;

	public NotifyRequestInfo(String name) {
		super(name);
	}

	/**
	 * The status sent in the notification.
	 **/
	public String getUserStatus() {
		return _userStatus;
	}

	/**
	 * The confirmation status, -1 if not set.
	 **/
	public int getConfirmationStatus() {
		return _confirmationStatus;
	}

	public void setUserStatus(String status) {
		_userStatus = status;
	}

	public void setConfirmationStatus(int status) {
		_confirmationStatus = status;
	}
}
