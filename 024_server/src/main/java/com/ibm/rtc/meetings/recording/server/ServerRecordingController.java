package com.ibm.rtc.meetings.recording.server;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.AbstractRtc4webController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.events.SystemNotification;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;
import com.ibm.rtc.meetings.ui.dialogs.MeetingMessageDialog;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.util.AbstractCommand;
import com.ibm.rtccore.util.DefaultCommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/*
 * Controller that listens for notifications from the server about a 
 * recording bot joining or leaving the meeting.  The recording bot joins 
 * a meeting as a real-time chat participant with an attribute specifying 
 * that it is a bot.  The bot also posts a change of the attribute specifying
 * that recording has been started/stopped
 */
public class ServerRecordingController extends AbstractRtc4webController {

	public static final String CONTROLLER_ID = "com.ibm.rtc.meetings.recording.server.ServerRecordingController";
	
	private Set<String> botIds = null;
	private Set<String> recordingBotIds = null;
	private boolean shownWarning = false;
	private DefaultCommandDispatcher recordingRequestDispatcher = null;
	
	public ServerRecordingController() {
		super(CONTROLLER_ID);
		// we use a ConcurrentSkipListSet so that the processUpdate invoked
		// in another thread can quickly find out if there is a bot that needs
		// to be processed
		botIds = new ConcurrentSkipListSet<String>();
		recordingBotIds = new ConcurrentSkipListSet<String>();
	}
	
	public void init( Session session ) {
		super.init(session);
		// create the dispatcher 
		recordingRequestDispatcher = new DefaultCommandDispatcher("Recording Request Dispatcher " + session.getSpaceId());
	}
	
	public void stop() {
		// init may not have run, leaving the dispatcher null.
		if ( recordingRequestDispatcher != null ) {
			recordingRequestDispatcher.stop(false);
		}
	}
		
	/*
	 * notify that a bot has started recording
	 */
	private void botStartedRecording( String bot, long timeStamp ) {
		// add to the recording set while processing the change
		recordingBotIds.add( bot );
		getSession().getNotificationCenter().notify(this, ServerRecordingConstants.NOTIFICATION_SERVER_RECORDING_STARTED, null);
		String startTime = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format( new java.util.Date(timeStamp) );
		String message = NLS.bind(Messages.recordStartStreamMessage, startTime);
		SystemNotification sm = new SystemNotification("system", message, timeStamp);
		// The image is optional; any failure to locate the bundle file leaves the message without
		// an image instead of dropping it.
		try {
			File file = new File(FileLocator.toFileURL(FileLocator.find(Platform.getBundle(ServerRecordingPlugin.PLUGIN_ID), new Path("images/ST9_mtg_stream_recording.png"), null)).getPath());
			sm.setImagePath("file://" + file.getAbsolutePath());
		} catch (IOException e) { // do nothing
		} catch (Exception ex) { // do nothing
		}
		getSession().getNotificationCenter().notify(this, "createSystemMessage", sm);
	}
	
	/*
	 * notify that a bot has stopped recording
	 */
	private void botStoppedRecording( String bot, long timeStamp ) {
		// remove from the recording set while processing the change
		recordingBotIds.remove( bot );
		getSession().getNotificationCenter().notify(this, ServerRecordingConstants.NOTIFICATION_SERVER_RECORDING_STOPPED, null);
		String stopTime = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format( new java.util.Date(timeStamp) );
		String message = NLS.bind(Messages.recordStopStreamMessage, stopTime);
		SystemNotification sm = new SystemNotification("system", message, timeStamp);
		try {
			File file = new File(FileLocator.toFileURL(FileLocator.find(Platform.getBundle(ServerRecordingPlugin.PLUGIN_ID), new Path("images/ST9_mtg_stream_stopped_recording.png"), null)).getPath());
			sm.setImagePath("file://" + file.getAbsolutePath());
		} catch (IOException e) { // do nothing
		} catch (Exception ex) { // do nothing
		}
		getSession().getNotificationCenter().notify(this, "createSystemMessage", sm);
		
	}
	
