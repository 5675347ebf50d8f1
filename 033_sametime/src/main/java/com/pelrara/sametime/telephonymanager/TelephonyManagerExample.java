package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterErrorEvent;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterListener;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterService;

/**
 * Example use of the telephony adapter: gets the component from a session, initiates it, watches one user's status,
 * publishes one user's telephony status, and prints what the listener receives.
 * Arguments: [watched user [publishing user [telephony status [seconds to run]]]].
 */
public class TelephonyManagerExample implements TelephonyAdapterListener {
    public static void main(String[] args) throws Exception {
        // Missing arguments fall back to the defaults, so the example runs with none.
        String watched = args.length > 0 ? args[0] : "alice@example.com";
        String publishing = args.length > 1 ? args[1] : "bob@example.com";
        // Passed as is. The status-to-action table decides whether 2 sets the attribute, removes
        // it, or gives an error.
        int status = args.length > 2 ? Integer.parseInt(args[2]) : 2;
        // Seconds to run before stopping; 60 gives a 60000 ms sleep below.
        long seconds = args.length > 3 ? Long.parseLong(args[3]) : 60;

        STSession session = new STSession("TelephonyManagerExample");
        session.loadComponents(new String[] {TelephonyAdapterService.COMP_NAME});
        TelephonyAdapterService telephony = (TelephonyAdapterService) session.getCompApi(TelephonyAdapterService.COMP_NAME);
        // Set before the session starts, so the first communityAvailable call is not missed.
        telephony.setListener(new TelephonyManagerExample());
        session.start();
        telephony.initiate();
        // Requests made before the community is available are held and sent once it is, so they
        // can follow initiate at once.
        telephony.addWatch(watched);
        telephony.publishTelephonyStatus(publishing, status);
        Thread.sleep(seconds * 1000);
        // Stops the session after the wait, whether or not the community ever became available.
        session.stop();
    }

    public void communityAvailable() {
        System.out.println("communityAvailable");
    }

    public void communityNotAvailable() {
        System.out.println("communityNotAvailable");
    }

    public void sametimeStatusChanged(String u, int newStatus) {
        System.out.println("statusChanged " + u + " " + newStatus);
    }

    public void errorEvent(TelephonyAdapterErrorEvent ev) {
        System.out.println("errorEvent " + ev.getId() + " " + ev.getDescription());
    }
}
