/*
 * Loads the single participant display information extension declared under the display sample's
 * plugin id and checks how updateParticipant changes a participant. When the participant's call is
 * registered, the call's start time is appended to the name and the sample's image is set. Without
 * a call id, only a missing image is filled in. For an unknown call id nothing changes and false
 * is returned. The default locale is fixed to US for each test and restored afterwards, so the
 * time text is predictable.
 */
package com.ibm.rtc.sample.telephony.participant.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.telephony.Call;
import com.ibm.collaboration.realtime.telephony.CallFactory;
import com.ibm.collaboration.realtime.telephony.Participant;
import com.ibm.collaboration.realtime.telephony.ui.TelephonyExtensions;
import com.ibm.collaboration.realtime.telephony.ui.extension.ParticipantDisplayInformation;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.resource.ImageDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ParticipantDisplayInfoSampleTest {

    /**
     * Captured when the test object is built, before setUp changes the default, so tearDown can
     * put the original back.
     */
    private final Locale locale = Locale.getDefault();
    private ParticipantDisplayInformation sample;

    @Before
    public void setUp() throws Exception {
        // The expected text "2:05 PM" depends on the locale's short time format.
        Locale.setDefault(Locale.US);
        List<ParticipantDisplayInformation> infos = new TelephonyExtensions(Activator.PLUGIN_ID)
                .createParticipantDisplayInformation();
        // Exactly one extension must be declared under the sample's plugin id; the test works with
        // that one.
        assertEquals(1, infos.size());
        sample = infos.get(0);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void participantNameGetsCallStartTimeAndTheSampleImage() {
        Calendar start = Calendar.getInstance();
        // Only hour and minute reach the display name: 14:05 becomes "2:05 PM" in US format.
        start.set(2026, Calendar.MARCH, 2, 14, 5);
        // Registered with the call manager under the same call id the participant carries, which
        // is how the start time is found.
        CallFactory.getInstance().createCallManager().addCall(new Call("display", true, start.getTime()));
        Participant carl = new Participant("carl@example.org", "display", "Carl");
        assertTrue(sample.updateParticipant(carl));
        assertEquals("Carl 2:05 PM", carl.getDisplayName());
        // getImageData(100) asks for the image at 100% zoom, so it is non-null only when the image
        // really resolves.
        assertNotNull(carl.getImage().getImageData(100));
    }

    @Test
    public void withoutACallOnlyAMissingImageIsSet() {
        // Null call id: the name stays as given, but an image is still set because the participant
        // had none.
        Participant noCall = new Participant("ann@example.org", null, "Ann");
        assertTrue(sample.updateParticipant(noCall));
        assertEquals("Ann", noCall.getDisplayName());
        assertNotNull(noCall.getImage());

        ImageDescriptor own = ImageDescriptor.getMissingImageDescriptor();
        // Call id "gone" is never registered, and the participant already has an image, so nothing
        // changes and false is returned.
        Participant unknownCall = new Participant("bob@example.org", "gone", "Bob");
        unknownCall.setImage(own);
        assertFalse(sample.updateParticipant(unknownCall));
        assertEquals("Bob", unknownCall.getDisplayName());
        // assertSame shows the very same descriptor object was kept, not replaced by an equal one.
        assertSame(own, unknownCall.getImage());
    }
}
