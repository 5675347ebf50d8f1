/*
 * Builds the static platform state the call-action tests run against. install registers a
 * community service and a people service with the ServiceHub and gives two people directory
 * numbers. call creates and registers a call with two participants, and ringing builds the
 * matching incoming event. action picks a call action from those the sample's plugin.xml declares,
 * and logged captures log messages while a task runs. The Person constants are shared by all
 * tests, so a test that changes a status must set it back. install is meant to run before each
 * test, since some tests replace the registered services with null.
 */
package com.ibm.rtc.sample.telepony.callaction;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.people.PeopleService;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.TelephonyUtil;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.internal.ParticipantInternal;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyExtensions;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The client platform as the call actions find it: a community, its people, the directory, calls. */
public final class TelephonyFixture {

    /**
     * The last argument is the status: BOB's 0 is the offline case, the others are online; DORA is
     * the only one in community c2.
     */
    public static final Person ME = new Person("me@example.org", "c1", "Me", 1);
    public static final Person CARL = new Person("carl@example.org", "c1", "Carl", 1);
    public static final Person BOB = new Person("bob@example.org", "c1", "Bob", 0);
    public static final Person ANN = new Person("ann@example.org", "c1", "Ann", 1);
    public static final Person DORA = new Person("dora@example.org", "c2", "Dora", 1);

    private TelephonyFixture() {
    }

    /** Me (user ME@EXAMPLE.ORG of c1) knows Me, Carl, Bob (offline), Ann and Dora; Ann and Dora have numbers. */
    public static PeopleService install() {
        CommunityService communities = new CommunityService();
        // The local user id is upper case here, so ME is recognised as local only through a
        // case-insensitive match.
        communities.addCommunity(new Community("c1", "ME@EXAMPLE.ORG"));
        communities.addCommunity(new Community("c2", "me@other.org"));
        PeopleService people = new PeopleService();
        // Added in this order; the tests expect relevant contacts in the same order, ANN before
        // DORA.
        for (Person person : new Person[] { ME, CARL, BOB, ANN, DORA }) {
            people.addPerson(person);
        }
        // Overwrites whatever an earlier test registered, including the null services some tests
        // set.
        ServiceHub.setService(CommunityService.SERVICE_TYPE, communities);
        ServiceHub.setService(PeopleService.SERVICE_TYPE, people);
        // Only ANN and DORA get numbers, written with different punctuation; the tests expect both
        // back as digits-only tel: URIs, while CARL has none.
        TelephonyUtil.setDirectoryTelephoneNumber(ANN.getContactId(), "+1 (555) 010-2001");
        TelephonyUtil.setDirectoryTelephoneNumber(DORA.getContactId(), "+1 555 010 2002");
        return people;
    }

    /** A ringing telephone call between Me and Carl that can be redirected and transferred. */
    public static Call call(String id) {
        // Supports both redirect and transfer; the boolean is true, and CallActionUtilTest shows
        // that a call built with false is never enabled.
        Call call = new Call(id, true, new Date(), "redirectIncomingCall", "transferCall");
        // ME is added with true and CARL with false; CARL is the other party, whom the contacts
        // handler leaves out as being in the call.
        call.addParticipant(new ParticipantInternal(id, ME), true);
        call.addParticipant(new ParticipantInternal(id, CARL), false);
        // Registered with the call manager, so lookups by id, such as from a ringing event, find
        // it.
        CallFactory.getInstance().createCallManager().addCall(call);
        return call;
    }

    public static IncomingCallEvent ringing(Call call) {
        // An event for CARL ringing on this call's id, which lets the actions choose a redirect.
        return new IncomingCallEvent(call.getId(), CARL.getDisplayName(), CARL.getContactId(), true);
    }

    /** The call action of that class, created from the sample's plugin.xml as the platform does. */
    public static CallAction action(Class<?> type) throws Exception {
        // The first declared action that is an instance of type is returned; if none matches, the
        // test fails with an AssertionError.
        for (CallAction action : new TelephonyExtensions("com.ibm.rtc.sample.telepony.callaction").createCallActions()) {
            if (type.isInstance(action)) {
                return action;
            }
        }
        throw new AssertionError(type + " not declared");
    }

    /** The messages logged to a logger while the task runs. */
    public static List<String> logged(String loggerName, Runnable task) {
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Loggers are shared by name, so records logged to this name reach the handler, as do
        // records from child loggers, which pass them up by default.
        Logger logger = Logger.getLogger(loggerName);
        logger.addHandler(handler);
        try {
            task.run();
        } finally {
            // Removed even if the task throws, so handlers do not pile up across tests.
            logger.removeHandler(handler);
        }
        // Only the raw message text is kept, in logging order.
        return messages;
    }
}
