/*
 * Offers a call-menu action that transfers the current call, or redirects an incoming one,
 * straight to the single most relevant contact, whose name appears in the menu label. The chosen
 * Person is cached in _relevantContact. getMenuText clears the cache and looks the contact up
 * again, and run reuses the cached value so the contact acted on is the one the label showed, then
 * clears it. The lookup goes through ContactsHandler with a limit of one, and CallActionUtil
 * performs the transfer or redirect.
 */
package com.ibm.rtc.sample.telepony.callaction;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.rtc.sample.telepony.callaction.contacts.ContactsHandler;
import com.ibm.rtc.sample.telepony.callaction.strings.Errors;
import com.ibm.rtc.sample.telepony.callaction.strings.Messages;
import com.ibm.rtc.sample.telepony.callaction.util.CallActionUtil;

import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;

/**
 * This class represents an example of the CallAction extension that
 * allows the user to transfer or redirect the call to the most relevant
 * contact in the community.
 */

public class SelectRelevantContactSingleCallAction
        extends CallAction
{
    private static final Logger _logger =
            Logger.getLogger(SelectRelevantContactSingleCallAction.class.getPackage().getName());

    /**
     * Cache of the contact found by getMostRelevantContact; null means not looked up yet or
     * nothing found, so an empty result is looked up again on the next request.
     */
    private Person _relevantContact;


    @Override
    public String getMenuText()
    {
        String menutText;

        // Clearing first forces a fresh lookup each time the menu text is built, so the label
        // reflects current contacts rather than an earlier pick.
        _relevantContact = null;
        Person relevantContact = getMostRelevantContact();

        if (relevantContact != null)
        {
            if (getIncomingCallEvent() != null)
            {
                // The display name is bound into the redirect or transfer phrase, and that phrase
                // is then bound into the sample menu text, a two-level substitution.
                menutText = NLS.bind(Messages.getString("menuitem_sample"), //$NON-NLS-1$
                                     NLS.bind(Messages.getString("redirect_to_param"), relevantContact.getDisplayName())); //$NON-NLS-1$
            }
            else
            {
                menutText = NLS.bind(Messages.getString("menuitem_sample"), //$NON-NLS-1$
                                     NLS.bind(Messages.getString("transfer_to_param"), relevantContact.getDisplayName())); //$NON-NLS-1$
            }
        }
        else
        {
            menutText = NLS.bind(Messages.getString("menuitem_sample"), //$NON-NLS-1$
                                 Messages.getString("no_contacts_available_param")); //$NON-NLS-1$
        }

        return menutText;
    }


    @Override
    public boolean isEnabled()
    {
        return CallActionUtil.isEnabledForSelectRelevantContact(this);
    }


    private Person getMostRelevantContact()
    {
        // A cached contact short-circuits the lookup, which is what ties run to the contact shown
        // by getMenuText.
        if (_relevantContact != null)
        {
            return _relevantContact ;
        }

        String callerName = null;

        IncomingCallEvent incomingCallEvent = getIncomingCallEvent();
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
                _logger.warning(Errors.getString("error_getting_call_local_participant")); //$NON-NLS-1$
            }
        }

        // Without a caller name no lookup is made and the cache stays null, so the label offers no
        // contacts and run shows an error.
        if (callerName != null)
        {   // Get the most relevant contact
            List<Person> suggestedContacts =
                ContactsHandler.getInstance().getRelevantContactsForCaller(getCall(),
                                                                           callerName,
                                                                           getIncomingCallEvent(),
                                                                           1); // Get only the most relevant person
            if (suggestedContacts.size() > 0)
            {
                // Only the first element is kept; with a limit of 1 the list normally holds just
                // that one person.
                _relevantContact = suggestedContacts.get(0);
            }
        }

        return _relevantContact;
    }


    @Override
    public void run()
    {
        Person relevantContact = getMostRelevantContact();
        if (relevantContact == null)
        {
            MessageDialog.openError(getControlShell(),
        	                    Messages.getString("no_contacts_available_title"),  //$NON-NLS-1$
        	                    Messages.getString("no_contacts_available_detail"));  //$NON-NLS-1$
            return;
        }

        CallActionUtil.redirectOrTransferCall(relevantContact, getCall(), getIncomingCallEvent());

        // Cleared after acting so a later run without a new getMenuText does a fresh lookup
        // instead of reusing the previous contact.
        _relevantContact = null;
    }
}
