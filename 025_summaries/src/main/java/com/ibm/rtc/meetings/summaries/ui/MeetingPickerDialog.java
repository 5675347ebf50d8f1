/*
 * Dialog that lists the recorded sessions of a meeting on the left and previews a summary of the
 * chosen session's events in a browser widget on the right. The constructor stores the session and
 * the list of usage entries. createDialogArea builds both panes and fills the table, and the first
 * row is selected before the button bar is built. Each selection schedules a GetEventsForTimes job
 * for that row's start and end times, whose EventsHandler parses the reply and hands its
 * "roomEvents" array to handleEvents. handleEvents builds the preview with
 * TranscriptSummaryCreator and posts it to the UI thread. Any button closes the dialog, and the
 * caller then reads getSelectedTimes.
 */
package com.ibm.rtc.meetings.summaries.ui;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.summaries.Activator;
import com.ibm.rtc.meetings.summaries.GetEventsForTimes;
import com.ibm.rtc.meetings.summaries.MeetingUsageObject;
import com.ibm.rtc.meetings.summaries.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;
import com.ibm.rtccore.connection.ResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Present the list of sessions and their transcripts
 *
 */
public class MeetingPickerDialog extends Dialog {
	
	public MeetingPickerDialog(Shell parent, Session session, ArrayList meetings) {
		super(parent);
		// Since & binds tighter than |, application modality is cleared first and then RESIZE and
		// PRIMARY_MODAL are added. The dialog blocks only its parent shell and can be resized.
		setShellStyle(getShellStyle()  & ~SWT.APPLICATION_MODAL | SWT.RESIZE | SWT.PRIMARY_MODAL);
		this.session = session;
		this.meetings = meetings;
		// One summary creator per dialog, built on the same session, turns every fetched event
		// list into preview text.
		this.summaryCreator = new TranscriptSummaryCreator(session);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setSize(800, 600);
		newShell.setText(Messages.createSummaryDlgTitle);	
		newShell.setImage(MeetingsUIPlugin.getDefault().
				getImage("ImageMeetingsIcon16"));		
	}
	
	/**
	 * Save as button id
	 */
	public static final int SAVE_AS_BUTTON_ID = 2;
	
	/**
	 * Send as email button id
	 */
	public static final int SEND_AS_EMAIL_ID = 3;
	
	protected ArrayList meetings = null;

	protected Session session = null;	
	
	protected TranscriptSummaryCreator summaryCreator = null;
	
	/**
	 * The row last selected, either by the user or by the automatic selection of row 0. It stays
	 * null when the table is empty, and getSelectedTimes returns it.
	 */
	protected MeetingUsageObject meetingUsageObject = null;
	
	private MeetingHistoryWidget meetingHistoryBrowser;

	private static final String NEWLINE = "\r\n"; 

	private Table meetingList;

	private static final Logger logger = Logger.getLogger(MeetingPickerDialog.class
			.getName());

	private Font tableFont;

