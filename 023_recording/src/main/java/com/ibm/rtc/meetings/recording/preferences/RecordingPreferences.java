package com.ibm.rtc.meetings.recording.preferences;

import com.ibm.rtc.meetings.recording.Activator;
import com.ibm.rtc.meetings.recording.strings.Errors;
import com.ibm.rtc.meetings.recording.strings.Messages;
import com.ibm.rtc.meetings.ui.MeetingsUIPlugin;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RecordingPreferences extends PreferencePage implements IWorkbenchPreferencePage {
	private static final Logger logger = Logger.getLogger(RecordingPreferences.class.getName());
	
	private Text lblCommNote;
	private Group grpOptions;
	private Text lblCommIntro;

	private Button btnUrlNotify;
	private Group grpDimensions;
	private Label lblRecDemensions;
	private Combo dropdownRecDimensions;
	
	private Label lblRecWidth;
	private Text txtBoxRecWidth ;
	private Label lblRecHeight;
	private Text txtBoxRecHeight;
	private Text lblRecDimensionsNote;

	private Group grpLocation;
	private Text txtFileLocation;
	private Label lblFileName;
	private Button btnBrowseFile;
	private Button btnLocationDialog;
	
	/**
	 * Used both as the width hint for the page and as the denominator for the dropdown's right
	 * edge.
	 */
	private int pageWidth = 480;

	public void init(IWorkbench workbench) {
		
	}
	
	/**
	 * Create the preference components and initialise them
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		GridData pageData = new GridData(GridData.FILL_BOTH);
		pageData.widthHint = pageWidth;
		page.setLayoutData(pageData);
		createWidgets(page);
		layoutPage(page);
		// Initial values are applied before the listeners are added. Custom mode is therefore
		// enabled directly by setRecResolutionSelection rather than through the dropdown listener.
		initialiseWidgets(page.getShell());

		// Add listener for custom resolution dropdown
		dropdownRecDimensions.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_Custom)){
					setCustomDimensionsEnabled(true);
				}else{
					setCustomDimensionsEnabled(false);
				}
			}
		});
		// Add listeners to check for numeric input on custom resolution width text field
		txtBoxRecWidth.addListener(SWT.Verify, new Listener(){
			// Vetoes the whole insertion if any character is not 0-9. A deletion carries empty
			// text, so the loop never runs and the edit is allowed. With the text limit of 4, the
			// field can hold at most 9999, so Integer.parseInt cannot overflow or see a sign.
			public void handleEvent(Event e){
			    char[] input = e.text.toCharArray();
			    for (int i=0; i<input.length; i++){
			        if (input[i] < '0' || input[i] > '9'){
			            e.doit = false;	// If input character not between 0-9 don't accept it and don't continue checking input
			            return;
			        }
			    }
			}
		});
		txtBoxRecWidth.addListener(SWT.FocusOut, new Listener(){
			public void handleEvent(Event e){
				// Clamps on focus loss to the range 144..2000. For example, "50" becomes 144,
				// "9999" becomes 2000 and an empty field becomes 144. The second parse reads the
				// text again after the first setText, so a value already raised to 144 is not
				// tested against the old input.
				if(!txtBoxRecWidth.getText().equals("")){
					if(Integer.parseInt(txtBoxRecWidth.getText()) < 144)
						txtBoxRecWidth.setText(String.valueOf(144));
					if(Integer.parseInt(txtBoxRecWidth.getText()) > 2000)
						txtBoxRecWidth.setText(String.valueOf(2000));
				}else{
					txtBoxRecWidth.setText(String.valueOf(144));
				}
			}
		});
		// Add listeners to check for numeric input on custom resolution height text field
		txtBoxRecHeight.addListener(SWT.Verify, new Listener(){
			public void handleEvent(Event e){
			    char[] input = e.text.toCharArray();
			    for (int i=0; i<input.length; i++){
			        if (input[i] < '0' || input[i] > '9'){
			            e.doit = false;	// If input character not between 0-9 don't accept it and don't continue checking input
			            return;
			        }
			    }
			}
		});
		txtBoxRecHeight.addListener(SWT.FocusOut, new Listener(){
			public void handleEvent(Event e){
				// Same clamp as for the width: 144..2000, with an empty field becoming 144.
				if(!txtBoxRecHeight.getText().equals("")){
					if(Integer.parseInt(txtBoxRecHeight.getText()) < 144)
						txtBoxRecHeight.setText(String.valueOf(144));
					if(Integer.parseInt(txtBoxRecHeight.getText()) > 2000)
						txtBoxRecHeight.setText(String.valueOf(2000));
				}else{
					txtBoxRecHeight.setText(String.valueOf(144));
				}
			}
		});
		page.pack();
		return page;
	}

	/**
	 * Create the controls for the form
	 * 
	 * @param composite
	 */
	private void createWidgets(Composite composite) {
		// Instructions
		lblCommNote = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
		lblCommNote.setText(Messages.recordingPref_Note);
		lblCommNote.setBackground(composite.getBackground());

		// Options Block
		grpOptions = new Group(composite, SWT.NONE);
		grpOptions.setText(Messages.recordingPref_grpOptions);

		// Options Block: Comment
		lblCommIntro = new Text(grpOptions, SWT.WRAP | SWT.READ_ONLY);
		lblCommIntro.setText(Messages.recordingPref_Title);
		lblCommIntro.setBackground(composite.getBackground());
		
		// Options Block: "Exclude URLs from recording check Box"
		btnUrlNotify = new Button(grpOptions, SWT.CHECK);
		btnUrlNotify.setText(Messages.recordingPref_UrlRecording);
		
		// Recording Dimensions Block
		grpDimensions = new Group(composite, SWT.NONE);
		grpDimensions.setText(Messages.recordingPref_grpDimensions);
		
		// Recording Dimensions: "Use the following resolution for recording screen:" label
		lblRecDemensions = new Label(grpDimensions, SWT.NONE);
		lblRecDemensions.setText(Messages.recordingPref_RecDimensions_Label);
		
		// Recording Dimensions: "Use the following resolution for recording screen:" dropdown menu
		dropdownRecDimensions = new Combo(grpDimensions, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The labels are created as children of the combo only to carry the message text. The
		// combo itself holds only the strings.
		Label label600 = new Label(dropdownRecDimensions, SWT.NONE);
		label600.setText(Messages.recordingPref_RecDimensions_600);
		dropdownRecDimensions.add(label600.getText());
		Label label1024 = new Label(dropdownRecDimensions, SWT.NONE);
		label1024.setText(Messages.recordingPref_RecDimensions_1024);
		dropdownRecDimensions.add(label1024.getText());
		Label label1280 = new Label(dropdownRecDimensions, SWT.NONE);
		label1280.setText(Messages.recordingPref_RecDimensions_1280);
		dropdownRecDimensions.add(label1280.getText());
		Label label1600 = new Label(dropdownRecDimensions, SWT.NONE);
		label1600.setText(Messages.recordingPref_RecDimensions_1600);
		dropdownRecDimensions.add(label1600.getText());
		Label labelCustom = new Label(dropdownRecDimensions, SWT.NONE);
		labelCustom.setText(Messages.recordingPref_RecDimensions_Custom);
		dropdownRecDimensions.add(labelCustom.getText());
		
		// Recording Dimensions: "Width:" Label
		lblRecWidth = new Label(grpDimensions, SWT.WRAP);
		lblRecWidth.setText(Messages.recordingPref_RecWidth);
		lblRecWidth.setEnabled(false);
		// Recording Dimensions: "Width:" Text box
		txtBoxRecWidth = new Text(grpDimensions, SWT.BORDER);
		txtBoxRecWidth.setTextLimit(4);
		txtBoxRecWidth.setEnabled(false);
		// Recording Dimensions: "Height:" Label
		lblRecHeight = new Label(grpDimensions, SWT.WRAP);
		lblRecHeight.setText(Messages.recordingPref_RecHeight);
		lblRecHeight.setEnabled(false);
		
		// Recording Dimensions: "Height:" Text box
		txtBoxRecHeight = new Text(grpDimensions, SWT.BORDER);
		txtBoxRecHeight.setTextLimit(4);
		txtBoxRecHeight.setEnabled(false);
		
		// Recording Dimensions: "Note..." Label
		lblRecDimensionsNote = new Text(grpDimensions, SWT.WRAP | SWT.READ_ONLY);
		lblRecDimensionsNote.setText(Messages.recordingPref_RecDimensions_Note);
		lblRecDimensionsNote.setBackground(grpDimensions.getBackground());
		
		// Downloads Block: "Where to save recordings:" group
		grpLocation = new Group(composite, SWT.NONE);
		grpLocation.setText(Messages.recordingPref_grpLocation);

		// Downloads Block: "Where to save recordings:" label
		lblFileName = new Label(grpLocation, SWT.WRAP);
		lblFileName.setText(Messages.prefRecLabelSavedTo);

		// Downloads Block: "Where to save recordings:" text field box
		txtFileLocation = new Text(grpLocation, SWT.BORDER);
		
		// Downloads Block: "Where to save recordings:" browse button
		btnBrowseFile = new Button(grpLocation, SWT.PUSH);
		btnBrowseFile.setText(Messages.prefRecButtonBrowse);
		
		// Downloads Block: "Ask where to save files before downloading." check box button
		btnLocationDialog = new Button(grpLocation, SWT.CHECK);
		btnLocationDialog.setText(Messages.prefRecLabelPromptToChooseLoc);
		// The checkbox is initialised here rather than in initialiseWidgets. performDefaults
		// resets it from the store's default value.
		btnLocationDialog.setSelection(Activator.getDefault().getPreferenceStore()
						.getBoolean("chooseRecLocationDialog"));
	}

	/**
	 * Used to layout the positioning of the controls that are added to the
	 * composite
	 * 
	 * @param composite
	 *            to be laid out
	 */
	private void layoutPage(Composite composite) {
		FormLayout layout = new FormLayout();
		// This single layout object is also set on each group below, so all of them share the same
		// 8-pixel margins.
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		composite.setLayout(layout);

		FormData notePosition = new FormData();
		notePosition.width = 100;
		notePosition.left = new FormAttachment(0, 00);
		notePosition.top = new FormAttachment(0, 0);
		notePosition.right = new FormAttachment(100, 0);
		lblCommNote.setLayoutData(notePosition);

		FormData optionsPosition = new FormData();
		optionsPosition.left = new FormAttachment(0, 0);
		optionsPosition.top = new FormAttachment(lblCommNote, 10);
		optionsPosition.right = new FormAttachment(100, 0);
		grpOptions.setLayoutData(optionsPosition);
		grpOptions.setLayout(layout);

		FormData introPosition = new FormData();
		introPosition.left = new FormAttachment(0, 0);
		introPosition.top = new FormAttachment(grpOptions, 0);
		introPosition.right = new FormAttachment(100, 0);
		lblCommIntro.setLayoutData(introPosition);

		FormData urlNotifyPosition = new FormData();
		urlNotifyPosition.left = new FormAttachment(0, 0);
		urlNotifyPosition.top = new FormAttachment(lblCommIntro, 15);
		btnUrlNotify.setLayoutData(urlNotifyPosition);
		
		FormData dimensionsPosition = new FormData();
		dimensionsPosition.left = new FormAttachment(0, 00);
		dimensionsPosition.top = new FormAttachment(grpOptions, 10);
		dimensionsPosition.right = new FormAttachment(100, 0);
		grpDimensions.setLayoutData(dimensionsPosition);
		grpDimensions.setLayout(layout);
		
		// grpDimensions:	Label
		FormData dimensionsLabelPosition = new FormData();
		dimensionsLabelPosition.top = new FormAttachment(grpDimensions, 3);
		dimensionsLabelPosition.left = new FormAttachment(0, 0);
		dimensionsLabelPosition.right = new FormAttachment(70, 0);
		lblRecDemensions.setLayoutData(dimensionsLabelPosition);
		
		// grpDimensions:	Dropdown box
		FormData dropdownPosition = new FormData();
		dropdownPosition.left = new FormAttachment(0, 0);
		dropdownPosition.top = new FormAttachment(grpDimensions, 30);
		// The form attachment here is numerator/denominator: (longest entry length × font height ×
		// 2) / pageWidth. For example, 20 characters at a font height of 9 gives 360/480, which
		// puts the right edge at 75% of the group's width.
		dropdownPosition.right = new FormAttachment(getMaxLenghtFromStrings(new String[]{
								Messages.recordingPref_RecDimensions_Custom,
								Messages.recordingPref_RecDimensions_600,
								Messages.recordingPref_RecDimensions_1600,
								Messages.recordingPref_RecDimensions_1280,
								Messages.recordingPref_RecDimensions_1024})
								* (Display.getDefault().getSystemFont().getFontData()[0].getHeight()*2), pageWidth, 0);	// Width scaled to the longest dropdown entry
		dropdownRecDimensions.setLayoutData(dropdownPosition);
		
		// grpDimensions:	Width Label
		FormData widthLabelPosition = new FormData();
		widthLabelPosition.left = new FormAttachment(0,0);
		widthLabelPosition.top = new FormAttachment(lblRecDemensions, 45);
		lblRecWidth.setLayoutData(widthLabelPosition);
		
		// grpDimensions:	Width Text box
		FormData widthFieldPosition = new FormData();
		widthFieldPosition.left = new FormAttachment(lblRecWidth, 13);
		widthFieldPosition.top = new FormAttachment(lblRecDemensions, 45);
		// With offset 0 and no denominator, the numerator is read as a percentage. A font height
		// of 9 gives 45% of the group's width.
		widthFieldPosition.right = new FormAttachment(5*Display.getDefault().getSystemFont().getFontData()[0].getHeight(), 0);	// Fixed width (just enough to fit "2000")
		txtBoxRecWidth.setLayoutData(widthFieldPosition);
		
		// grpDimensions:	Height Label
		FormData heightLabelPosition = new FormData();
		heightLabelPosition.left = new FormAttachment(0,0);
		heightLabelPosition.top = new FormAttachment(lblRecDemensions, 80);
		lblRecHeight.setLayoutData(heightLabelPosition);
		
		// grpDimensions:	Height Text box
		FormData heightFieldPosition = new FormData();
		heightFieldPosition.left = new FormAttachment(lblRecHeight, 10);
		heightFieldPosition.top = new FormAttachment(lblRecDemensions, 80);
		heightFieldPosition.right = new FormAttachment(5*Display.getDefault().getSystemFont().getFontData()[0].getHeight(), 0);		// Fixed width (just enough to fit "2000")
		txtBoxRecHeight.setLayoutData(heightFieldPosition);
		
		// grpDimensions:	lblRecDimensionNote Label
		FormData dimensionsNotePosition = new FormData();
		dimensionsNotePosition.left = new FormAttachment(0,0);
		dimensionsNotePosition.top = new FormAttachment(lblRecWidth, 50);
		dimensionsNotePosition.right = new FormAttachment(100, 0);
		lblRecDimensionsNote.setLayoutData(dimensionsNotePosition);
		
		FormData locationPosition = new FormData();
		locationPosition.left = new FormAttachment(0, 0);
		locationPosition.top = new FormAttachment(grpDimensions, 10);
		locationPosition.right = new FormAttachment(100, 0);
		grpLocation.setLayoutData(locationPosition);
		grpLocation.setLayout(layout);

		FormData fileNamePosition = new FormData();
		fileNamePosition.left = new FormAttachment(0, 0);
		fileNamePosition.top = new FormAttachment(grpLocation, 0);
		fileNamePosition.right = new FormAttachment(100, 0);
		lblFileName.setLayoutData(fileNamePosition);

		FormData fileLocationPosition = new FormData();
		fileLocationPosition.left = new FormAttachment(0, 0);
		fileLocationPosition.top = new FormAttachment(lblFileName, 5);
		fileLocationPosition.right = new FormAttachment(70, 0);
		txtFileLocation.setLayoutData(fileLocationPosition);

		FormData browsePosition = new FormData();
		browsePosition.left = new FormAttachment(txtFileLocation, 10);
		 browsePosition.top = new FormAttachment(txtFileLocation, -1,
		 SWT.TOP);
		browsePosition.right = new FormAttachment(100, 0);
		btnBrowseFile.setLayoutData(browsePosition);

		FormData dialogPosition = new FormData();
		dialogPosition.top = new FormAttachment(txtFileLocation, 8);
		dialogPosition.left = new FormAttachment(0, 0);
		btnLocationDialog.setLayoutData(dialogPosition);

		composite.pack();
	}

	/**
	 * Initialises the controls as per the preference store
	 */
	private void initialiseWidgets(Shell shell) {

		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		
		// Options Block
		btnUrlNotify.setSelection(preferenceStore.getBoolean("libUrlsNotRecorded")); 			// Set "Options" block checkbox
		setRecResolutionSelection(preferenceStore.getInt("recordingWidth"), preferenceStore.getInt("recordingHeight"));											// Set "Recording Dimensions" block dropdown and if needed the custom resolution

		// Download block: browse button for the recording location
		btnBrowseFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				DirectoryDialog dialog = new DirectoryDialog(btnBrowseFile.getShell());
				dialog.setFilterPath(txtFileLocation.getText());
				String selectedPath = dialog.open();
				if (selectedPath != null) {
					// process adds bidi markers so the path displays correctly. performApply
					// removes them with deprocess before storing the value.
					txtFileLocation.setText(TextProcessor.process(selectedPath));
				}
			}
		});

		// Get the recording local file location
		RecordingPreferenceUtil.setPreferences(preferenceStore);
		String location = TextProcessor.process(RecordingPreferenceUtil.getRecLocalFileLocation());
		txtFileLocation.setText(location);
	}

	/**
	 * Called when the "Restore Defaults" button on the preference dialog is
	 * clicked
	 */
	@Override
	protected void performDefaults() {
	
		// Options Block
			// Checkbox is checked by default
		btnUrlNotify.setSelection(true);
			// Restore dropdown and text boxes to their default state (when the page is loaded and no settings have been changed); default matches the primary monitor dimensions
		setCustomDimensionsEnabled(false);
		setRecResolutionSelection(Display.getCurrent().getPrimaryMonitor().getBounds().width, Display.getCurrent().getPrimaryMonitor().getBounds().height);
		
		// Download block
			// Set the default path to where it should be on the current OS
		txtFileLocation.setText(TextProcessor.process(RecordingPreferenceUtil.getDefaultRecFileLocation()));
			// Add the default for "Ask before recording download"
		btnLocationDialog.setSelection(Activator.getDefault().getPreferenceStore().getDefaultBoolean("chooseRecLocationDialog"));
		super.performDefaults();
	}
	

	/**
	 * Called when the "Apply" button is clicked on the preference dialog.
	 */
	public void performApply() {
		try {
			IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();

			/**
			 * Validates the path for recording download location
			 */
			if (!validateRecordingPath(txtFileLocation))
				return;
			
			// Set initial values
			int width = 144;
			int height = 144;
			
			// Find values of current selection of resolution and set them accordingly
			if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_Custom)){
				// Custom resolution
				if(txtBoxRecWidth.getText() != null && !txtBoxRecWidth.getText().isEmpty())
					width = Integer.parseInt(txtBoxRecWidth.getText());
				if(txtBoxRecHeight.getText() != null && !txtBoxRecHeight.getText().isEmpty())
					height = Integer.parseInt(txtBoxRecHeight.getText());
			}else if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_600))
				{width = 600; height = 480;}
			else if (dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_1024))
				{width = 1024; height = 768;}
			else if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_1280))
				{width = 1280; height = 1024;}
			else if(dropdownRecDimensions.getText().equals(Messages.recordingPref_RecDimensions_1600))
				{width = 1600; height = 1200;}
			
			// Options Block
			// Options Block: Checkbox
			preferenceStore
					.setValue(
							"libUrlsNotRecorded",
							btnUrlNotify.getSelection());
			
			// Recording dimensions Block
			//  dropdown, custom width text box, custom height text box
			if (dropdownRecDimensions.getSelectionIndex() >= 0) {
				preferenceStore.setValue("recordingWidth",width);
				preferenceStore.setValue("recordingHeight",height);
			}
			
			// Download block
			//  Download location text box
			preferenceStore
					.setValue(
							"localRecordingLocation",
							TextProcessor.deprocess(txtFileLocation.getText().trim()));
			
			// Download block;  Ask before download checkbox
			preferenceStore
					.setValue(
							"chooseRecLocationDialog",
							btnLocationDialog.getSelection());
			// Pass the stored preferences on to the recording utility
			RecordingPreferenceUtil.setPreferences(preferenceStore);
			
			Activator.getDefault().savePluginPreferences();
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)){
				logger.log(Level.WARNING, "", e);
			}
		}
	}

	/**
	 * Called when the OK button is clicked on the preference dialog
	 */
	@Override
	public boolean performOk() {
		// Without a preference store, the page closes without validating or saving anything.
		if (Activator.getDefault().getPreferenceStore() == null){
			return super.performOk();
		}
		if (!validateRecordingPath(txtFileLocation)){
			return false;
		} 
		// performApply runs the path check a second time. If the first check created the directory
		// with mkdirs, it already exists by then, so it is tested only for write access.
		performApply();
		return super.performOk();
	}
	
	/**
	 * Validates: downloads directory check, path check, can write
	 * 
	 * @param filePathTxtField
	 * @return true if the recording location can be used
	 */
	private boolean validateRecordingPath(Text filePathTxtField) {

		// Start with valid path
		boolean valid = true;
		boolean overrideCheckPath = Activator.getDefault().getPrefAsBoolean("overrideRecordingPathCheck"); // Should block be overridden
		int checkPath = 0;
		// deprocess removes the bidi markers that TextProcessor.process added for display, so the
		// file checks work on the plain path.
		String path = TextProcessor.deprocess(filePathTxtField.getText());
		String firstBlock = "";

		String os = System.getProperty("os.name");
		// The override skips the root check entirely, but the directory is still created or tested
		// for write access.
		if (overrideCheckPath)
			checkPath = 1;
		else if (os != null && os.toLowerCase().startsWith("windows")) {
			// Windows path check
			for (int i = 0; i < path.length(); i++) {
				firstBlock = path.substring(0, i);
				if (path.charAt(i) == File.separatorChar)
					break;
			}
			if (new File(firstBlock).exists()) {
				checkPath = 1;
			}
		} else {
			// Linux path check
			if (path.length() > 0 && path.substring(0, 1).charAt(0) == File.separatorChar) {
				checkPath = 1;
			}
		}
		
		// Create downloads directory if it doesn't exist
		if (checkPath != 0) {
			File downDir = new File(path);
			// A missing directory counts as valid only if mkdirs succeeds, so a successful check
			// can create folders on disk as a side effect.
			if (!downDir.exists()) {
				valid = false;
				if (!downDir.mkdirs()) {

				    Shell shell = Display.getDefault().getActiveShell();
				    MessageDialog dialog = 
				      new MessageDialog( shell,
				    		  		Errors.err_saveLocationDialogErr_Header, 
				    		  		MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
				    		  		Errors.err_dirNotExist,
				        			MessageDialog.WARNING, new String[]{Messages.button_OK}, 0 );
				    dialog.open();
					filePathTxtField.setFocus();
				}else{
					valid = true;
				}
			}else{
				// Downloads directory exists, can write?
				if (!downDir.canWrite()) {
					valid = false;

				    Shell shell = Display.getDefault().getActiveShell();
				    MessageDialog dialog = 
				      new MessageDialog( shell,
				    		  		Errors.err_saveLocationDialogErr_Header, 
				    		  		MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
				    		  		Errors.err_dirNoPermission,
				        			MessageDialog.WARNING, new String[]{Messages.button_OK}, 0 );
				    dialog.open();
					filePathTxtField.setFocus();
				}else{
					valid = true;
				}
			}
		} else {
			valid = false;

		    Shell shell = Display.getDefault().getActiveShell();
		    MessageDialog dialog = 
		      new MessageDialog( shell,
		    		  		Errors.err_saveLocationDialogErr_Header, 
		    		  		MeetingsUIPlugin.getDefault().getImage("ImageMeetingsIcon16"),
		    		  		Errors.err_savePathNotValid,
		        			MessageDialog.WARNING, new String[]{Messages.button_OK}, 0 );
		    dialog.open();
			filePathTxtField.setFocus();
		}
		return valid;
	}
	
	private void setCustomDimensionsEnabled(boolean enabled){
		lblRecWidth.setEnabled(enabled);
		// Turns the custom width/height widgets on or off together. When enabling, it fills an
		// empty field with 1024 (width) or 768 (height), so a newly chosen custom mode starts at
		// 1024x768. A field that already holds text keeps its value.
		txtBoxRecWidth.setEnabled(enabled);
		lblRecHeight.setEnabled(enabled);
		txtBoxRecHeight.setEnabled(enabled);
		if(enabled){
			if(txtBoxRecWidth.getText() == null || txtBoxRecWidth.getText().isEmpty())
				txtBoxRecWidth.setText(Integer.valueOf(1024).toString());
			if(txtBoxRecHeight.getText() == null || txtBoxRecHeight.getText().isEmpty())
				txtBoxRecHeight.setText(Integer.valueOf(768).toString());
		}
	}
	private int getMaxLenghtFromStrings(String[] strings){
		// Expects a non-empty array. Element 0 only seeds the maximum, and the loop compares it
		// again.
		int maxLength = strings[0].length();
		for(String str : strings){
			if(str.length() > maxLength){
				maxLength = str.length();
			}
		}
		return maxLength;
	}
	
	private void setRecResolutionSelection(int width, int height){
		// The indices 0..3 depend on the order in which the entries are added in createWidgets
		// (600, 1024, 1280, 1600, Custom). Reordering those add calls without changing these
		// indices would select the wrong size.
		if(width == 600 && height == 480)
			dropdownRecDimensions.select(0);
		else if(width == 1024 && height == 768)
			dropdownRecDimensions.select(1);
		else if(width == 1280 && height == 1024)
			dropdownRecDimensions.select(2);
		else if(width == 1600 && height == 1200)
			dropdownRecDimensions.select(3);
		else if(width == 0 || height == 0)
			return;
		else{
			// Custom mode is enabled before the texts are set. Because the real values are written
			// afterwards, they replace the 1024x768 that setCustomDimensionsEnabled puts into
			// empty fields.
			dropdownRecDimensions.select(4);
			setCustomDimensionsEnabled(true);
			txtBoxRecWidth.setText(String.valueOf(width));
			txtBoxRecHeight.setText(String.valueOf(height));
		}
	}
}
