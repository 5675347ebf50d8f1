/*
 * Supplies contacts to suggest for transferring or redirecting a call, through one eagerly created
 * instance reached via getInstance. getRelevantContactsForCaller walks every person from the
 * PeopleService and keeps three kinds of match only: status 1, not the local user as judged by
 * isLocalPerson, and a contact id absent from the call's participant ids from
 * getCallParticipantIds. Both services are fetched from ServiceHub on each use. A failure to get
 * one is logged and treated as absent.
 */
package com.ibm.rtc.sample.telepony.callaction.contacts;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceException;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.exception.TelephonyServiceException;
import com.ibm.rtc.sample.telepony.callaction.strings.Errors;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * This class represents a utility for retrieving contacts that are automatically suggested to the user.
 */

public class ContactsHandler
{
    private static final Logger _logger =
            Logger.getLogger(ContactsHandler.class.getPackage().getName());

    /**
     * Created at class load; the private constructor makes this the only instance.
     */
    private static final ContactsHandler _contactsHandler = new ContactsHandler();

    public static ContactsHandler getInstance()
    {
        return _contactsHandler;
    }


    private ContactsHandler()
    {
    }
    
    public List<Person> getRelevantContactsForCaller(Call call, String callerName, IncomingCallEvent incomingCallEvent, int maxContacts)
    {   // Returns persons with status 1 who are neither the local user nor participants of the call
        if (call == null)
        {
            // The error dialog has no parent shell, and the method then returns null instead of a
            // list.
            MessageDialog.openError(null,
                                    Errors.getString("error_call_is_null"), //$NON-NLS-1$
                                    Errors.getString("error_call_is_null")); //$NON-NLS-1$
            return null;
        }

        List<Person> presentContacts = new ArrayList<Person>();
        PeopleService peopleService = getPeopleService();
        // Without a PeopleService the result is an empty list rather than null.
        if (peopleService != null)
        {
            List<String> callParticipantIds = getCallParticipantIds(call, incomingCallEvent);
            // Get all persons in this organization
            Person[] allPersons = peopleService.getPersons();
            // Persons are taken in the order the service returns them, so with maxContacts 1 the
            // result is the first qualifying person in that order, not a ranked choice.
            for (Person person : allPersons)
            {
                if ((person.getStatus() == 1) && !isLocalPerson(person))
                {
                    if (!callParticipantIds.contains(person.getContactId()))
                    {
                        presentContacts.add(person);
                        // The check follows the add, so a maxContacts of 0 or less still returns
                        // one person once any qualifies; with maxContacts 5 the loop stops at the
                        // fifth match.
                        if (presentContacts.size() >= maxContacts)
                        {   // Return at most maxContacts contacts
                            return presentContacts;
                        }
                    }
                }
            }
        }

        return presentContacts;
    }


    private CommunityService getCommmunityService()
    {
        CommunityService communityService = null;
        try
        {   // Get CommunityService
            communityService =
                (CommunityService) ServiceHub.getService(CommunityService.SERVICE_TYPE);
        }
        catch (ServiceException e)
        {
            _logger.warning(Errors.getString("error_getting_community_service")); //$NON-NLS-1$
        }

        return communityService;
    }


    private PeopleService getPeopleService()
    {
        PeopleService peopleService = null;
        try
        {   // Get PeopleService
            peopleService = (PeopleService) ServiceHub.getService(PeopleService.SERVICE_TYPE);
        }
        catch (ServiceException e)
        {
            _logger.warning(Errors.getString("error_getting_people_service")); //$NON-NLS-1$
        }

        return peopleService;
    }


    private List<String> getCallParticipantIds(Call call, IncomingCallEvent incomingCallEvent)
    {
        List<String> participantIds = new ArrayList<String>();

        // Include the participant id of the incoming call event
        if ((incomingCallEvent != null) && (incomingCallEvent.getParticipantId() != null))
        {
            // Added so the participant named by the incoming call event is excluded from
            // suggestions along with the call's own participants.
            participantIds.add(incomingCallEvent.getParticipantId());
        }

        if (call != null)
        {
            try
            {
                List<Participant> participantList = call.getParticipants();
                if (participantList != null)
                {
                    for (Participant participant : participantList)
                    {
                        participantIds.add(participant.getId());
                    }
                }
            }
            catch (TelephonyServiceException e)
            {
                // On failure the ids gathered so far, including any from the event, are still
                // returned, so filtering continues with a partial list.
                _logger.warning(Errors.getString("error_getting_call_participant_ids")); //$NON-NLS-1$
            }
        }

        return participantIds;
    }


    private boolean isLocalPerson(Person person)
    {
        boolean isLocal = false;
        if (person != null)
        {
            // The CommunityService is fetched again for every person checked, since this runs once
            // per person in the loop above; without it the person counts as not local.
            CommunityService communityService = getCommmunityService();
            if (communityService != null)
            {
                Community community = communityService.getCommunity(person.getCommunityId());
                // The person is the local user when its contact id matches, ignoring case, the
                // user id of the community the person belongs to.
                isLocal = person.getContactId().equalsIgnoreCase(community.getUserId());
            }
        }

        return isLocal;
    }
}
