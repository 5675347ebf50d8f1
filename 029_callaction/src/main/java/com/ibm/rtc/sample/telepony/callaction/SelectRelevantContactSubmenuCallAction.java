/*
 * Adds a call-menu entry that opens a submenu listing up to five relevant contacts; picking one
 * transfers the current call, or redirects an incoming one, to that person. getMenuText only
 * chooses between redirect and transfer wording. addMenuItems works out the call id and caller
 * name, asks ContactsHandler for contacts and fills the given menu. Each contact item carries its
 * Person under the PERSON_DATA key, and one lazily created selection listener reads that data back
 * and hands it to CallActionUtil. When no contacts are found, a single item is added whose
 * selection shows an error dialog.
 */
package com.ibm.rtc.sample.telepony.callaction;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.extension.MenuEnabledCallAction;
import com.ibm.rtc.sample.telepony.callaction.contacts.ContactsHandler;
import com.ibm.rtc.sample.telepony.callaction.strings.Errors;
import com.ibm.rtc.sample.telepony.callaction.strings.Messages;
import com.ibm.rtc.sample.telepony.callaction.util.CallActionUtil;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * This class represents an example of the MenuEnabledCallAction extension
 * that shows a sub-menu with the most relevant contacts of the caller in the community.
 */

public class SelectRelevantContactSubmenuCallAction
        extends MenuEnabledCallAction
{
    private static final Logger _logger =
            Logger.getLogger(SelectRelevantContactSubmenuCallAction.class.getPackage().getName());

    /**
     * Key under which each submenu item stores its Person, read back by the shared listener to
     * know which contact was picked.
     */
    private static final String PERSON_DATA = "personData"; //$NON-NLS-1$


    /**
     * One listener shared by all contact items; it finds the contact from the clicked widget
     * rather than from a captured variable, so a single instance serves every item.
     */
    private SelectionAdapter _seleSelectionAdapter;


    @Override
    public String getMenuText()
    {
        String menuText;

        // Unlike the other actions, this label does not depend on whether contacts exist; that is
        // reported inside the submenu instead.
        if (getIncomingCallEvent() != null)
        {
           menuText = NLS.bind(Messages.getString("submenu_sample") //$NON-NLS-1$
                              ,Messages.getString("redirect_to_relevant_contact")); //$NON-NLS-1$
        }
        else
        {
           menuText = NLS.bind(Messages.getString("submenu_sample"), //$NON-NLS-1$
                               Messages.getString("transfer_to_relevant_contact")); //$NON-NLS-1$
        }

        return menuText;
    }


    @Override
    public boolean isEnabled()
    {
        return CallActionUtil.isEnabledForSelectRelevantContact(this);
    }


    @Override
    public void addMenuItems(Menu menu)
    {
        // Both values must be non-null before contacts are looked up; if either is missing the
        // submenu gets no items at all.
        String callId = null;
        String callerName = null;

        IncomingCallEvent incomingCallEvent = getIncomingCallEvent();
        if (incomingCallEvent != null)
        {   // For incoming calls
            callId = incomingCallEvent.getCallId();
            callerName = incomingCallEvent.getCallerName();
        }
        else
        {   // For outgoing calls
            Call call = getCall();
            // For an outgoing call the id comes from the Call itself, and the caller name from its
            // local participant.
            callId = call.getId();

            try
            {
                Participant localParticipant = call.getLocalParticipant();
                if (localParticipant != null)
                {
                    callerName = localParticipant.getDisplayName();
                }
            }
            catch (TelephonyServiceException e)
            {
                // The failure is logged and the caller name stays null, which leaves the submenu
                // without items.
                _logger.warning(Errors.getString("error_getting_call_local_participant")); //$NON-NLS-1$
            }
        }
        
        if ((callId != null) && (callerName != null))
        {
            List<Person> suggestedContacts =
                ContactsHandler.getInstance().getRelevantContactsForCaller(getCall(),
                                                                           callerName,
                                                                           getIncomingCallEvent(),
                                                                           5);
            if (suggestedContacts.size() > 0)
            {
                for (Person person:suggestedContacts)
                {
                    MenuItem item = new MenuItem(menu, SWT.NONE);
                    item.setText(person.getDisplayName());
                    item.setData(PERSON_DATA, person);
                    // Created on the first item and then kept in the field, so every item in this
                    // and later submenus shares the same listener instance.
                    if (_seleSelectionAdapter == null)
                    {
                        _seleSelectionAdapter = new SelectionAdapter()
                        {                    
                            @Override
                            public void widgetSelected(SelectionEvent event)
                            {
                                // The widget is the selected item, whose stored Person is passed
                                // on; getCall and getIncomingCallEvent are read at selection time,
                                // not when the menu was built.
                                if (event.widget != null)
                                {
                                    CallActionUtil.redirectOrTransferCall((Person) event.widget.getData(PERSON_DATA),
                                                                          getCall(),
                                                                          getIncomingCallEvent());
                                }
                            }
                         };
                    }
                    item.addSelectionListener(_seleSelectionAdapter);
                }
            }
            else
            {
                // A placeholder item keeps the submenu from being empty and, when selected,
                // explains that no contacts are available.
                MenuItem item = new MenuItem(menu, SWT.NONE);
                item.setText(Messages.getString("no_contacts_available")); //$NON-NLS-1$
                item.addSelectionListener(new SelectionAdapter()
                {
                    
                    @Override
                    public void widgetSelected(SelectionEvent event)
                    {
                        MessageDialog.openError(getControlShell(),
                              	                Messages.getString("no_contacts_available_title"), //$NON-NLS-1$
                              	                Messages.getString("no_contacts_available_detail")); //$NON-NLS-1$
                    }
                });
            }
        }
    }
}
