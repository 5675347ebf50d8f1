/*
 * The action lets a user pick one past meeting in the current room and get its report, either
 * saved through a file dialog or attached to a new e-mail. run schedules a job that fetches the
 * room's usage dates. That job's handler turns each startTime/endTime pair into a
 * MeetingUsageObject and opens the picker dialog on the UI thread. The dialog's return code
 * selects save or e-mail, and a second job downloads the summary; its handler passes the bytes to
 * processTranscriptDownload, which names the file and either writes it to the session base
 * directory and schedules a mail job, or asks the user where to save it. Enablement is recomputed
 * whenever visibility is queried, from a hide preference read once in the constructor, a creator
 * check, or the permissions controller.
 */
package com.ibm.rtc.meetings.summaries.ui;

import com.ibm.collaboration.realtime.ui.MailComposer;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.permissions.PermissionsController;
import com.ibm.rtc.meetings.policy.Policy;
import com.ibm.rtc.meetings.policy.PolicyUtil;
import com.ibm.rtc.meetings.summaries.Activator;
import com.ibm.rtc.meetings.summaries.DownloadSummaryJob;
import com.ibm.rtc.meetings.summaries.GetMeetingListInRoomJob;
import com.ibm.rtc.meetings.summaries.MeetingUsageObject;
import com.ibm.rtc.meetings.summaries.strings.Messages;
import com.ibm.rtc.meetings.ui.actions.AbstractMeetingAction;
import com.ibm.rtccore.connection.ResponseHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Action that saves the meeting report to disk or sends it by e-mail.
 */
public class SaveMeetingMinutesAction extends AbstractMeetingAction {

	private Logger logger = Logger.getLogger(SaveMeetingMinutesAction.class.getName());
	/**
	 * Read once in the constructor from the "hideMeetingReport" preference and never re-read; when
	 * true the action is both hidden and disabled.
	 */
	private boolean shouldAlwaysHide = false;

	public SaveMeetingMinutesAction()
	{
		super();
		setText(Messages.createReportTitleTxt);
		setToolTipText(Messages.createReportTitleTxt);
		//set preference
		shouldAlwaysHide =  Activator.getDefault().getPrefAsBoolean("hideMeetingReport");
	}

	/**
	 * Order matters: isVisible runs checkEnableAction, which calls setEnabled, so super.isEnabled
	 * below reads the freshly computed value.
	 */
	public boolean isEnabled() {
		boolean visible =  isVisible();  //isVisible() call is needed to set correct boolean value for enabled
		boolean enabled = super.isEnabled();
		if(visible && enabled)						 
			return true;
		return false;
	}
	
	/**
	 * Each visibility query also recomputes the enabled state as a side effect.
	 */
	public boolean isVisible() {
		checkEnableAction();
		return (super.isVisible()&& !shouldAlwaysHide);
	}

	public void run() {

		getMeetingsInRoom();
	}

	protected void getMeetingsInRoom() {
		// The room's meeting list is fetched in a background job; MeetingsInRoomResponseHandler
		// receives the reply and continues the flow.
		GetMeetingListInRoomJob getMeetingsInRoomJob = new GetMeetingListInRoomJob("GetMeetingsInRoom",getSession(),new MeetingsInRoomResponseHandler());
		getMeetingsInRoomJob.setPriority(Job.SHORT);
		getMeetingsInRoomJob.schedule();
	}
	/**
	 * Called from the response handler's thread; expects each entry to hold startTime and endTime
	 * as Long values, and keeps the server's order.
	 */
	protected void handleMeetingList(JSONArray meetingList) {
		ArrayList <MeetingUsageObject> timesList = new ArrayList<MeetingUsageObject>();
		for(int i =0; i< meetingList.size(); i++)
		{
			JSONObject meetingObj = (JSONObject) meetingList.get(i);
			Long startTS = (Long) meetingObj.get("startTime");
			Long endTS = (Long) meetingObj.get("endTime");
			timesList.add(new MeetingUsageObject(startTS, endTS));
		}
		showMeetingPickerDialog(timesList);
	}

