/*
 * Starts one meeting server with the rtc4web web application for the whole class, then opens
 * RealTimeSession objects on named rooms and checks what the other participants see. Updates are
 * read in one of two ways. poll turns each getUpdate batch into "cn op key=value" strings, and
 * after startUpdates the Events listener builds the same strings. The two paths name operations
 * differently, for example "change" and "add" on the polled path and "ITEM_CHANGED" or
 * "ITEM_REMOVED" on the listener. Loops that wait for polled events stop only on success or at the
 * JUnit timeout.
 */
package com.ibm.rtc.client.rtc4web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.meeting.room.RoomServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import meetingserver.MeetingServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Real-time sessions of the client against rtc4web running in Jetty. */
public class RealTimeSessionTest {
    static MeetingServer ms;
    static String server;

    @BeforeClass
    public static void start() throws Exception {
        ms = new MeetingServer();
        ms.addUser("alice", "pw", "Alice", "alice@example.com");
        // The web application path is relative to the working directory; start returns the chosen
        // port.
        server = "http://127.0.0.1:" + ms.start(0, ms.rtc4web("030_servlet/src/main/webapp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        ms.stop();
    }

    /** Events of a session as "cn op key=value", gathered by a listener. */
    static class Events extends AbstractRealTimeSessionAdapter {
        /**
         * Unbounded, because one callback can deliver any number of events.
         */
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

        @Override
        public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
            for (RealTimeSessionEvent e : events) {
                seen.add(e.getCn() + " " + e.getOp() + " " + e.getKey() + "=" + e.getValue());
            }
        }

        @Override
        public void handleError(RealTimeSession s, com.ibm.rtc.client.http.HttpResponseWrapper response, Exception e) {
            // Records the HTTP status when there is a response, and otherwise the exception's
            // text.
            seen.add("error " + (response != null ? response.getStatus() : String.valueOf(e)));
        }

        /** Waits for an event that starts with the given text. */
        String await(String start) throws InterruptedException {
            // Events that do not match are taken off the queue and lost. The wait ends only when
            // ten seconds pass with no event at all.
            for (String e; (e = seen.poll(10, TimeUnit.SECONDS)) != null;) {
                if (e.startsWith(start)) {
                    return e;
                }
            }
            throw new AssertionError("no event " + start);
        }
    }

    /**
     * String concatenation turns an absent field into the text "null".
     */
    static List<String> poll(RealTimeSession rs) throws RealTimeSessionException {
        List<String> out = new ArrayList<>();
        for (JSONObject e : rs.getUpdate(1000)) {
            out.add(e.get("cn") + " " + e.get("op") + " " + e.get("key") + "=" + e.get("value"));
        }
        return out;
    }

    @Test(timeout = 60000)
    public void syncSessionSharesMapsListsAndChannels() throws Exception {
        RealTimeSession a = new RealTimeSession(server, "sync-room", "Alice");
        RealTimeSession b = new RealTimeSession(server, "sync-room", "Bob");
        assertEquals(200, a.join().getStatus());
        assertEquals(200, b.join().getStatus());
        // Discards what is already queued for b, so its later polls start after both joins.
        b.flushUpdates();
        assertEquals(200, a.putInMap("m", "k", "v").getStatus());
        // The space and the ampersand check that the value comes back exactly as it was sent.
        assertEquals(200, a.putInList("l", "a b&c").getStatus());
        assertEquals(200, a.sendMessage("ch", "hi").getStatus());
        List<String> got = new ArrayList<>();
        // Order and extra events do not matter; the loop only needs all three strings to have
        // appeared.
        while (!got.containsAll(Arrays.asList("m change k=v", "l add =a b&c", "ch add =hi"))) {
            got.addAll(poll(b));
        }
        Events events = new Events();
        b.addListener(events);
        // From here on b's events go to the listener.
        b.startUpdates();
        a.removeFromMap("m", "k");
        events.await("m ITEM_REMOVED k=k");
        a.leave();
        // Leaving the room shows up as a removal from the UserMap.
        events.await("UserMap ITEM_REMOVED");
        b.shutdown();
        a.shutdown();
    }

    @Test(timeout = 60000)
    public void batchesPutOnlyTheCallersEntries() throws Exception {
        RealTimeSession a = new RealTimeSession(server, "batch-room", "Alice");
        a.join();
        a.flushUpdates();
        Map<String, String> entries = new HashMap<>();
        entries.put("x", "one");
        // This call uses the default batch mode; the second call uses PSEUDO_BATCH.
        a.putInMapAsBatch("real", entries);
        a.setBatchMode(RealTimeSession.BatchMode.PSEUDO_BATCH);
        entries = new HashMap<>();
        entries.put("y", "two");
        a.putInMapAsBatch("pseudo", entries);
        List<String> got = new ArrayList<>();
        while (got.size() < 2) {
            got.addAll(poll(a));
        }
        // One more poll after the two entries, so any surplus entry would break the set comparison
        // below.
        got.addAll(poll(a));
        // Comparing sets ignores order and duplicates.
        assertEquals(new HashSet<>(Arrays.asList("real change x=one", "pseudo change y=two")), new HashSet<>(got));
        a.shutdown();
    }

    @Test(timeout = 60000)
    public void asyncSessionOnASignedInService() throws Exception {
        RoomServices rooms = new RoomServices(server);
        rooms.login("alice", "pw");
        String roomId = rooms.createRoom("Async").getId();
        // Built on the signed-in RoomServices rather than a server address and display name.
        RealTimeSession a = new RealTimeSession(rooms, roomId, true);
        Events events = new Events();
        a.addListener(events);
        assertEquals(200, a.join().getStatus());
        a.startUpdates();
        RealTimeSession b = new RealTimeSession(server, roomId, "Bob");
        b.join();
        b.putInMap("m", "k", "v");
        events.await("m ITEM_CHANGED k=v");
        // Bob is refused with 403, while Alice, who created the room, gets 200.
        assertEquals(403, b.endSessionForOthers().getStatus());
        assertEquals(200, a.endSessionForOthers().getStatus());
        try {
            b.getUpdate(1000);
            fail("polled after being ejected");
        } catch (RealTimeSessionException ejected) {
            // JSON numbers parse to Long, hence 70L.
            assertEquals(70L, ejected.getHttpResponse().getBodyAsJson().get("status"));
        }
        a.stopUpdates();
        a.shutdown();
        rooms.shutdown();
    }
}
