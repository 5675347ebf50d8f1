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
    static PeerConnector s_instance;
    private final String _name;
    private final BlockingQueue<EventImpl> _events = new LinkedBlockingQueue<EventImpl>();

    public PeerConnector(Community community) {
        _name = community.getName();
        s_instance = this;
    }

    /** The next event handed to this connector with that event type, within 5 seconds, or null. */
    EventImpl next(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (long left = 5000; left > 0; left = end - System.currentTimeMillis()) {
            EventImpl e = _events.poll(left, TimeUnit.MILLISECONDS);
            if (e != null && e.getEventType() == type) {
                return e;
            }
        }
        return null;
    }

    public void coreIsReady() {
        CoreManager core = CoreManager.getInstance();
        core.registerOnPresence(this, _name);
        core.registerAsPresenceListener(this, _name);
        core.registerOnIm(this, _name);
        core.registerAsImListener(this, _name);
        core.communityConnected(_name);
    }

    public int getProtocolType() { return 41; }
    public String getProtocolName() { return "PEER"; }
    public Collection getImplementedServices() { return null; }
    public void communityConnected(ComConnectionEvent event) { }
    public void communityDisconnected(ComConnectionEvent event) { }
    public void terminate() { }

    public void subscribe(SubscriptionEventImpl e) { _events.add(e); }
    public void unsubscribe(SubscriptionEventImpl e) { _events.add(e); }
    public void fetch(PresenceEventImpl e) { _events.add(e); }
    public void cancelSubscribe(PresenceEventImpl e) { _events.add(e); }
    public void notify(PresenceEventImpl e) { _events.add(e); }
    public void onSubscribe(SubscriptionEventImpl e) { _events.add(e); }
    public void onUnsubscribe(SubscriptionEventImpl e) { _events.add(e); }
    public void onFetch(PresenceEventImpl e) { _events.add(e); }
    public void onNotify(PresenceEventImpl e) { _events.add(e); }
    public void startSession(SessionEventImpl e) { _events.add(e); }
    public void endSession(SessionEventImpl e) { _events.add(e); }
    public void instantMessage(ImEventImpl e) { _events.add(e); }
    public void onStartSession(SessionEventImpl e) { _events.add(e); }
    public void onEndSession(SessionEventImpl e) { _events.add(e); }
    public void onInstantMessage(ImEventImpl e) { _events.add(e); }
}
