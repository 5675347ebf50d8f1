package com.ibm.rtc.meetings.recording.server;

public class ServerRecordingConstants {
	
	// REST urls
	public static final String RECORDING_REST_URI = "/strecordings/";
	public static final String RECORDING_START = "/start";
	public static final String RECORDING_STOP = "/stop";
	// request recordName
	public static final String RECORDING_START_RECORD_NAME = "recordingName";
	// request format
	public static final String RECORDING_START_FORMAT = "format";
	// request params
	public static final String  RECORDING_FORMAT_WMV = "wmv"; 
	public static final String  RECORDING_FORMAT_ASF = "asf";
	public static final String  RECORDING_FORMAT_MOV = "mov";
	
	// response status codes 
	public static final String  RECORDING_RESPONSE_STATUS = "status";
	public static final int 	RESPONSE_SESSION_NOT_FOUND = 18;  			// capture recodring request sent and a session is not running on the user's space
	public static final int 	RESPONSE_ALREADY_RECORDING = 19;			// capture recodring request sent and a server recording already in progress
	public static final int 	RESPONSE_NO_RECORDING = 20;					// stop recording request sent and no server recording in progress
	public static final int 	RESPONSE_CAPTURE_NOT_FOUND = 21;			// capture must be running to start a recording.
	public static final int 	RESPONSE_RENDER_NOT_FOUND = 22;		        // render component must be running to start a recording.
	public static final int 	RESPONSE_RENDER_NOT_FINISHED = 23;	
	public static final int		RESPONSE_NOT_AUTHORIZED = 49; 				// authorization error
	public static final int 	RESPONSE_OTHER = 33;						// all other responses
	
	// server recording notifications
	public static final String NOTIFICATION_START_SERVER_RECORDING = "StartServerRecording";
	public static final String NOTIFICATION_STOP_SERVER_RECORDING = "StopServerRecording";
	public static final String NOTIFICATION_SERVER_RECORDING_STARTED = "ServerRecordingStarted";
	public static final String NOTIFICATION_SERVER_RECORDING_STOPPED = "ServerRecordingStopped";

}
