/*
 * Reads an incoming presence document and copies its status and description text into a
 * PresenceDocumentServices target. The base handler drives the parse and records the last element
 * seen in _lastElement. handlingCharacters reacts to text content, and the _isStatusUpdated and
 * _isDescriptionSet flags let each value be taken once per document.
 */
package com.ibm.rtc.gateway.stsip;

import com.ibm.rtc.gateway.parsers.BasicRTCHandler;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

public class STSipOutPresenceDocHandler extends BasicRTCHandler {

	private static final String s_className = STSipOutPresenceDocHandler.class.getName();
	protected static final Logger s_logger = Logger.getLogger(STSipOutPresenceDocHandler.class.getName());

	/**
	 * Creates an instance of STSipOutPresenceDocHandler
	 * 
	 * @param documentServices
	 *            the documentServices to set
	 */
	public STSipOutPresenceDocHandler(PresenceDocumentServices documentServices) {
		super(documentServices);
	}
	
	protected void handlingCharacters(String s) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object[] arguments = { s };
			s_logger.entering(s_className, "handlingCharacters", arguments);
		}
		// 23: status element, 18: description element
		if (_lastElement == 23 && !_isStatusUpdated) {
			statusUpdate(s);
		} else if (_lastElement == 18 && !_isDescriptionSet){
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "handlingCharacters", "description = " + s);
			}
			_presenceDocServices.addExtendedStatusDescription(s);
			_isDescriptionSet = true;
		}
		if (s_logger.isLoggable(Level.FINEST)){
			s_logger.exiting(s_className,"handlingCharacters");
		}

	}

	private void statusUpdate(String rpidStatus) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "statusUpdate", rpidStatus);
		}
		
		// The status text goes through the inherited convert and is passed to the target as an int
		// extended status code.
		int status = convert(rpidStatus);
		_presenceDocServices.addExtendedStatus(status);
		// Setting the flag here stops handlingCharacters from adding a second status for this
		// document.
		_isStatusUpdated = true;

		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.exiting(s_className, "statusUpdate _isStatusUpdated = " + _isStatusUpdated);
		}
	}
}
