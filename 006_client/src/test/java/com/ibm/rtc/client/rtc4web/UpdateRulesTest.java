/*
 * Tests how a RealTimeSession turns update JSON into typed events, and how failures surface to
 * callers. Updates are fed straight to handleUpdate, so most checks make no network call. A shared
 * Collector gathers every dispatched batch. Separate tests cover reading participants while joins
 * arrive, routing access statuses to handler callbacks, and the exception a failed poll raises.
 */
package com.ibm.rtc.client.rtc4web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.json.java.JSONObject;
import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.meeting.participants.Participants;
import com.ibm.rtc.client.utils.JsonUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import meetingserver.MeetingServer;

import org.junit.Test;

/** How updates are parsed and handed on, and how a failed poll is reported. */
public class UpdateRulesTest {

    /**
     * Three entries: a numeric value sent as the string "5", an object value, and a
     * removeContainer whose type is the empty string; the test expects them read as long 5, a
     * JSONObject and ContainerType.UNKNOWN.
     */
    static final String UPDATE = "{\"update\":["
            + "{\"sid\":\"s1\",\"op\":\"change\",\"cn\":\"m\",\"type\":\"map\",\"key\":\"n\",\"value\":\"5\",\"time\":7},"
            + "{\"sid\":\"s1\",\"op\":\"change\",\"cn\":\"m\",\"type\":\"map\",\"key\":\"j\",\"value\":{\"x\":1,\"on\":true},\"time\":8},"
            + "{\"sid\":\"s1\",\"op\":\"removeContainer\",\"cn\":\"m\",\"type\":\"\",\"key\":\"\",\"value\":\"\",\"time\":9}]}";

    /**
     * Keeps every event from every batch, so counts add up across several handleUpdate calls.
     */
    static class Collector extends AbstractRealTimeSessionAdapter {
        final List<RealTimeSessionEvent> events = new ArrayList<>();

        @Override
        public void handleEvents(ArrayList<RealTimeSessionEvent> batch) {
            events.addAll(batch);
        }
    }

    @Test
    public void updatesAreParsedTypedAndDispatchedOnce() throws Exception {
        // The URL points at port 1, but this test never polls it; updates go to handleUpdate
        // directly.
        RealTimeSession rs = new RealTimeSession("http://127.0.0.1:1", "s1", "alice");
        Collector listener = new Collector();
        AtomicInteger inits = new AtomicInteger();
        rs.addListener(listener);
        // Counts init callbacks; after two updates for the same sid the count is expected to be 1.
        rs.addInitListener(sid -> inits.incrementAndGet());
        rs.handleUpdate(JsonUtils.parseJson(UPDATE));
        rs.handleUpdate(JsonUtils.parseJson(UPDATE));
        // Two updates of three entries each give 3 + 3 = 6 events.
        assertEquals(6, listener.events.size());
        RealTimeSessionEvent number = listener.events.get(0);
        assertEquals(Operation.ITEM_CHANGED, number.getOp());
        assertEquals(5L, number.getLongValue());
        assertEquals(7L, number.getTime());
        JSONObject json = listener.events.get(1).getJsonValue();
        assertEquals(1L, json.get("x"));
        assertEquals(Boolean.TRUE, json.get("on"));
        assertEquals(ContainerType.UNKNOWN, listener.events.get(2).getType());
        assertEquals(1, inits.get());

        List<JSONObject> adapted = new ArrayList<>();
        // With an adapter set, the third update's three entries go to the adapter as raw
        // JSONObjects, and the listener stays at 6 events.
        rs.setDispatchAdapter(adapted::addAll);
        rs.handleUpdate(JsonUtils.parseJson(UPDATE));
        assertEquals(3, adapted.size());
        assertEquals(6, listener.events.size());
        try {
            JsonUtils.parseJson("{\"update\":[");
            fail("bad JSON parsed");
        } catch (IOException expected) {
            // After the failed parse, deletes files in the working directory whose names start
            // with "badJson-".
            new java.io.File(".").listFiles((d, n) -> n.startsWith("badJson-") && new java.io.File(d, n).delete());
        }
    }

