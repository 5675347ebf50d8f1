/*
 * A test connector that stands in for the gateway's second community and records every presence
 * and IM call the core makes on it. Each call goes into one queue as a pair of method name and
 * event, and tests wait for a given call with next. The constructor publishes the newest instance
 * in s_instance, which is how tests reach the object the core built. coreIsReady registers the
 * connector with the core for presence and IM, both as provider and as listener, and then reports
 * its community connected.
 */
package com.ibm.rtc.gateway.vp.connector;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.connector.Connector;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.connector.PresenceListener;
import com.ibm.rtc.gateway.connector.PresenceService;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.events.ComConnectionEvent;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The other community of the gateway in the tests: a connector the core creates by class name, that records what it is handed. */
public class PeerConnector implements Connector, PresenceService, PresenceListener, ImService, ImListener {
    /**
     * Overwritten by every construction, so it holds the most recently created connector.
     */
    static PeerConnector s_instance;
    private final String _name;
    /**
     * Unbounded, so add never blocks the core thread that delivers an event.
     */
    private final BlockingQueue<Object[]> _events = new LinkedBlockingQueue<Object[]>();

    public PeerConnector(Community community) {
        _name = community.getName();
        s_instance = this;
    }

    /** The next event handed to this connector through that method, within 5 seconds, or null. */
    EventImpl next(String method) throws InterruptedException {
        // A fixed deadline, so the whole wait is at most 5 seconds however many unrelated events
        // arrive.
        long end = System.currentTimeMillis() + 5000;
        // left is recomputed after each poll and the loop ends once it reaches zero or below.
        for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
            Object[] e = _events.poll(left, TimeUnit.MILLISECONDS);
            // An entry for another method is dropped for good, so a later call cannot see it. For
            // example, with "notify" then "subscribe" queued, next("subscribe") discards the
            // notify.
            if (e != null && e[0].equals(method)) {
                return (EventImpl) e[1];
            }
        }
        // Callers detect the timeout through assertNotNull or a failing cast of the null result.
        return null;
    }

    private void add(String method, EventImpl event) {
        _events.add(new Object[] {method, event});
    }

    /**
     * The four registrations come before communityConnected, so when the community is announced
     * the core already has this connector in every role.
     */
    public void coreIsReady() {
        CoreManager core = CoreManager.getInstance();
        core.registerOnPresence(this, _name);
        core.registerAsPresenceListener(this, _name);
        core.registerOnIm(this, _name);
        core.registerAsImListener(this, _name);
        core.communityConnected(_name);
    }

    /**
     * Matches the protocol type given for "PEER" in VPConnectorTest's configuration.
     */
    public int getProtocolType() { return 41; }
    public String getProtocolName() { return "PEER"; }
    public Collection getImplementedServices() { return null; }
    public void communityConnected(ComConnectionEvent event) { }
    public void communityDisconnected(ComConnectionEvent event) { }
    public void terminate() { }

    /**
     * None of these answers the core; the tests reply themselves, for example by calling
     * onSubscribe or onStartSession on the core.
     */
    public void subscribe(SubscriptionEventImpl e) { add("subscribe", e); }
    public void unsubscribe(SubscriptionEventImpl e) { add("unsubscribe", e); }
    public void fetch(PresenceEventImpl e) { add("fetch", e); }
    public void cancelSubscribe(PresenceEventImpl e) { add("cancelSubscribe", e); }
    public void notify(PresenceEventImpl e) { add("notify", e); }
    public void onSubscribe(SubscriptionEventImpl e) { add("onSubscribe", e); }
    public void onUnsubscribe(SubscriptionEventImpl e) { add("onUnsubscribe", e); }
    public void onFetch(PresenceEventImpl e) { add("onFetch", e); }
    public void onNotify(PresenceEventImpl e) { add("onNotify", e); }
    public void startSession(SessionEventImpl e) { add("startSession", e); }
    public void endSession(SessionEventImpl e) { add("endSession", e); }
    public void instantMessage(ImEventImpl e) { add("instantMessage", e); }
    public void onStartSession(SessionEventImpl e) { add("onStartSession", e); }
    public void onEndSession(SessionEventImpl e) { add("onEndSession", e); }
    public void onInstantMessage(ImEventImpl e) { add("onInstantMessage", e); }
}