	protected void showMeetingPickerDialog(final ArrayList meetingTimeList) {
		// The dialog must be built on the display thread, while this method is reached from a job
		// thread, hence asyncExec.
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				MeetingPickerDialog dialog = new MeetingPickerDialog(getShell(),getSession(),meetingTimeList);
				// Any return code other than 2 or 3, such as a cancel, does nothing.
				int rc = dialog.open();
				// 2: save to disk, 3: send by e-mail
				if(rc == 2)
				{
					MeetingUsageObject selectedTimesObj = dialog.getSelectedTimes();
					if(logger.isLoggable(Level.FINEST))
						logger.finest("Save as option selected. About to download transcript");
					downloadMeetingTranscript(selectedTimesObj.getLongStartTime(),selectedTimesObj.getLongEndTime(),false);

				}
				else if( rc == 3)
				{
					MeetingUsageObject selectedTimesObj = dialog.getSelectedTimes();
					if(logger.isLoggable(Level.FINEST))
						logger.finest("Send in e-mail option selected. About to download transcript");
					downloadMeetingTranscript(selectedTimesObj.getLongStartTime(),selectedTimesObj.getLongEndTime(),true);
				}
			}});	
	}

	/**
	 * Downloads summary from Meeting service
	 */
	protected void downloadMeetingTranscript(final long meetingStartTime, final long meetingEndTime, final boolean sendEmailAfterDownload)
	{
		// Start and end go to the job as decimal strings of the millisecond values; the handler
		// also keeps them as longs for the mail subject.
		DownloadSummaryJob summaryJob = new DownloadSummaryJob("Download Job", session, new MeetingSummaryDownloadHandler(sendEmailAfterDownload, meetingStartTime, meetingEndTime), String.valueOf(meetingStartTime), String.valueOf(meetingEndTime));
		summaryJob.setPriority(Job.SHORT);
		summaryJob.schedule();
	}

	protected void sendTranscriptInEmail(final File transcriptFile, final long meetingStartTime, final long meetingEndTime)
	{
		// Mail composition runs in its own job; the job reports OK whether or not composing
		// succeeded.
		Job sendEmailJob = new Job("sendEmailJob")
		{
			protected IStatus run(IProgressMonitor arg0) {
				try{
					if(logger.isLoggable(Level.FINEST))
						logger.finest("Sending transcript via e-mail");
					MailComposer composer = new MailComposer(null);
					String startDateStr = getFormattedDateForEmail(meetingStartTime);
					long endTime = meetingEndTime;
					// An end time of 0 is replaced by the current time, so the subject still shows
					// a closed range.
					if(meetingEndTime == 0)
						endTime = System.currentTimeMillis();

					String endDateStr = getFormattedDateForEmail(endTime);
					// The subject comes from a localized template bound with both formatted times;
					// the UTF-8 encode and decode leaves a well-formed string unchanged.
					composer.setSubject(new String((NLS.bind(Messages.meetingReportEmailSubTxt, startDateStr, endDateStr)).getBytes("UTF8"),"UTF8"));
					composer.setFile(transcriptFile);
					composer.invoke();
				}
				catch(Exception e) {}
				return Status.OK_STATUS;
			}	
		};
		sendEmailJob.schedule();
	}

	/**
	 * Copies the whole stream into the file at filePath in 1 KB chunks until read returns -1, and
	 * returns the File whether or not writing succeeded; I/O errors are printed, not thrown. The
	 * stream is consumed, so a second call with the same stream writes nothing.
	 */
	protected File writeFileToDisk(String filePath, ByteArrayInputStream bais)
	{
		if(logger.isLoggable(Level.FINEST))
			logger.finest("Writing file to disk. File path is " + filePath);

		BufferedInputStream ins = null;
		FileOutputStream fos = null;
		File file = new File(filePath);

		try {                   
			// createNewFile returns false for an existing file, so an old file is deleted first;
			// otherwise no bytes would be written.
			if(file.exists())
				file.delete();
			if(file.createNewFile()){
				fos = new FileOutputStream(file);
				ins = new BufferedInputStream(bais);
				byte[] buffer = new byte[1024];  
				int bytesRead = ins.read(buffer);

				while(bytesRead != -1){
					fos.write(buffer, 0, bytesRead);
					bytesRead = ins.read(buffer);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				ins.close();
				fos.flush();
				fos.close();
			} catch (Exception ex) {
				logger.severe("Problem in closing File I/o");
			}
		}
		return file;
	}

	/**
	 * Runs on the download handler's thread with the full response body.
	 */
	protected void processTranscriptDownload(byte[] bufferedData, boolean isSendEmail, long meetingStartTime, long meetingEndTime) {
		if(logger.isLoggable(Level.FINEST))
			logger.finest("Processing transcript after download");
		final ByteArrayInputStream bais= new ByteArrayInputStream(bufferedData);
		String currentDate = getDateOfTime(System.currentTimeMillis());
		// The name is a localized template bound with the space display name and a stamp such as
		// "<yyyyMMdd>-3:07 PM".
		String tempFileName = NLS.bind(Messages.meetingReportFileName, session.getSpaceDisplayName(), currentDate);
		// The time part contains spaces and a colon, so "3:07 PM" ends up as "3_07_PM" in the file
		// name.
		tempFileName = tempFileName.replaceAll(" ", "_");
		tempFileName = tempFileName.replaceAll(":", "_");
		final String copyFileName = tempFileName;

		String path = "";
		if(isSendEmail)
		{
			// E-mail mode writes synchronously into the session base directory with ".rtf"
			// appended, then hands the file to the mail job.
			path = session.getBaseDirectory() + File.separator +copyFileName+".rtf";
			File file = writeFileToDisk(path, bais); 
			sendTranscriptInEmail(file, meetingStartTime, meetingEndTime);	
		}
		else{
			//download only
			Display.getDefault().asyncExec(new Runnable() {
				// Save mode shows the dialog on the UI thread; the suggested name has no
				// extension, overwriting asks for confirmation, and a cancelled dialog returns
				// null, so nothing is written.
				public void run() {
					String []filter = new String[] { ".rtf", "*"};
					FileDialog fd = new FileDialog(getShell(), SWT.SAVE | SWT.APPLICATION_MODAL);
					fd.setOverwrite(true);
					fd.setFilterExtensions(filter);
					fd.setFileName(copyFileName);
					String path = fd.open();
					if(path != null && path!= "")
					{
						if(logger.isLoggable(Level.FINEST))
							logger.finest("Saving file to " + path);
						writeFileToDisk(path, bais);
					}
				}});
		}
	}

	/**
	 * A new formatter is built per call in the default locale, giving text like "MMM dd,yyyy"
	 * followed by a 12-hour time.
	 */
	private String getFormattedDateForEmail(long time)
	{
		SimpleDateFormat displayDateFormat  = new SimpleDateFormat("MMM dd,yyyy h:mm a", Locale.getDefault());
		return displayDateFormat.format(time);
	}

	/**
	 * Joins the date digits and the short time with a dash; 3:07 PM on a day gives
	 * "<yyyyMMdd>-3:07 PM".
	 */
	private String getDateOfTime(long time) {
		SimpleDateFormat displayDateFormat  = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		String formattedHrMin = getFormattedHrMin(time);
		String formattedDate = displayDateFormat.format(time);
		formattedDate += "-" + formattedHrMin;
		return formattedDate;
	}

	private String getFormattedHrMin(long time) {
		SimpleDateFormat displayDateFormat   = new SimpleDateFormat("h:mm a", Locale.getDefault());
		return displayDateFormat.format(time);
	}

	/**
	 * Carries the mode and the times chosen in the picker through the asynchronous download; the
	 * no-argument constructor leaves e-mail off and both times at 0.
	 */
	class MeetingSummaryDownloadHandler implements ResponseHandler {

		private boolean sendEmailAfterDownload = false;
		private long meetingStartTime;
		private long meetingEndTime;

		public MeetingSummaryDownloadHandler(){};
		public MeetingSummaryDownloadHandler(boolean sendEmail, long startTime, long endTime)
		{
			this.sendEmailAfterDownload = sendEmail;
			this.meetingStartTime = startTime;
			this.meetingEndTime = endTime;
		}
		/**
		 * Only HTTP 200 proceeds to processing; any other status logs the code and body, and an
		 * IOException while reading the body is printed.
		 */
		public void processResponse(int statusCode, HttpMethod method) {
			try {
				if(statusCode ==HttpStatus.SC_OK)
				{//write data to file		
					byte[] bufferedData = method.getResponseBody();				
					processTranscriptDownload(bufferedData, sendEmailAfterDownload, meetingStartTime, meetingEndTime);
				}
				else
				{
					logger.severe("Unable to download summary. Status code -- "+statusCode);
					logger.severe("Status message :: " + method.getResponseBodyAsString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	class MeetingsInRoomResponseHandler implements ResponseHandler {

		/**
		 * Expects a 200 body that is a JSON object whose "usageDates" member is the array of
		 * meetings.
		 */
		public void processResponse(int statusCode, HttpMethod method) {
			try {
				if(statusCode == HttpStatus.SC_OK)
				{
					String response = method.getResponseBodyAsString();
					if(logger.isLoggable(Level.FINER))
						logger.finer("Meetings in room: " + response);
					JSONObject jsonObj  = (JSONObject) JSONObject.parse(response);
					JSONArray meetingList = (JSONArray) jsonObj.get("usageDates");
					handleMeetingList(meetingList);
				}
				else
				{
					logger.severe("Fetched meetings in room.Status code is -- " + statusCode);
					logger.severe("Status message -- " + method.getResponseBodyAsString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	protected void handlePolicyAvailable(Map policies) {
		
	}

	
	public void setSession(Session session)
	{
		super.setSession(session);
	}
	/**
	 * Three cases: the hide preference disables outright, a cloud space requires the user to be
	 * the space creator, and otherwise the permissions controller decides.
	 */
	protected void checkEnableAction() {
		if(shouldAlwaysHide)
		{
			setEnabled(false);
		}
		else if(isCloud(session)){
			// Names are compared trimmed and case-insensitively; a missing creator or user name
			// disables the action.
			if(getSession().getSpaceCreator() != null && getSession().getUserName() != null)
			{
				if(getSession().getSpaceCreator().trim().equalsIgnoreCase(getSession().getUserName().trim()))
				{
					setEnabled(true);
				}
				else{
					setEnabled(false);
				}
			}
			else{
				setEnabled(false);
			}
		}
		else {
			// If the permissions map has a "reports" entry, canReport alone decides; without it,
			// the space creator or a manager is allowed.
			PermissionsController controller = (PermissionsController) getSession().getController("permissionsController");
			if(controller.getPermissionsMap().containsKey("reports"))
			{
				if(controller.canReport(getSession().getUserName()))
				{
					setEnabled(true);
				}
				else
				{
					setEnabled(false);
				}
			}
			else{
				// A creator match enables the action and returns early, skipping the manager
				// check.
				if(getSession().getSpaceCreator()!= null && getSession().getUserName() != null && getSession().getSpaceCreator().trim().equalsIgnoreCase(getSession().getUserName().trim()))
				{
					setEnabled(true);
					return;
				}
				if(controller.isManager(getSession().getUserName()))
					setEnabled(true);
				else
					setEnabled(false);
			}
		}
	}
	
	private boolean isCloud(Session session) {
		
		// Looks up the cached "customEnvironment" policy for this host and space owner; a missing
		// policy counts as not cloud.
		Policy policy = PolicyUtil.getPolicyCache().getPolicyById(session.getHostURL(), session.getSpaceOwnerId(),
				"customEnvironment");
		boolean cloudSpace = false;
		if (policy != null) {
			String environment = policy.getValue();
			cloudSpace = "lotuslive".equalsIgnoreCase(environment);
		}
		return cloudSpace;
	}
}
