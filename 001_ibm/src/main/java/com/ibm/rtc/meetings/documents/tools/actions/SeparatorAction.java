package com.ibm.rtc.meetings.documents.tools.actions;

/**
 * Class used to simply record an action spacer.
 * 
 */
public class SeparatorAction {
	/**
	 * Holds no state; only its presence marks a spacer.
	 */
	public SeparatorAction() {}
}
