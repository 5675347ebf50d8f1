/*
 * Starts audio recording for the local user only when that user is found as a participant in the
 * session's call, and marks the start by posting a RecordedAudio event stamped with the current
 * time as a capture event. Stopping flushes and closes the output stream held statically by
 * StreamingEngineArchiver, then asks the telephony call, if it is active, to stop recording.
 * wasAnythingCaptured reports whether a start event was ever posted.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.CallHandler;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtc.meetings.telephony.ui.AVController;
import com.ibm.rtccore.notificationcenter.Notification;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioCapture extends AbstractCapture
{
    private static final Logger logger = Logger.getLogger(AudioCapture.class.getName());
    
    /**
     * Factory that binds the new capturer to the session before it is returned, since start and
     * stop need the session.
     */
    public static AudioCapture getAudioCapture(Session session)
    {
        AudioCapture ac = new AudioCapture();
        ac.init(session);
        return ac;
    }
    
    /**
     * Set on the first posted start event and never cleared, so it reports any capture over the
     * object's life.
     */
    private boolean wasActive = false;
    
    public AudioCapture(){}
    
    public void start() 
    {
       if(logger.isLoggable(Level.FINE))
           logger.fine("AUDIO CAPTURER START");
        // Calls the empty no-argument init below, not the session init inherited from
        // AbstractCapture.
        init();
        
        AVController avController = AVController.getController(getSession());
        
        boolean tapping = false;
    	ParticipantInternal cp = null;
    	Session session = getSession();
    	// The local user is found by matching the session user name against the participant list.
    	String dm = session.getUserName();
    	Participant participant = ParticipantListController.getController(getSession()).getParticipantByName(dm);
    	
    	
    	// Without the person object there is no contact id to look up the call participant, so
    	// nothing is recorded.
    	if (participant.getSametimePersonObject() != null) {
            cp = avController.getCallParticipant(participant.getSametimePersonObject().getContactId());
            if(logger.isLoggable(Level.FINE) && cp!=null) {
            	logger.fine(cp.getPerson().getDisplayName());
            		logger.fine(session.getUserDisplayName()+" "+session.getUserName());
            	
        	}           
           

            // A call participant found for the contact id means the user is in the call; only then
            // is recording started.
            if (cp != null)
                    tapping = true;

            if (tapping)
            {
                startRecording();
            }
        }
        else
        {
        	logger.severe("participant.getSametimePersonObject() is null! - no sound will be recorded further");
        }
    }
    public void init() {}

    public void stop()
    {
    	if(logger.isLoggable(Level.FINE))
            logger.fine("AUDIO STOP CAPTURERS - stop recording...");
    	
        try
        {
        	// The stream is a static field reached through StreamingEngineArchiver, so this closes
        	// it for every user of that class; null means nothing was opened.
        	BufferedOutputStream bos = StreamingEngineArchiver.bos;
        	if(bos!=null)
        	{
        		logger.fine("$$$ JUST FLUSHED");
        		bos.flush();
        		bos.close();
        	}

        }
        catch(IOException ex)
        {
            logger.log(Level.WARNING,ex.getMessage());
        }
        
        
        
        /**
         * telephony stop recording
         */
        AVController avController = (AVController) getSession().getController("com.ibm.rtc.meetings.telephony.ui.participants");
    	String callId = avController.getCallId();
    	Call call =  CallHandler.getCall(callId);
        try
		{
            // stopRecording is only attempted on a call that exists and is still active; any
            // exception is logged as a warning and stop returns normally.
            if(call!=null && call.isActive()) {
            	
                call.stopRecording();
                if(logger.isLoggable(Level.FINE))
                    logger.fine("STOPPED AUDIO USING TELEPHONY "+callId);
            }
		} catch (TelephonyServiceException ex) {
			logger.log(Level.WARNING,ex.getMessage());
		}
		catch(Exception ex){
                    logger.log(Level.WARNING,ex.getMessage());
                }
    }
    /**
     * Posts an audio capture event stamped with the current time.
     */
    protected void startRecording()
    {
    	if(logger.isLoggable(Level.FINE))
            logger.fine("START RECORDING - SENT AUDIO EVENT");
        //post an AudioEvent to the notification center
        RecordedAudio info = new RecordedAudio(System.currentTimeMillis());
        // ArchiveManager's capture listener receives this payload and passes it to
        // archiveAudioEvent unless archiving is paused.
        postCaptureNotification(new Notification(this,CAPTURE_EVENT, info));
        if(!wasActive)
            wasActive = true;
    }    
    
    
    public boolean wasAnythingCaptured()
    {
        return wasActive;
    }
}