	/* 
	 *  processUpdate
	 *  
	 *  called when we receive an update of the UserMap container,
	 *  which carries the information about recording bots.
	 *  When a bot joins the meeting, a change operation is sent
	 *  with an attribute specifying the userInfo of the bot.
	 *  UserInfo attribute specifies {'clientType': 'bot' } 
	 * 
	 *  After that, a change of the recording attribute indicates
	 *  that recording has started, and its removal that recording
	 *  has stopped.
	 */
	protected void processUpdate(Update update) {
		// check and handle notifications about recording bots
		List<OperationMemento> ops = (List<OperationMemento>) (List) update.getOperationsForContainer("UserMap");
		for ( OperationMemento operation : ops ) {			
			// the key is of the form participant.attribute
			// if this is a change of an attribute
			if ( this.hasAttribute(operation)) {
				// Cannot be null here because hasAttribute passed; if the key has no dot, the
				// result is null and equals would throw.
				String attribute = getAttributeName( operation.getKey() );
				// if this is a userInfo attribute and the value is a change, we need to check
				// if the value indicates a bot
				if ( attribute.equals("userInfo") && operation.isChange() ) {
					this.handleUserInfoAttribute(operation);	
				}
				else if ( attribute.equals("recording") ) {
					this.handleRecordingAttribute(operation);
				}
			}
			else if ( operation.isRemove() ) {
				this.handleUserLeft(operation);
			}
		}
	}
	
	private void handleUserInfoAttribute( OperationMemento operation ) {
		try {
			String participantName = this.getParticipantName( operation.getKey() );
			JSONObject val = operation.getValueAsJson();
			// A userInfo value without clientType, or one that is not "bot", leaves the
			// participant untracked; a non-string clientType throws and is swallowed below.
			if ( (val.containsKey("clientType")) && (((String)val.get("clientType")).equals("bot")) )  {  // $NON-NLS-1$ $NON-NLS-2$
				// add to the bot set
				botIds.add( participantName );										
			}
		}
		catch ( Exception ex ) {
			// error 
		}		
	}
	
	private void handleRecordingAttribute( OperationMemento operation ) {
		String participantName = this.getParticipantName( operation.getKey() );
		if ( operation.isChange() ) {
			// The value is compared as the string "true", and the warning runs for any
			// participant, not only known bots; the started notice below fires for known bots on
			// every change, including non-"true" values.
			if ( operation.getValue().equals("true") ) {
				this.handleRecordingStarted(participantName);				
			}
			// if this is a participant we know was a bot, then we will
			// send a notification that a successful recording has been started
			if ( botIds.contains(participantName) ) {
				botStartedRecording( participantName, operation.getTimeStamp() );
			}
		}
		else if ( operation.isRemove() ) {
			// if this is a bot that we have previously notified about
			// a startRecording, we will notify a stopRecording
			if ( recordingBotIds.contains( participantName ) ) {
				botStoppedRecording( participantName, operation.getTimeStamp() );
			}
		}
	}
	
