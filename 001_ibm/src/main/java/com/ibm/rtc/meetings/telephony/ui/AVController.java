package com.ibm.rtc.meetings.telephony.ui;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.rtc.meetings.core.AbstractController;
import com.ibm.rtc.meetings.core.Session;

/**
 * The room's audio call: its id, when the room has one, and its participants.
 */
public class AVController extends AbstractController {

	public static final String CONTROLLER_ID = "com.ibm.rtc.meetings.telephony.ui.participants";

	/**
	 * Null until set. While it is null the room has no call and no call participants.
	 */
	private String callId;

	public AVController() {
		super(CONTROLLER_ID);
	}

	public static AVController getController(Session session) {
		return (AVController) session.getController(CONTROLLER_ID);
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String id) {
		this.callId = id;
	}

	/** The call's participant with that contact id, or null (no call, or not in it). */
	public ParticipantInternal getCallParticipant(String contactId) {
		try {
			// The call is looked up again through the call manager on every request.
			Call call = callId == null ? null : CallFactory.getInstance().createCallManager().getCall(callId);
			if (call == null || contactId == null) {
				return null;
			}
			for (Participant p : call.getParticipants()) {
				// Only ParticipantInternal exposes the person and contact id. Other participants
				// are passed over.
				if (p instanceof ParticipantInternal && contactId.equals(((ParticipantInternal) p).getPerson().getContactId())) {
					return (ParticipantInternal) p;
				}
			}
		} catch (TelephonyServiceException e) {
			// no call service: no participant
		}
		return null;
	}
}
