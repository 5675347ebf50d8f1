/*
 * Checks the single-item call action created from the sample's plugin.xml. For a ringing call it
 * offers and performs a redirect to the first relevant contact. For a connected call without an
 * event it offers a transfer. Setting ANN offline moves the choice to DORA. The second test checks
 * that re-initialising the action for another call recomputes the menu text instead of keeping the
 * earlier contact. ANN's status is restored in finally blocks because the fixture people are
 * static and shared with other tests.
 */
package com.ibm.rtc.sample.telepony.callaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.ui.extension.CallAction;

import org.junit.Before;
import org.junit.Test;

public class SelectRelevantContactSingleCallActionTest {

    @Before
    public void setUp() {
        TelephonyFixture.install();
    }

    @Test
    public void redirectsIncomingAndTransfersOutgoingCallToMostRelevantContact() throws Exception {
        CallAction action = TelephonyFixture.action(SelectRelevantContactSingleCallAction.class);
        Call incoming = TelephonyFixture.call("single-in");
        // A ringing event is given, so the action redirects; ANN comes first among the relevant
        // contacts.
        action.init(incoming, TelephonyFixture.ringing(incoming), null);
        assertTrue(action.isEnabled());
        assertEquals("Menu item sample: Redirect to Ann", action.getMenuText());
        action.run();
        // The directory number comes back as a digits-only tel: URI, while the participant and
        // community ids come from the chosen person.
        assertEquals("tel:+15550102001", incoming.getRedirectedTo().getAddressUri());
        assertEquals("ann@example.org", incoming.getRedirectedTo().getParticipantId());
        assertEquals("c1", incoming.getRedirectedTo().getCommunityId());
        // The redirected incoming call ends.
        assertTrue(incoming.isEnded());

        // With ANN offline, DORA is the only relevant contact left.
        TelephonyFixture.ANN.setStatus(0);
        try {
            Call outgoing = TelephonyFixture.call("single-out");
            outgoing.connect();
            // No event and a connected call, so the action transfers.
            action.init(outgoing, null, null);
            assertTrue(action.isEnabled());
            assertEquals("Menu item sample: Transfer to Dora", action.getMenuText());
            action.run();
            assertEquals("tel:+15550102002", outgoing.getTransferredTo().getAddressUri());
            // A transfer does not set the redirect target.
            assertNull(outgoing.getRedirectedTo());
        } finally {
            TelephonyFixture.ANN.setStatus(1);
        }
    }

    @Test
    public void menuTextOfANewCallDoesNotReuseTheContactOfAnEarlierCall() throws Exception {
        CallAction action = TelephonyFixture.action(SelectRelevantContactSingleCallAction.class);
        Call incoming = TelephonyFixture.call("label-in");
        action.init(incoming, TelephonyFixture.ringing(incoming), null);
        assertEquals("Menu item sample: Redirect to Ann", action.getMenuText());

        // the menu was shown but not chosen; then it is shown for another call
        TelephonyFixture.ANN.setStatus(0);
        try {
            Call outgoing = TelephonyFixture.call("label-out");
            outgoing.connect();
            // The earlier menu was never run; the label must still follow the new call and its
            // contact.
            action.init(outgoing, null, null);
            assertEquals("Menu item sample: Transfer to Dora", action.getMenuText());
        } finally {
            TelephonyFixture.ANN.setStatus(1);
        }
    }
}