    /**
     * Builds an "add" to UserMap under the key "<user>.userInfo", with the user as loginId and
     * display name.
     */
    static String join(String user) {
        return "{\"update\":[{\"sid\":\"s1\",\"op\":\"add\",\"cn\":\"UserMap\",\"type\":\"map\",\"key\":\"" + user
                + ".userInfo\",\"value\":{\"loginId\":\"" + user + "\",\"clientType\":\"web\",\"isAnon\":false,"
                + "\"displayName\":\"" + user + "\"},\"time\":1}]}";
    }

    /** The participants handed out stay readable while joins come in. */
    @Test
    public void participantsAreReadWhileJoinsComeIn() throws Exception {
        RealTimeSession rs = new RealTimeSession("http://127.0.0.1:1", "s1", "alice");
        Participants participants = new Participants(rs);
        rs.handleUpdate(JsonUtils.parseJson(join("alice")));
        rs.handleUpdate(JsonUtils.parseJson(join("carol")));
        // Joins arrive while the key set is being iterated, so a ConcurrentModificationException
        // would fail the test; bob joins once per key (alice, then carol) but appears once, after
        // them in insertion order.
        for (String user : participants.getParticipantMap().keySet()) {
            rs.handleUpdate(JsonUtils.parseJson(join("bob")));
        }
        assertEquals("[alice, carol, bob]", participants.getParticipantMap().keySet().toString());
    }

    @Test
    public void accessStatusesReachTheirOwnCallbacks() {
        final List<String> called = new ArrayList<>();
        AbstractAccessResponseHandler handler = new AbstractAccessResponseHandler() {
            @Override
            public boolean onActionForbidden() {
                // List.add returns true, so each callback reports that it handled the status.
                return called.add("forbidden");
            }

            @Override
            public boolean onRoutingRejoinRequest() {
                return called.add("rejoin");
            }

            @Override
            public boolean onMaximumRoomCapacity() {
                return called.add("room full");
            }
        };
        // Walks every status code from NOT_ALLOWED to MAXIMUM_ROOM_CAPACITY; the final assertion
        // expects each one to reach a different callback, in the order forbidden, rejoin, room
        // full.
        for (int status = AbstractAccessResponseHandler.NOT_ALLOWED; status <= AbstractAccessResponseHandler.MAXIMUM_ROOM_CAPACITY; status++) {
            HttpResponseWrapper response = new HttpResponseWrapper(null);
            response.setBody("{\"status\":" + status + "}");
            assertTrue(response.dispatchToHandler(handler));
        }
        assertEquals(java.util.Arrays.asList("forbidden", "rejoin", "room full"), called);
    }

    @Test(timeout = 20000)
    public void aFailedPollIsAnExceptionWithTheResponseOrTheCause() throws Exception {
        int closed;
        // Binding port 0 and closing the socket right away leaves a free port with nothing
        // listening, so the poll is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            new RealTimeSession("http://127.0.0.1:" + closed, "s1", "alice").getUpdate(1000);
            fail("polled a closed port");
        } catch (RealTimeSessionException e) {
            // A connection failure carries its IOException as the cause.
            assertTrue(e.getException() instanceof IOException);
        }
        // A meeting server on an ephemeral port answers the poll with 404; it is stopped in
        // finally even when an assertion fails.
        MeetingServer ms = new MeetingServer();
        int port = ms.start(0);
        try {
            new RealTimeSession("http://127.0.0.1:" + port, "s1", "alice").getUpdate(1000);
            fail("polled a server without rtc4web");
        } catch (RealTimeSessionException e) {
            HttpResponseWrapper resp = e.getHttpResponse();
            assertEquals(404, resp.getStatus());
        } finally {
            ms.stop();
        }
    }
}