	/**
	 * Preference key read through the plugin activator when deciding which ended sessions get a
	 * row.
	 */
	private static final String ONLY_DISPLAY_CURRENT_FOR_PARTICIPANTS_PREF = "onlyDisplayCurrentSessionForParticipants";
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		GridData bData1 =
			new GridData(SWT.END, SWT.CENTER, true, false);
		GridData bData2 =
			new GridData(SWT.FILL, SWT.CENTER, false, false);
		// JFace builds the button bar after createDialogArea, so meetingList already exists here
		// and row 0 is already selected, which is why Save As starts enabled.
		final Button saveAsButton = createButton(parent, SAVE_AS_BUTTON_ID, Messages.saveAsBtnText, false);
		saveAsButton.setLayoutData(bData1);
		final Button sendEmailButton = createButton(parent, SEND_AS_EMAIL_ID, Messages.sendEmailBtnText, false);
		Button cancelBtn = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelBtn.setLayoutData(bData2);
		saveAsButton.setEnabled(true);
		if (meetingList != null) {
			meetingList.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					// Save As and Send in E-mail stay enabled only while a session row is selected.
					if (meetingList.getSelectionCount() <= 0) {
						saveAsButton.setEnabled(false);
					}
					else {
						saveAsButton.setEnabled(true);
					}
					sendEmailButton.setEnabled(saveAsButton.getEnabled());
				}
			});
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The return code is the pressed button's id: 2 for Save As, 3 for Send in E-mail, or
		// CANCEL_ID. These do not collide with JFace's OK_ID (0) or CANCEL_ID (1), so the caller
		// can branch on the value returned by open().
		setReturnCode(buttonId);
		close();
	}

	
	private Composite mainDialogArea = null;
	
	@Override
	 protected Control createDialogArea(Composite parent) {
		mainDialogArea = (Composite) super.createDialogArea(parent);
		

	    FormLayout mainAreaLayout = new FormLayout();
	    mainAreaLayout.marginLeft = 5;
	    mainAreaLayout.marginTop = 5;
	    mainAreaLayout.marginRight = 5;
	    mainAreaLayout.marginBottom = 0;
	   
	    
	    // A form layout stacks the helper text on top and places the left pane, the sash and the
	    // right pane beneath it. All three are attached to the sash, so moving it resizes both
	    // panes.
	    mainDialogArea.setLayout(mainAreaLayout);														
		
	    Label helperText = new Label(mainDialogArea, SWT.WRAP);
	    helperText.setText(Messages.createSummaryDlgText);
	    
		Composite leftArea = new Composite(mainDialogArea, SWT.NONE);
		Composite rightArea = new Composite(mainDialogArea, SWT.NONE);
		Sash sash = new Sash(mainDialogArea, SWT.VERTICAL
				  | SWT.BORDER);
		
		leftArea.setLayout(new FormLayout());
		rightArea.setLayout(new FormLayout());
		
		FormData helperTextFd = new FormData();
		helperTextFd.top 	= new FormAttachment (0, 0);
		helperTextFd.left  	= new FormAttachment(0, 0);
		helperTextFd.right  	= new FormAttachment(100, 0);
						
		helperText.setLayoutData(helperTextFd);
		
		FormData leftAreaFD = new FormData();
		leftAreaFD.top = new FormAttachment(helperText, 5);
		leftAreaFD.left = new FormAttachment(0, 0);
		leftAreaFD.right = new FormAttachment(sash, -5);
		leftAreaFD.bottom = new FormAttachment(100, 0);
		
		leftArea.setLayoutData(leftAreaFD);
		
		FormData  sashFormData = new FormData();
		sashFormData.top = new FormAttachment(helperText, 5);		
		sashFormData.bottom = new FormAttachment(100, 0);
		// The sash starts 280 pixels from the left edge. The left pane ends 5 pixels before it and
		// the right pane starts 5 pixels after it.
		sashFormData.left = new FormAttachment(0, 280); // cushion width
		sashFormData.width = 3;
		sash.setLayoutData(sashFormData);
		
		FormData  rightAreaFD = new FormData();
		rightAreaFD.top = new FormAttachment(helperText, 5);
		rightAreaFD.bottom = new FormAttachment(100, 0);
		rightAreaFD.left = new FormAttachment(sash, 5);
		rightAreaFD.right = new FormAttachment(100, 0);
		
		rightArea.setLayoutData(rightAreaFD);
		
		Label eventsInRoomLabel = new Label(leftArea, SWT.WRAP);
		
		FontData[] helperTextFontData = eventsInRoomLabel.getFont().getFontData();
		
		// A bold copy of the label's default face and height, shared by both pane headings. The
		// font is created here, so it must be freed by the dispose listener below.
		tableFont = new Font(Display.getDefault(), helperTextFontData[0].getName(), helperTextFontData[0].getHeight(), SWT.BOLD);
		
		eventsInRoomLabel.setFont(tableFont);
		eventsInRoomLabel.setText(Messages.sessionsInRoomHelperText);
		
		Label transcriptOfMeetingLabel = new Label(rightArea, SWT.WRAP);
		transcriptOfMeetingLabel.setFont(tableFont);
		transcriptOfMeetingLabel.setText(Messages.transcriptOfSessions);
		
		// This call also fills the table and starts the first event fetch, so the transcript pane
		// must exist before a reply can arrive. The reply is posted asynchronously, after this
		// method has returned.
		Control meetingTimesViewer = createMeetingTimesViewer(leftArea);	
		meetingTimesViewer.setFocus();
		Control transcriptViewer = createTranscriptViewer(rightArea);
				
		FormData eventsInRoomFormData = new FormData();
		eventsInRoomFormData.top = new FormAttachment(0,5);
		eventsInRoomFormData.left = new FormAttachment(0, 0);
		eventsInRoomFormData.right = new FormAttachment(100, 0);
		
		eventsInRoomLabel.setLayoutData(eventsInRoomFormData);
		
		FormData evViewerFormData = new FormData();
		evViewerFormData.top = new FormAttachment(eventsInRoomLabel, 5);
		evViewerFormData.left = new FormAttachment(0, 0);
		evViewerFormData.right = new FormAttachment(100,0);
		evViewerFormData.bottom = new FormAttachment(100, 0);
		
		meetingTimesViewer.setLayoutData(evViewerFormData);
		
		
		FormData transcriptLabelFormData = new FormData();
		transcriptLabelFormData.top = new FormAttachment(0, 5);
		transcriptLabelFormData.left = new FormAttachment(0, 0);
		transcriptLabelFormData.right = new FormAttachment(100, 0);
		
		transcriptOfMeetingLabel.setLayoutData(transcriptLabelFormData);
		
		FormData transcriptAreaFD = new FormData();
		transcriptAreaFD.top = new FormAttachment(transcriptOfMeetingLabel, 5);
		transcriptAreaFD.left = new FormAttachment(0, 0);
		transcriptAreaFD.right = new FormAttachment(100, 0);
		transcriptAreaFD.bottom = new FormAttachment(100, 0);
		
		transcriptViewer.setLayoutData(transcriptAreaFD);		
	
		
		sash.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		      Sash sash = (Sash) e.widget;
		      FormData sashData = (FormData) sash.getLayoutData();
		    
		      // e.x is the sash's proposed x position. Dragging to x=400 attaches it at 395, and
		      // layout() then reflows both panes around the new position.
		      sashData.left = new FormAttachment(0, e.x + (-5));
		        		      
		      sash.setLayoutData(sashData);		      
		      sash.getParent().layout();
		      
		    }
		  });
		
		// Freeing the shared bold font when the dialog area goes away releases the native
		// resource.
		mainDialogArea.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				tableFont.dispose();
				
			}
		});
		
	    return mainDialogArea;
	}

	
	/**
	 * List the times of meetings
	 * @param parent
	 * @return
	 */
	protected Control createMeetingTimesViewer(Composite parent) {
		// SINGLE ensures getSelection returns at most one item. FULL_SELECTION highlights the
		// whole row.
		int flags = 
			SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER|SWT.V_SCROLL;			
		meetingList = new Table(parent, flags);
		
		TableColumn col1 = new TableColumn(meetingList, SWT.NONE, 0);		
		TableColumn col2 = new TableColumn(meetingList, SWT.NONE, 1);
		TableColumn col3 = new TableColumn(meetingList, SWT.NONE, 2);
	
		meetingList.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				TableItem items[] = meetingList.getSelection();
			TableItem firstItem = items[0];
				
				// Every row gets its MeetingUsageObject through setData when created, so the cast
				// recovers the entry behind the row.
				meetingUsageObject = (MeetingUsageObject) firstItem.getData();
				getEventsForRoom(meetingUsageObject);
				
			}
		});
		
		// Walking the list from its last entry to its first puts the last entry in the top row,
		// which is the one select(0) picks by default.
		for (int i = meetings.size() - 1; i >= 0; i--) {
			// Neither flag depends on i. An ended session is shown when the preference is off, or
			// when the user name appears in the session's managers list.
			boolean eventsOnlyForParticipants = 
				session.getManagers().contains(session.getUserName());						
			boolean onlyDisplaySessionsForParticipants = Activator.getDefault().
				getPrefAsBoolean(ONLY_DISPLAY_CURRENT_FOR_PARTICIPANTS_PREF);
			boolean show = false;
			if (onlyDisplaySessionsForParticipants && eventsOnlyForParticipants || !onlyDisplaySessionsForParticipants) {
				show = true;
			}
			MeetingUsageObject usage = (MeetingUsageObject) meetings.get(i);
			// An entry whose end time is 0 always gets a row, whatever the preference, with its
			// getCurrentSessionDisplay text in the first column. All other entries fill three
			// columns: day, date and times.
			if (usage.getLongEndTime() == 0) {
				TableItem item = new TableItem(meetingList, SWT.NONE);
				item.setText(usage.getCurrentSessionDisplay());
				item.setData(usage);				
			}
			else if (usage.getLongEndTime() != 0 && show) {
				TableItem item = new TableItem(meetingList, SWT.NONE);
				item.setText(new String[] {usage.getDayOfMeeting(), usage.getDateOfMeeting(),
							usage.getMeetingTimes()});
				
			
				item.setData(usage);
			}
		}
		
			
		// Columns are packed only after all rows exist, so each width fits its longest text.
		col1.pack();
		col2.pack();
		col3.pack();
		// SWT does not fire selection listeners for select() called in code, so the fetch for the
		// default row is started explicitly. On an empty table nothing is selected and nothing is
		// fetched.
		meetingList.select(0);
		TableItem[] selectedSession = meetingList.getSelection();
		if(selectedSession.length > 0){
			this.meetingUsageObject = (MeetingUsageObject) selectedSession[0].getData();
			getEventsForRoom(meetingUsageObject);
		}
		
		meetingList.redraw();
		return meetingList;		
	}
	
	/**
	 * Pack the columns
	 */
	protected void packColumns() {
		
	}
	
	/**
	 * When a row is selected - fetch the events for the row
	 * 
	 * @param selectedMeeting
	 */
	protected void getEventsForRoom(MeetingUsageObject selectedMeeting ) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Retrieving all the events for the selected session");
		// The start and end times are passed as decimal strings of the long values. schedule()
		// queues the job, and its reply comes back through EventsHandler.processResponse rather
		// than to this method.
		new GetEventsForTimes("get events", session, new EventsHandler(), 
				String.valueOf(selectedMeeting.getLongStartTime()), 
				String.valueOf(selectedMeeting.getLongEndTime())).
				schedule();
	}
	
	/**
	 * Display the events in the meeting that can be selected to be put in the transcript
	 * 
	 * 
	 */
	protected void handleEventsInRoom() {
		
	}
	
	/**
	 * Create the transcript viewer for the meeting
	 * 
	 * @param parent
	 * @return
	 */
	protected Control createTranscriptViewer(Composite parent) {
		// The widget starts with the CSS from SummaryFileUtils and empty content until the first
		// fetch completes.
		meetingHistoryBrowser = new MeetingHistoryWidget(parent, SummaryFileUtils.getCssContents(), "");			
		return (meetingHistoryBrowser.getBrowser());		
	}
	
	protected void updateTranscriptArea(final String transcript ) {
		// asyncExec runs the update later on the UI thread, so this method can be called from the
		// thread that handles the HTTP reply. The reset before setText replaces the previous
		// session's text instead of adding to it.
		Display.getDefault().asyncExec(new Runnable () {

			public void run() {
						
			meetingHistoryBrowser.resetTranscript();
			meetingHistoryBrowser.setText(transcript);
			meetingHistoryBrowser.redraw();
			}		
		});
	}
	
	/**
	 * Get the times of the meetings that the user wishes to create a transcript from
	 * @return
	 */
	public MeetingUsageObject getSelectedTimes() {
		return this.meetingUsageObject;
	}
	
	/**
	 * handle the list of events
	 * 
	 * @param events
	 */
	protected void handleEvents(JSONArray events) {
		final String transcriptText = null;		
		// A null or empty event list leaves whatever preview is already shown.
		if (events != null && events.size() > 0) {
			updateTranscriptArea(summaryCreator.generateSummaryPreview(events));		
		}		 
	
	}
	
	
	protected void handleSaveTranscript() {
		
	}
	
	/**
	 * Forwards a widget selection to the dialog's handleSaveTranscript.
	 */
	class SaveTranscriptHandler extends SelectionAdapter {
		public void widgetSelected(SelectionEvent arg0) {
			MeetingPickerDialog.this.handleSaveTranscript();	  
		}
	}
    
    class EventsHandler implements ResponseHandler {

		public void processResponse(int responseCode, HttpMethod method) {
			try {
				if (logger.isLoggable(Level.FINEST)) {
					// The full response body is logged only when FINEST logging is enabled.
					logger.finest("Retrieved events for a room" + " :: "
							+ responseCode);
					logger.finest("Status message"  + " :: "
							+ method.getResponseBodyAsString());
				}
				String body = null;
				body = method.getResponseBodyAsString();
				if (body != null) {
					
					JSONObject bodyJson;
					// The body is parsed as a JSON object, and its "roomEvents" member is taken as
					// the array of events for the requested time range.
					bodyJson = (JSONObject) JSONObject.parse(body);
					JSONArray events = (JSONArray) bodyJson.get("roomEvents");
					handleEvents(events);
				}				
			} catch (IOException e) {
				// On a read or parse IOException the stack trace is printed and the preview is
				// left unchanged.
				e.printStackTrace();
			}
			
		}
    }
    
    
}
