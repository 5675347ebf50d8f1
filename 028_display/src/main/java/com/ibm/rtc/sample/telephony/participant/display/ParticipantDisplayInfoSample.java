/*
 * Adjusts how a telephony participant is shown by appending the call's start time to its display
 * name when the call can be found, and by giving it a bundled image when it has none. Each change
 * sets a flag that is returned so the caller knows whether the participant was modified.
 */
package com.ibm.rtc.sample.telephony.participant.display;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.CallManager;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.extension.ParticipantDisplayInformation;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParticipantDisplayInfoSample implements ParticipantDisplayInformation {

    private static final Logger _logger = Logger.getLogger(ParticipantDisplayInfoSample.class
            .getPackage().getName());

    @Override
    public boolean updateParticipant(Participant participant) {

        boolean update = false;

        //Get the Call from the Call Manager and use it if it's not null.
        CallManager callManager = CallFactory.getInstance().createCallManager();
        Call call = null;
        try {
            // A lookup failure is logged as a warning and leaves call null, so only the time
            // suffix is skipped.
            call = callManager.getCall(participant.getCallId());
        } catch (TelephonyServiceException e) {
            _logger.log(Level.WARNING, e.getMessage(), e);
        }

        if (call != null) {
            // The pattern gives a 12-hour clock, so a call starting at 14:05 turns "Ann" into "Ann
            // 2:05 PM".
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            StringBuffer displayName = new StringBuffer(participant.getDisplayName());
            displayName.append(" ").append(timeFormat.format(call.getStartTime()));
            participant.setDisplayName(displayName.toString());
            update = true;
        }

        // An image that is already set is kept, and the flag stays as the name step left it.
        if (participant.getImage() == null) {
            //Set an image on the Participant
            participant.setImage(Activator.imageDescriptorFromPlugin(
                    "com.ibm.collaboration.realtime.sample.telephony.participant.display",
                    "images/participantDisplaySample.png"));
            update = true;
        }

        //Return true if you've modified any of the participant contributions
        //Return false otherwise
        return update;
    }
}
