/*
 * Shows a dialog listing contacts relevant to the caller as bold clickable names, and a left click
 * on a name redirects or transfers the call to that person and closes the dialog. The constructor
 * builds one hand cursor and one mouse listener that every name label shares. When the dialog area
 * is built, each label stores its Person as widget data, which the listener reads back on click.
 * The button bar holds only Cancel, so picking a name is the only way to act on the call.
 */
package com.ibm.rtc.sample.telepony.callaction.dialogs;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.rtc.sample.telepony.callaction.contacts.ContactsHandler;
import com.ibm.rtc.sample.telepony.callaction.strings.Messages;
import com.ibm.rtc.sample.telepony.callaction.util.CallActionUtil;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for selecting the relevant contact to be redirected to in an
 * incoming call.
 */
public class RelevantContactsDialog extends Dialog {

	/**
	 * Source of the Display used for system colors, the hand cursor and the label fonts.
	 */
	private Shell _parentShell;
	private Call _call;
	private String _caller;
	private IncomingCallEvent _incomingCallEvent;
	Cursor _normalCursor;
	/**
	 * Created once in the constructor and applied to whichever label the pointer enters.
	 */
	Cursor _mouseOverCursor;
	/**
	 * A single instance is registered on each label for three event types, so handleEvent branches
	 * on event.type rather than on which label fired.
	 */
	Listener _nameLabelMouseListener;
	
	/**
	 * Initializes the class
	 * 
	 * @param shell
	 *            the parent shell of this dialog
	 */
	public RelevantContactsDialog(Shell shell, Call call, String caller,
			IncomingCallEvent incomingCallEvent) {
		super(shell);
		this._parentShell = shell;
		this._incomingCallEvent = incomingCallEvent;
		this._call = call;
		this._caller = caller;
		
		// Set the cursors being used on highlighting contacts
		_mouseOverCursor = new Cursor(_parentShell.getDisplay(),
				SWT.CURSOR_HAND);
		
		// A listener implementation for redirecting/transferring the call
		// to the selected relevant contact 
		_nameLabelMouseListener = new Listener() {

			// On enter, the label shows the hand cursor and turns green. On exit, it returns to
			// dark green, the same color createDialogArea gives it. Only a press of button 1, the
			// left button, acts on the call.
			public void handleEvent(Event event) {
				if (event.type == SWT.MouseEnter) {
					if (event.widget != null) {
						((Label) event.widget).setCursor(_mouseOverCursor);
						((Label) event.widget).setForeground(_parentShell.getDisplay().getSystemColor(SWT.COLOR_GREEN));
					}
				} else if (event.type == SWT.MouseExit) {
					if (event.widget != null) {
						((Label) event.widget).setForeground(_parentShell.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
					}
				} else if (event.type == SWT.MouseDown && event.button == 1) {
					if (event.widget != null) {
						// The Person comes from the setData call in createDialogArea. Passing null
						// for the event makes the utility use _call as given, and it logs a
						// warning rather than throwing when the person, call or number is missing.
						CallActionUtil.redirectOrTransferCall((Person)((Label)event.widget).getData(), _call, null);
						// The dialog closes whether or not the redirect succeeded, because
						// failures are only logged.
						RelevantContactsDialog.this.close();
					}
				}
				
			}
			
		};
		

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// If the key is missing from the messages bundle, the title reads "!relevant_contacts!".
		newShell.setText(Messages.getString("relevant_contacts"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		dialogArea.setBackground(_parentShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		Composite contactsScrollArea = new Composite(dialogArea, SWT.NONE);
		contactsScrollArea.setBackground(_parentShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		
		contactsScrollArea.setLayout(new GridLayout(1, false));
		
		// Each Person returned becomes one label, and an empty list leaves the scroll area empty.
		List<Person> relevantContacts = getReleventContacts(_call, _caller);
		for (Person person : relevantContacts) {
			Label nameLabel = new Label(contactsScrollArea, SWT.NONE);
			nameLabel.setText(person.getDisplayName());
			// Lets the shared listener recover which contact was clicked.
			nameLabel.setData(person);
			nameLabel.setBackground(_parentShell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			nameLabel.setForeground(_parentShell.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
			
	        // Only the first FontData entry is restyled, to bold at height 12, and a new Font is
	        // built from it for each label.
	        FontData[] fontData = nameLabel.getFont().getFontData();
	        fontData[0].setStyle(SWT.BOLD);
	        fontData[0].setHeight(12);
	        nameLabel.setFont( new Font(_parentShell.getDisplay(),fontData[0]));
	        
			GridData layoutnameLabel = new GridData();
			layoutnameLabel.verticalAlignment = SWT.BEGINNING;
			layoutnameLabel.horizontalAlignment = SWT.RIGHT;
			nameLabel.setLayoutData(layoutnameLabel);
			
			nameLabel.addListener(SWT.MouseEnter, _nameLabelMouseListener);
			nameLabel.addListener(SWT.MouseExit, _nameLabelMouseListener);
			nameLabel.addListener(SWT.MouseDown, _nameLabelMouseListener);

		}
		
		return dialogArea;
	}
	
	/**
	 * Fetches a list of relevant people to be displayed in the dialog
	 * 
	 * @return a list of realtime Person objects
	 */
	private List<Person> getReleventContacts(Call call, String caller) {
	
		// Passes the incoming call event kept from the constructor and the limit
		// CallActionUtil.MAXIMUM_CONTACTS_TO_RETRIEVE, which is 5.
		return ContactsHandler.getInstance().getRelevantContactsForCaller(call, caller, _incomingCallEvent, CallActionUtil.MAXIMUM_CONTACTS_TO_RETRIEVE);

		
	}

	/**
	 * Overrides calling creating the specific Cancel button to close the dialog
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Passing true makes Cancel the default button.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}
}
