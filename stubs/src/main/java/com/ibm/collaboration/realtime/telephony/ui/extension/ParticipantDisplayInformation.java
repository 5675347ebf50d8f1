/*
 * Stand-in for the client platform's telephony user interface: an extension that changes how a call
 * participant is shown (name, image) before the call window shows it.
 */
package com.ibm.collaboration.realtime.telephony.ui.extension;

import com.ibm.collaboration.realtime.telephony.Participant;

public interface ParticipantDisplayInformation {

    /** True when the participant's name or image was changed. */
    boolean updateParticipant(Participant participant);
}
