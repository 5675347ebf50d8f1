package com.ibm.rtc.gateway.vp.external;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.parsers.DefaultEntity2WayParse;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * VPPresenceDocument is an interface to the UserStatus class.
 * It sets values in the UserStatus using the PresenceDocumentServices interface,
 * and isolates the rest of the out presence document converter from the non-specific format
 * of the UserStatus.
 */
public class VPPresenceDocument implements PresenceDocumentServices {
	private static String s_className = VPPresenceDocument.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(VPPresenceDocument.class));

	private UserStatus _userStatus;
	/**
	 * Set by addExtendedStatus and cleared only by reset; it keeps a later "open" tuple from
	 * overwriting a more specific status.
	 */
	private boolean _isStatusExtended;
	
	private static final String STR_ADD_TUPLE = "addTuple";
	private static final String STR_ADD_EXTENDED_STATUS = "addExtendedStatus";

	public VPPresenceDocument(){
		_userStatus = new UserStatus();
		_isStatusExtended = false;
	}


	/**
	 * sets the entity id of the user status
	 */
	public void setEntityId(String entityId){

		if (s_logger.isLoggable(Level.FINER)) {
			Object parms[]= {entityId};
			s_logger.entering(s_className, "setEntityId", parms);
		}		
		_userStatus.setUserId(entityId);
	}


	/**
	 * addTuple checks to see if an 'open' status was sent and sets it to 'online'.
	 * in case that an extended status was already set, it is preserved.
	 */
	public void addTuple(String entityId, String basicStatus) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object parms[]= {entityId, basicStatus};
			s_logger.entering(s_className, STR_ADD_TUPLE, parms);
		}		

		// Any basic status other than exactly "closed" (case-sensitive) counts as online. Closed
		// always overrides an extended status, but it does not clear the flag.
		if (basicStatus.equals(StatusConverter.STATUS_BASIC_CLOSED)) {  // basic status
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, STR_ADD_TUPLE, "The basic status is offline");
			}	
			_userStatus.setStatusType(StatusConverter.getShortMemberStatus(StatusConverter.STATUS_BASIC_CLOSED));

		} else {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, STR_ADD_TUPLE, "The basic status is online");
			}				
			// Order matters: extended status may arrive before the tuple. For example, away (96)
			// followed by open stays 96 rather than becoming 32.
			if (!_isStatusExtended){
				_userStatus.setStatusType(StatusConverter.getShortMemberStatus(StatusConverter.STATUS_BASIC_OPEN));
			} else {	
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, STR_ADD_TUPLE, "The status is already extended - not setting it to online again.");
			}	
		}
		}
	}

	
	/**
	 * addExtendedStatus sets the status type for the given extended status
	 * (1 = away, 2 = busy, 3 = in a meeting).
	 */
	public void addExtendedStatus(int status) {
		if (s_logger.isLoggable(Level.FINER)) {
			Object parms[]= {status};
			s_logger.entering(s_className, "addExtendedStatus", parms);
		}		
		// Values other than 1 to 3 leave the status and flag unchanged.
		if (status == 1) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "addExtendedStatus", "The status is away");
			}				
			_userStatus.setStatusType(StatusConverter.getShortMemberStatus(StatusConverter.STATUS_AWAY));
			_isStatusExtended = true;
		} else if (status == 2) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "addExtendedStatus", "The status is dnd");
			}				
			_userStatus.setStatusType(StatusConverter.getShortMemberStatus(StatusConverter.STATUS_BUSY));
			_isStatusExtended = true;
		} else if (status == 3) {
			if (s_logger.isLoggable(Level.FINEST)) {
				s_logger.logp(Level.FINEST, s_className, "addExtendedStatus", "The status is in a meeting");
			}				
			_userStatus.setStatusType(StatusConverter.getShortMemberStatus(StatusConverter.STATUS_IN_A_MEETING));
			_isStatusExtended = true;
		} 
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "addExtendedStatus");
		}		
	}

	/**
	 * extracts the status description from the xml
	 */
	public void addExtendedStatusDescription(String xmlDoc) {

		if (s_logger.isLoggable(Level.FINER)) {
			Object parms[]= {xmlDoc};
			s_logger.entering(s_className, "addExtendedStatusDescription", parms);
		}		

		// The description is taken from the whole XML fragment through fromXML, which is expected
		// to undo the escaping done when it was built.
		String statusDescription = DefaultEntity2WayParse.fromXML(xmlDoc);
		_userStatus.setStatusDescription(statusDescription);
	}

	/**
	 * returns the user status as an object
	 */
	public Object getPDoc() {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "getPDoc", _userStatus);
		}		
		// The live object is returned, not a copy, so later calls on this document change what the
		// caller holds until reset.
		return _userStatus;
	}


	/**
	 * Clears all values in the user status.
	 */
	public void reset() {
		// A new UserStatus is made rather than clearing the old one, so objects already handed out
		// by getPDoc are not affected.
		_userStatus = new UserStatus();
		_isStatusExtended = false;
	}


	/**
	 * sets the iconURL in the user status
	 */
	public void setIcon(String iconUrl) {
		_userStatus.setIconURL(iconUrl);

	}

	/**
	 * returns the iconURL set in the user status
	 */
	public String getIcon() {

		return _userStatus.getIconURL();
	}


}
