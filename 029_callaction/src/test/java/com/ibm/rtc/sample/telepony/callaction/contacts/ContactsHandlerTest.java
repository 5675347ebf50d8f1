/*
 * Tests how the contacts handler picks relevant contacts for a call. It keeps people who are
 * online, are not the local user, are not in the call and are not ringing, capped at the given
 * count. It also checks the fallbacks. Without the community service, the local user is still left
 * out as a call participant. Without the people service, the result is empty. For an ended call,
 * participants are not left out. Each fallback logs one message, captured through the fixture's
 * logger helper.
 */
package com.ibm.rtc.sample.telepony.callaction.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.rtc.sample.telepony.callaction.TelephonyFixture;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ContactsHandlerTest {

    /**
     * A single handler used by all tests; setUp's install gives it fresh services each time.
     */
    private final ContactsHandler handler = ContactsHandler.getInstance();

    @Before
    public void setUp() {
        TelephonyFixture.install();
    }

    @Test
    public void relevantContactsAreOnlineNotLocalAndNotInTheCall() {
        Call call = TelephonyFixture.call("contacts");
        // Me is the local user (matched without case), Carl is in the call, Bob is offline.
        assertEquals(Arrays.asList(TelephonyFixture.ANN, TelephonyFixture.DORA),
                handler.getRelevantContactsForCaller(call, "Carl", null, 5));
        // A limit of 1 keeps only the first relevant contact.
        assertEquals(Arrays.asList(TelephonyFixture.ANN), handler.getRelevantContactsForCaller(call, "Carl", null, 1));

        // The ringing party of the event is left out too, even when not yet a participant.
        IncomingCallEvent fromAnn = new IncomingCallEvent("contacts", "Ann", "ann@example.org", true);
        // The event's contact id leaves ANN out even though ANN has not joined the call.
        assertEquals(Arrays.asList(TelephonyFixture.DORA), handler.getRelevantContactsForCaller(call, "Ann", fromAnn, 5));
        call.addParticipant(new ParticipantInternal("contacts", TelephonyFixture.DORA), false);
        // With DORA now a participant and ANN ringing, no one is left.
        assertTrue(handler.getRelevantContactsForCaller(call, "Ann", fromAnn, 5).isEmpty());
    }

    @Test
    public void missingServicesAreLogged() {
        final Call call = TelephonyFixture.call("contacts-noservice");
        // One-element array so the anonymous Runnable can hand its result back.
        final List<?>[] found = new List<?>[1];
        Runnable lookup = new Runnable() {
            public void run() {
                found[0] = handler.getRelevantContactsForCaller(call, "Carl", null, 5);
            }
        };
        // Without the community service the local user is left out only as a participant of the call.
        ServiceHub.setService(CommunityService.SERVICE_TYPE, null);
        List<String> logged = TelephonyFixture.logged(ContactsHandler.class.getPackage().getName(), lookup);
        // ME is still excluded here only because ME is a participant of the call.
        assertEquals(Arrays.asList(TelephonyFixture.ANN, TelephonyFixture.DORA), found[0]);
        assertEquals("Could not get the community service.", logged.get(0));

        ServiceHub.setService(PeopleService.SERVICE_TYPE, null);
        logged = TelephonyFixture.logged(ContactsHandler.class.getPackage().getName(), lookup);
        // Exactly one message is logged with the people service gone, although the community
        // service is still unset at this point.
        assertTrue(found[0].isEmpty());
        assertEquals(Arrays.asList("Could not get the people service."), logged);
    }

    @Test
    public void participantsOfAnEndedCallAreNotLeftOut() {
        final Call call = TelephonyFixture.call("contacts-ended");
        call.end();
        final List<?>[] found = new List<?>[1];
        List<String> logged = TelephonyFixture.logged(ContactsHandler.class.getPackage().getName(), new Runnable() {
            public void run() {
                found[0] = handler.getRelevantContactsForCaller(call, "Carl", null, 5);
            }
        });
        // CARL is back because the ended call's participants could not be read, while ME is still
        // left out as the local user.
        assertEquals(Arrays.<Person>asList(TelephonyFixture.CARL, TelephonyFixture.ANN, TelephonyFixture.DORA), found[0]);
        assertEquals(Arrays.asList("Could not get the participants of the call."), logged);
    }
}
