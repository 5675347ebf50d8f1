/*
 * Tests a server application logged in to server a of an in-process two-server community. It
 * checks that service, status and online events reach the listeners for users on both servers.
 * Each Recorder callback adds a string to one shared queue. poll waits for one expected string, so
 * the assertions tolerate other events arriving in between. Listeners are added one kind at a
 * time, and each step waits for its event before the next begins.
 */
package com.pelrara.sametime.communityevents;

import static org.junit.Assert.assertNotNull;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.core.comparch.STSession;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The community events component of a server application logged in to one server of a two-server community. */
public class CommunityEventsTest {
    private final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();

    /**
     * Takes items until one equals item, recomputing the time left after each take, and gives null
     * once ms has run out. Items that don't match are discarded, so an event that arrives before
     * it is awaited is lost to later polls.
     */
    private String poll(String item, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String s = _events.poll(left, TimeUnit.MILLISECONDS);
            if (item.equals(s)) {
                return s;
            }
        }
        return null;
    }

    private class Recorder implements CommunityEventsServiceListener, UserStatusListener, UserOnlineListener,
            ServiceAvailableListener {
        private final String _name;

        Recorder(String name) {
            _name = name;
        }

        public void serviceAvailable(CommunityEventsServiceEvent e) {
            _events.add("available");
        }

        public void serviceUnavailable(CommunityEventsServiceEvent e) {
            _events.add("unavailable");
        }

        public void userStatusChanged(UserStatusEvent e) {
            _events.add("status " + e.getUser().getId() + " " + e.getStatus().getStatusType());
        }

        public void userOnline(UserOnlineEvent e) {
            _events.add(_name + " online " + e.getUserId());
        }

        public void userOffline(UserOnlineEvent e) {
            _events.add(_name + " offline " + e.getUserId());
        }

        public void servicesAvailable(ServiceAvailableEvent e) {
            // Records only the first service type with the login id, for example "service 1
            // b.example.com" when that service comes up on b.
            _events.add("service " + e.getServiceTypes()[0] + " " + e.getLoginInfo().getId());
        }

        public void servicesUnavailable(ServiceAvailableEvent e) {
        }
    }

    @Test(timeout = 20000)
    public void eventsOfEveryServerReachTheListeners() throws Exception {
        InProcessCommunity.reset();
        InProcessCommunity community = InProcessCommunity.get();
        community.addServer("a.example.com");
        community.addServer("b.example.com");
        community.addUser("alice", "Alice", "alice@example.com", (short) 32, "here", "a.example.com");
        community.addUser("bob", "Bob", "bob@example.com", (short) 32, "here", "b.example.com");
        // carol starts with status 0 and an empty description. Her online event is expected only
        // after the setStatus call further down.
        community.addUser("carol", "Carol", "carol@example.com", (short) 0, "", "a.example.com");
        STSession session = new STSession("CommunityEventsTest");
        STBase base = new STBase(session);
        CommunityEventsService events = new CommunityEventsComp(session);
        session.start();
        Recorder recorder = new Recorder("first");
        events.addCommunityEventsServiceListener(recorder);
        base.loginAsServerApp("a.example.com", (short) 8192, "events test", null);
        assertNotNull(poll("available", 5000));

        events.addServiceAvailableListener(recorder);
        // The status and online listeners are added only after b's service is reported, so the
        // later checks on bob run once that service is up.
        assertNotNull(poll("service 1 b.example.com", 5000));
        events.addUserStatusListener(recorder);
        events.addUserOnlineListener(recorder);
        community.setStatus("alice", (short) 96, "away");
        assertNotNull(poll("status alice 96", 5000));
        // bob's events come from the other server, through the channel opened when its service came up
        String bob = null;
        // Up to 25 rounds of 200 ms each, which fits inside the 5 s used elsewhere. Each round
        // alternates bob's status, 96 when i is even and 32 when odd, so every call is a real
        // change. Each round waits for the status just set, so a change that doesn't come through
        // is retried with a fresh value.
        for (int i = 0; i < 25 && bob == null; i++) {
            short type = (short) (i % 2 == 0 ? 96 : 32);
            community.setStatus("bob", type, "");
            bob = poll("status bob " + type, 200);
        }
        assertNotNull(bob);

        community.setStatus("carol", (short) 32, "here");
        assertNotNull(poll("first online carol", 5000));
        // A listener added after carol is already online still expects "late online carol". The
        // test thus requires userOnline to be sent for users already online when a listener is
        // added.
        events.addUserOnlineListener(new Recorder("late"));
        assertNotNull(poll("late online carol", 5000));
        session.unloadSession();
    }
}
