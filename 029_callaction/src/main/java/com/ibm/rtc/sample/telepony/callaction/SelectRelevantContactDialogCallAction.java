/*
 * Offers a call-menu action that, when relevant contacts exist for the current call, opens a
 * dialog listing them so the call can be transferred or, for an incoming call, redirected. The
 * menu label and run both ask the ContactsHandler singleton through getRelevantContactsForCaller,
 * passing the caller name from getCallerName. The label asks for at most one contact just to learn
 * whether any exist. Run asks for up to five before choosing between the dialog and an error
 * message. Enablement is delegated to CallActionUtil.
 */
package com.ibm.rtc.sample.telepony.callaction;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.rtc.sample.telepony.callaction.contacts.ContactsHandler;
import com.ibm.rtc.sample.telepony.callaction.dialogs.RelevantContactsDialog;
import com.ibm.rtc.sample.telepony.callaction.strings.Errors;
import com.ibm.rtc.sample.telepony.callaction.strings.Messages;
import com.ibm.rtc.sample.telepony.callaction.util.CallActionUtil;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

/**
 * This class represents a example of the CallAction extension that
 * brings up a dialog containing a list of relevant contacts.
 */

public class SelectRelevantContactDialogCallAction
        extends CallAction
{
    /**
     * Logger named after the package rather than the class, so the actions in this package log
     * under one name.
     */
    private static final Logger _logger =
        Logger.getLogger(SelectRelevantContactDialogCallAction.class.getPackage().getName());


    @Override
    public String getMenuText()
    {
        String menutText;

        // A limit of 1 is enough here: only whether the list is empty matters for the label, so
        // the search can stop at the first match.
        List<Person> relevantContacts =
            ContactsHandler.getInstance().getRelevantContactsForCaller(getCall(), getCallerName(), getIncomingCallEvent(), 1);

        if (relevantContacts.size() > 0)
        {
            // An incoming call event marks an incoming call, for which the label offers a
            // redirect; without one the label offers a transfer.
            if (getIncomingCallEvent() != null)
            {
                menutText = NLS.bind(Messages.getString("dialog_sample"), //$NON-NLS-1$
                                     Messages.getString("redirect_to_relevant_contact")); //$NON-NLS-1$
            }
            else
            {
                menutText = NLS.bind(Messages.getString("dialog_sample"), //$NON-NLS-1$
                                     Messages.getString("transfer_to_relevant_contact")); //$NON-NLS-1$
            }
        }
        else
        {
            menutText = NLS.bind(Messages.getString("dialog_sample"), //$NON-NLS-1$
                                 Messages.getString("no_contacts_available_param")); //$NON-NLS-1$
        }

        return menutText;
    }


    @Override
    public boolean isEnabled()
    {
        return CallActionUtil.isEnabledForSelectRelevantContact(this);
    }


    /**
     * @return The name of the person making the call
     */
    private String getCallerName()
    {
        // Stays null when the local participant is missing or cannot be read, which run treats as
        // a reason to show an error instead of the dialog.
        String callerName = null;

        IncomingCallEvent incomingCallEvent = getIncomingCallEvent();
        // For an incoming call the name comes from the event; for an outgoing call it is the
        // display name of the call's local participant.
        if (incomingCallEvent != null)
        {   // For incoming calls
            callerName = incomingCallEvent.getCallerName();
        }
        else
        {   // For outgoing calls
            Call call = getCall();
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
                // The failure is logged and the name is left null rather than aborting the menu.
                _logger.warning(Errors.getString("error_getting_call_local_participant")); //$NON-NLS-1$
            }
        }

        return callerName;
    }


    @Override
    public void run()
    {
        List<Person> suggestedContacts =
            ContactsHandler.getInstance().getRelevantContactsForCaller(getCall(),
                                                                       getCallerName(),
                                                                       getIncomingCallEvent(),
                                                                       5);

        // The contacts fetched here are only checked for emptiness; the dialog receives the call
        // and caller name, not this list.
        if (suggestedContacts.size() > 0)
        {
            final Call call = getCall();
            final String callerName = getCallerName();
            // Both values are needed to build the dialog; if either is missing the user gets an
            // error whose title and message are the same text.
            if ((call != null) && (callerName != null))
            {
        	new RelevantContactsDialog(getControlShell(), call, callerName, getIncomingCallEvent()).open();
            }
            else
            {
        	MessageDialog.openError(getControlShell(),
        		                Messages.getString("cannot_display_relevant_contacts"), //$NON-NLS-1$
        		                Messages.getString("cannot_display_relevant_contacts")); //$NON-NLS-1$
            }
        }
        else
        {
            MessageDialog.openError(getControlShell(),
        	                    Messages.getString("no_contacts_available_title"), //$NON-NLS-1$
            	                    Messages.getString("no_contacts_available_detail")); //$NON-NLS-1$
        }
    }
}
