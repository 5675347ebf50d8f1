/*
 * Tests the helper that sends a call to a person, and the enablement rule of the
 * select-relevant-contact actions. redirectOrTransferCall redirects a ringing call and transfers a
 * connected one, finding the call through the incoming event when none is passed. Each failure
 * logs a single message and leaves the call unchanged. isEnabledForSelectRelevantContact is true
 * for a call with a ringing event that supports redirect, or for a connected call that supports
 * transfer. It is false otherwise, including for a call built with false as its second argument.
 */
package com.ibm.rtc.sample.telepony.callaction.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.event.IncomingCallEvent;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;
import com.ibm.rtc.sample.telepony.callaction.SelectRelevantContactSingleCallAction;
import com.ibm.rtc.sample.telepony.callaction.TelephonyFixture;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CallActionUtilTest {

    /**
     * The package name, so the captured records include those of any logger inside the util
     * package.
     */
    private static final String LOGGER = CallActionUtil.class.getPackage().getName();

    @Before
    public void setUp() {
        TelephonyFixture.install();
    }

    /**
     * Returns only the messages logged during the call; an empty list means no error was reported.
     */
    private static List<String> redirectOrTransfer(final Person person, final Call call, final IncomingCallEvent event) {
        return TelephonyFixture.logged(LOGGER, new Runnable() {
            public void run() {
                CallActionUtil.redirectOrTransferCall(person, call, event);
            }
        });
    }

    @Test
    public void ringingCallIsFoundFromTheEventWhenNoCallIsGiven() {
        Call call = TelephonyFixture.call("util-event");
        // The call is passed as null; the event's call id leads to the registered call, which is
        // redirected because an event is given.
        assertEquals(Collections.emptyList(), redirectOrTransfer(TelephonyFixture.DORA, null, TelephonyFixture.ringing(call)));
        assertEquals("tel:+15550102002", call.getRedirectedTo().getAddressUri());
    }

    @Test
    public void errorsAreLoggedAndLeaveTheCallAlone() {
        Call call = TelephonyFixture.call("util-errors");
        call.connect();
        // Each failure logs exactly one message and the call stays connected.
        assertEquals(Arrays.asList("There is no person to send the call to."), redirectOrTransfer(null, call, null));
        assertEquals(Arrays.asList("The call is not available."), redirectOrTransfer(TelephonyFixture.ANN, null, null));
        // CARL has no directory number in the fixture.
        assertEquals(Arrays.asList("Could not get the person's telephone number from the directory."),
                redirectOrTransfer(TelephonyFixture.CARL, call, null));
        assertTrue(call.isConnected());

        // Only redirectIncomingCall is supported, so transferring this connected call fails.
        Call noTransfer = new Call("util-notransfer", true, new Date(), "redirectIncomingCall");
        noTransfer.connect();
        assertEquals(Arrays.asList("Could not transfer the call."), redirectOrTransfer(TelephonyFixture.ANN, noTransfer, null));
        Call noRedirect = new Call("util-noredirect", true, new Date(), "transferCall");
        // Not connected, so a redirect is tried even without an event, and this call does not
        // support it.
        assertEquals(Arrays.asList("Could not redirect the call."), redirectOrTransfer(TelephonyFixture.ANN, noRedirect, null));
        assertTrue(noTransfer.isConnected() && noRedirect.isActive());
        assertNull(noRedirect.getRedirectedTo());
    }

    @Test
    public void enabledForRingingCallThatRedirectsOrConnectedCallThatTransfers() throws Exception {
        CallAction action = TelephonyFixture.action(SelectRelevantContactSingleCallAction.class);
        Call ringing = TelephonyFixture.call("util-enabled");
        action.init(ringing, TelephonyFixture.ringing(ringing), null);
        assertTrue(CallActionUtil.isEnabledForSelectRelevantContact(action));
        // The same call without an event and not yet connected is disabled.
        action.init(ringing, null, null);
        assertFalse(CallActionUtil.isEnabledForSelectRelevantContact(action));
        ringing.connect();
        // Once connected, the transferable call is enabled without an event.
        assertTrue(CallActionUtil.isEnabledForSelectRelevantContact(action));

        Call noRedirect = new Call("util-enabled-2", true, new Date(), "transferCall");
        action.init(noRedirect, new IncomingCallEvent("util-enabled-2", "Carl", "carl@example.org", true), null);
        // A ringing event is present, but the call only supports transfer, so it is disabled.
        assertFalse(CallActionUtil.isEnabledForSelectRelevantContact(action));
        Call computerCall = new Call("util-enabled-3", false, new Date(), "transferCall");
        computerCall.connect();
        action.init(computerCall, null, null);
        // Connected and transferable, but built with false as second argument, so it is disabled.
        assertFalse(CallActionUtil.isEnabledForSelectRelevantContact(action));
    }
}
