package com.ibm.rtc.gateway.vp.external;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.parsers.DefaultEntity2WayParse;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * VPOutPresenceDocConverter builds an RPID presence document
 * from a UserStatus, using the RpidPresenceDocument class.
 */
public class VPOutPresenceDocConverter {
	private static String s_className = VPOutPresenceDocConverter.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(VPOutPresenceDocConverter.class));

	private RpidPresenceDocument _rpidBuilder;
	private static final String STR_CREATE_PRESENCE_DOC = "createPresenceDocument" ;

	public VPOutPresenceDocConverter(){
		_rpidBuilder = new RpidPresenceDocument();
	}


	/**
	 * builds the presence document from the given UserStatus:
	 * the basic status, the extended status and the status description.
	 * @param userStatus
	 * @return the presence document
	 */
	public String createPresenceDocument(UserStatus userStatus){

		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, STR_CREATE_PRESENCE_DOC,userStatus );	
		}
		// The builder is a field reused across calls and is not reset here, so tuples and statuses
		// from earlier calls may accumulate in it.
		String entityId = userStatus.getUserId();

		_rpidBuilder.setEntityId(entityId);
		short vpStatus = userStatus.getStatusType();

		// Any code other than 0 is treated as online. Codes 32 or unknown values, including -1,
		// add no extended status.
		if(vpStatus==StatusConverter.VP_STATUS_TYPE_OFFLINE)
		{	
			_rpidBuilder.addTuple(entityId, StatusConverter.STATUS_BASIC_CLOSED);
		}else
		{
			_rpidBuilder.addTuple(entityId, StatusConverter.STATUS_BASIC_OPEN);

			// extended status codes: 1 = away, 2 = busy, 3 = in a meeting
			if(vpStatus==StatusConverter.VP_STATUS_TYPE_AWAY || vpStatus==StatusConverter.VP_STATUS_TYPE_AUTO_AWAY)
			{
				_rpidBuilder.addExtendedStatus(1);
			}else if(vpStatus==StatusConverter.VP_STATUS_TYPE_DND)
			{
				_rpidBuilder.addExtendedStatus(2);

			}else if(vpStatus==StatusConverter.VP_STATUS_TYPE_IN_A_MEETING)
			{
				_rpidBuilder.addExtendedStatus(3);

			}
		}

		// The description is entity-escaped before wrapping, so characters such as < in user text
		// cannot break the element.
		String statusDescription = DefaultEntity2WayParse.toXML(userStatus.getStatusDescription());					

		// Example: description "a&b" becomes <rpid:note>a&amp;b</rpid:note>, assuming toXML
		// escapes the ampersand.
		StringBuilder xml = new StringBuilder("<");
		xml.append(StatusConverter.RPID_DESCRIPTION);
		xml.append(">");
		xml.append(statusDescription);
		xml.append("</");
		xml.append(StatusConverter.RPID_DESCRIPTION);
		xml.append(">");
		_rpidBuilder.addExtendedStatusDescription(xml.toString());

		// The cast assumes getPDoc of the RPID builder returns a String.
		String presenceDocument = (String) _rpidBuilder.getPDoc();
		if (s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST, s_className, STR_CREATE_PRESENCE_DOC, "The presence document is "+presenceDocument);
		}

		return presenceDocument;
	}
}
