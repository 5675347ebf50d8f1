package com.ibm.rtc.gateway.stats;

/**
 * Informs about a confirmation message.
 **/
public class MessageRequestInfo extends StatisticInfoBasicObject {
	
	private String _confirmationStatus = "";	

	/**
	 * The status stays an empty string until it is set.
	 */
	public MessageRequestInfo(String name) {
		super(name);
	}

	/**
	 * The status of the requested operation.
	 **/
	public String getConfirmationStatus() {
		return _confirmationStatus;
	}

	public void setConfirmationStatus(String confirmationStatus) {
		_confirmationStatus = confirmationStatus;
	}
}