	private void handleRecordingStarted( final String participant ) {
		// The flag limits the existing-recording dialog to once per controller;
		// sendStartRecordingRequest sets it first so this user's own recording shows no warning.
		if ( !shownWarning ) {
			shownWarning = true;
		   	// The dialog must be built on the SWT UI thread, so it is queued asynchronously
		   	// instead of shown on the update thread.
		   	Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					Shell shell = ((IWorkbenchWindow)getSession().getContext()).getShell();
					MeetingMessageDialog dialog = new MeetingMessageDialog(shell, 
							Messages.existingRecordingDialog_Header, 
							MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"), 
							Messages.existingRecordingDialog_newText, 
							3, 
							new String[] { Messages.button_OK, Messages.existingRecordingDialog_LeaveButton }, 
							0, 16384);

			    	// close the window if [leave now] button selected
					if ((dialog.open() == 1)) {
						shell.close();
					}
				}
			}); 
		}		
	}
	
	private void handleUserLeft( OperationMemento operation ) {
		// participant has left; if it is a bot who started recording,
		// notify the stop and stop tracking the bot
		String participantName = operation.getKey();
		// Both sets must hold the participant; a bot that joined but never started recording is
		// left in botIds and gets no stop message.
		if ( botIds.contains( participantName ) ) {
			if ( recordingBotIds.contains( participantName ) ) {
				this.botStoppedRecording(participantName, operation.getTimeStamp());
				botIds.remove(participantName);
			}
		}			
	}
		
	/*
	 * getAttributeName
	 * 
	 * return the attribute from the key string"
	 * the key's format is <participant>.<attribute>
	 */
	protected String getAttributeName( String key ) {
		String retVal = null;
		// The last dot splits the key, so "a.b.userInfo" yields "userInfo" and participant "a.b".
		int index = key.lastIndexOf(".");
		if ( index != -1 ) {
			retVal = key.substring( index + 1, key.length());
		}
		return retVal;
	}
	
	/*
	 * getParticipantName
	 * 
	 * return the participant name from the key string"
	 * the key's format is <participant>.<attribute>
	 */
	protected String getParticipantName( String key ) {
		// A key with no dot is returned whole as the participant name.
		String retVal = key;
		int index = key.lastIndexOf(".");
		if ( index != -1 ) {
			retVal = key.substring( 0, index );
		}
		return retVal;
	}

	/*
	 * hasAttribute 
	 * 
	 * if there is an attribute for the operation returns true;
	 * an operation without attribute has its key equal to its value.
	 * changes for the attribute are of the form:
	 * participant.userInfo : { 
	 * 	  operation: 'change',
	 *    t: 12345664334343,
	 *    v: '{"clientType":"bot"}'
	 * }
	 */
	protected boolean hasAttribute( OperationMemento operation ) {
		boolean retVal = true;
		// An operation whose key equals its value carries no attribute; processUpdate then treats
		// it as a bare participant entry, and only a remove of it counts as the participant
		// leaving.
		if ( operation.getKey().equals( operation.getValue() )) {
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * URL encodes the InputString using UTF-8 and encodes spaces as %20 instead of +
	 */
    public static String urlEncode(String text) {
           String encoded = null;
           try {
                 encoded = URLEncoder.encode(text, "UTF-8");
           } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
           }       
           // If UTF-8 encoding failed, encoded stays null and this line throws; otherwise turns
           // form-style "+" into %20, so "my space" becomes "my%20space".
           return encoded.replaceAll("\\+", "%20");
    }
    
    public void sendStartRecordingRequest(String recordingType, String recordingName) {
		if ( !shownWarning ) {
			shownWarning = true;
		}
		// Throws a NullPointerException if called before init created the dispatcher.
		recordingRequestDispatcher.postCommand(new StartRecordingCommand(recordingType, recordingName));
	}
	
	public void sendStopRecordingRequest() {
		recordingRequestDispatcher.postCommand(new StopRecordingCommand());
	}
	
	private String getRecordingRequestUrl(String command) {
		String base = getSession().getHostURL();
		// The space id is URL-encoded because it becomes a path segment, giving
		// host/strecordings/<space>/start.
		String space = urlEncode(getSession().getSpaceId());
		StringBuilder builder = new StringBuilder();
		builder.append(base);
		builder.append(ServerRecordingConstants.RECORDING_REST_URI);
		builder.append(space);
		builder.append(command);
		return builder.toString();
	}
	
	/**
	 * Sends a request for recording to begin. 
	 * 
	 */
	private class StartRecordingCommand extends AbstractCommand {

		private String recordingType;
		private String recordingName;

		public StartRecordingCommand(String recordingType, String recordingName) {
			this.recordingType = recordingType;
			this.recordingName = recordingName;
		}	
	
		public void process() {
			// get the standard url for the start recording request
			String url = getRecordingRequestUrl ( ServerRecordingConstants.RECORDING_START );
			PostMethod post = new PostMethod(url);
			
			// add the parameters for format and recording name
			NameValuePair p2 = new NameValuePair(ServerRecordingConstants.RECORDING_START_FORMAT, recordingType);
			post.addParameter(p2);
			
			NameValuePair p1 = new NameValuePair(ServerRecordingConstants.RECORDING_START_RECORD_NAME, recordingName);
			post.addParameter(p1);
			int status = getSession().getHttpClientManager().execMethod(post);

			// Any status other than 200, including other 2xx codes, is reported to the user as an
			// error.
			if (status != 200) {
				displayRecordingErrorMessage(status);
			}
			
		}
	}
	
	/**
	 * Sends a request for recording to stop.
	 * 
	 */
	private class StopRecordingCommand extends AbstractCommand {
		
		public void process() {
			// get the standard url for the stop recording request
			String url = getRecordingRequestUrl( ServerRecordingConstants.RECORDING_STOP );
			PostMethod post = new PostMethod(url);
			int status = getSession().getHttpClientManager().execMethod(post);

			if (status != 200) {
				displayRecordingErrorMessage(status);
			}
		}
	}
	
	
	
	/**
	 * Displays an error dialog for the specified status. The dialog is
	 * opened asynchronously on the UI thread.
	 * 
	 * @param status
	 *            the status code
	 */
	private void displayRecordingErrorMessage(final int status) {
		
	   	// Runs later on the UI thread because process executes on the dispatcher thread.
	   	Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MeetingMessageDialog dialog = new MeetingMessageDialog(
						Display.getDefault().getActiveShell(),
						com.ibm.rtc.meetings.ui.strings.Messages.unknown_error_dialog_title, null,
						NLS.bind(com.ibm.rtc.meetings.ui.strings.Messages.unknown_error_dialog_message_status, status),
						0, new String[] { MeetingMessageDialog.OK },
						0, 0);

				dialog.open();
			}
		}); 
	}
}
