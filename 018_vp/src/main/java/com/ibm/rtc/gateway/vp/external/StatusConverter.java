/*
 * Converts plain status words (open, away, busy, meeting, closed) into VP short status codes. It
 * also holds those codes and the RPID and plain status strings as package-visible constants. The
 * presence document classes in this package use these constants both to build and to read
 * presence.
 */
package com.ibm.rtc.gateway.vp.external;

public class StatusConverter {
	/**
	 * VP status codes; getShortMemberStatus can return all of these except AUTO_AWAY (64), which
	 * is only read elsewhere.
	 */
	static final short VP_STATUS_TYPE_OFFLINE = 0;
	static final short VP_STATUS_TYPE_IN_A_MEETING = 8;
	static final short VP_STATUS_TYPE_ACTIVE = 32;	//online
	static final short VP_STATUS_TYPE_AUTO_AWAY = 64;	//away
	static final short VP_STATUS_TYPE_AWAY = 96;	//away
	static final short VP_STATUS_TYPE_DND = 128;	//busy

	static final String RPID_STATUS_BASIC_CLOSED = "closed";
	static final String RPIT_STATUS_BASIC_OPEN = "open";
	static final String RPID_STATUS_AWAY = "rpid:away";
	static final String RPID_STATUS_BUSY = "rpid:busy";
	static final String RPID_STATUS_IN_A_MEETING = "rpid:in-a-meeting";
	
	static final String RPID_ACTIVITIES = "rpid:activities";
	static final String RPID_DESCRIPTION = "rpid:note";

	static final String STATUS_BASIC_CLOSED = "closed";
	static final String STATUS_BASIC_OPEN = "open";
	static final String STATUS_AWAY = "away";
	static final String STATUS_BUSY = "busy";
	static final String STATUS_IN_A_MEETING = "meeting";

	/**
	 * Matching ignores case, so "Away" gives 96. Any other string, such as "idle", leaves
	 * statusType at 0, the offline code, and a null argument throws NullPointerException.
	 */
	static public short getShortMemberStatus(String memberStatusType){

		int statusType = 0;
		if(memberStatusType.equalsIgnoreCase(STATUS_BASIC_OPEN))
		{
			statusType = VP_STATUS_TYPE_ACTIVE;
		}
		else if(memberStatusType.equalsIgnoreCase(STATUS_AWAY))
		{
			statusType = VP_STATUS_TYPE_AWAY;
		}
		else if(memberStatusType.equalsIgnoreCase(STATUS_BUSY))
		{
			statusType = VP_STATUS_TYPE_DND;
		}
		else if(memberStatusType.equalsIgnoreCase(STATUS_IN_A_MEETING))
		{
			statusType = VP_STATUS_TYPE_IN_A_MEETING;
		}
		else if(memberStatusType.equalsIgnoreCase(STATUS_BASIC_CLOSED))
		{
			statusType = VP_STATUS_TYPE_OFFLINE;
		}
		return (short)statusType;

	}
	

}
