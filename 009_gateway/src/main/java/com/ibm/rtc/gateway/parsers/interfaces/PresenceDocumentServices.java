package com.ibm.rtc.gateway.parsers.interfaces;

/**
 * Builds a presence document of one format while another is read. Calls come in document order:
 * the entity, the tuple with its basic status ("open" or "closed"), extended statuses (codes of
 * {@link com.ibm.rtc.gateway.parsers.BasicRTCHandler}: 0 available, 1 away, 2 busy or do not
 * disturb, 3 in a meeting, 4 stepped out, 5 be right back, 6 on the phone, 7 not at the desk) and
 * a description; then {@link #getPDoc()} returns the result.
 */
public interface PresenceDocumentServices {

	void setEntityId(String entityId);

	/**
	 * Called once, with the first tuple's id (possibly null) and its basic status text.
	 */
	void addTuple(String tupleId, String basicStatus);

	/**
	 * Codes 0 to 7 as listed above.
	 */
	void addExtendedStatus(int status);

	void addExtendedStatusDescription(String description);

	void setIcon(String iconUrl);

	String getIcon();

	Object getPDoc();

	/**
	 * Clears everything set, so the object can build another document.
	 */
	void reset();
}
