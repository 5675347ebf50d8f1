/*
 * Publishes the local user's recording state as participant attributes and reads those attributes
 * back to find who is recording. init subscribes to the started and paused notifications, and each
 * notification's Boolean data becomes the string true or false in the user's recording or paused
 * attribute. The static queries treat a participant as recording when recording is true and paused
 * is absent or not true.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.participants.Attribute;
import com.ibm.rtc.meetings.participants.Participant;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecordingParticipantList {

	private static final Logger logger = Logger.getLogger(RecordingParticipantList.class.getName());
	
	private  Session session = null;
	
	/**
	 * Each call registers new listener objects, so init should run once per session, or updates
	 * are sent more than once.
	 */
	public void init(Session session) {
		this.session = session;
		this.session.getNotificationCenter().addNotificationListener("RecordingStarted", new DoStartedRecordingListener());
		this.session.getNotificationCenter().addNotificationListener("RecordingPaused", new DoPausedRecordingListener());
	}
	
	protected void handleStartedRecordingRequest(String recording) {
		ParticipantListController participantListController = 
			(ParticipantListController)session.getController("com.pelrara.sametime.meeting.participants");
		// Updates only the local participant's own attribute, which is found through getSelf.
		participantListController.updateAttributeRequest(participantListController.getSelf().getName(), "recording", recording);
	}
	
	protected void handlePausedRecordingRequest(String paused) {
		ParticipantListController participantListController = 
			(ParticipantListController)session.getController("com.pelrara.sametime.meeting.participants");
		participantListController.updateAttributeRequest(participantListController.getSelf().getName(), "paused", paused);
	}	
	
	public static ArrayList<Participant> allParticipantsRecordings(Session session) {
		ParticipantListController participantListController = 
			(ParticipantListController)session.getController("com.pelrara.sametime.meeting.participants");
		Participant[] participants = participantListController.getParticipants();
		ArrayList<Participant> participantsRecordingList = new ArrayList<Participant>();
		if(logger.isLoggable(Level.FINER))
			logger.finer("Number of participants: "+ participants.length);
		// With one participant or none, the list stays empty, so a lone recorder is never
		// reported.
		if (participants.length > 1) {
			for (int i = 0; i < participants.length; i++) {
				Participant participant = participants[i];
				if(logger.isLoggable(Level.FINER))
					logger.finer("Attribute: " + participant.getAttributeValue("recording"));
				Attribute recordingAttribute = participant.getAttributeWithName("recording");
				Attribute pausedAttribute = participant.getAttributeWithName("paused");
				// For example, recording true with paused false counts; recording true with paused
				// true does not; and a participant with no recording attribute does not count.
				if (recordingAttribute != null && recordingAttribute.getValue().equals("true") && 
					(pausedAttribute == null || !pausedAttribute.getValue().equals("true"))) {
					participantsRecordingList.add(participant);
				}			
			}
		}
		return participantsRecordingList;
	}
	
	/**
	 * Returns true as soon as one recording participant has a name different from the session user
	 * name; for example, if only the local user is recording, it returns false.
	 */
	public static boolean areOtherParticipantsRecording(Session ses) {
		boolean otherParticipantsRecording = false;
		ArrayList<Participant> participantsList = 
			RecordingParticipantList.allParticipantsRecordings(ses);
		Iterator<Participant> iterator = participantsList.iterator();
		String userName = ses.getUserName();
		while (iterator.hasNext() && !otherParticipantsRecording) {
			final Participant participant = iterator.next();
			if (!participant.getName().equals(userName))
				otherParticipantsRecording = true;
		}
		return otherParticipantsRecording;
	}	
	
	private class DoStartedRecordingListener extends NotificationAdapter {
		public void notification(Notification event) {
			// The data must be a non-null Boolean; the Boolean true becomes the string true.
			boolean isRecording = ((Boolean)event.getData()).booleanValue();
			String recording = "" + isRecording;
			handleStartedRecordingRequest(recording);
		}		
	}
	
	private class DoPausedRecordingListener extends NotificationAdapter {
		public void notification(Notification event) {
			boolean isPaused = ((Boolean)event.getData()).booleanValue();
			String paused = "" + isPaused;
			handlePausedRecordingRequest(paused);
		}		
	}	
	
}
