package com.ibm.rtc.client.meeting.participants;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

/**
 * Callbacks for join, change and leave of participants in a session; a join is also reported again
 * whenever a userInfo entry changes.
 */
public interface ParticipantListener {
	
	/**
	 * A notification for participant Join event
	 *  
	 * @param sid
	 * @param userId
	 * @param participantInfo
	 */
	public void onParticipantJoin(String sid, String userId, ParticipantInfo participantInfo);
	
	/**
	 * A notification for participant Leave event
	 * @param sid
	 * @param userId
	 */
	public void onParticipantLeave(String sid, String userId);
	
	/**
	 * A notification for participant info change.
	 * 
	 * @param sid
	 * @param userId
	 * @param participantInfo
	 */
	public void onParticipantChange(String sid, String userId, ParticipantInfo participantInfo);
	
	/**
	 * An exception handler
	 * 
	 * @param rsession
	 * @param response
	 * @param ex
	 */
	public void handleError(RealTimeSession rsession, HttpResponseWrapper response, Exception ex); 
}
