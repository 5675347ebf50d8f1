/*
 * Checks the client's asynchronous HTTP path end to end against an in-process meeting server with
 * one user. After signing in, the test cuts the client's cookies down to the sign-in token. The
 * reply to a GET sent through the service's execute method therefore has to bring the session
 * cookie back into that same service. A Recorder catches each reply in a queue that the test
 * drains with a timeout. A second service then calls a port with no listener, and the failure has
 * to come back through the same callback as status 503.
 */
package com.ibm.rtc.client.rtc4web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.HttpServiceWrapper;
import com.ibm.rtc.client.meeting.room.RoomServices;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import meetingserver.MeetingServer;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.junit.Test;

/** The asynchronous engine: replies reach the updater with their cookies stored, failures as non-200. */
public class AsyncEngineTest {

    /** An updater that only records what reaches it. */
    static class Recorder extends ThreadPoolUpdater {
        /**
         * Holds four replies and the test produces two, so add never hits the full-queue
         * exception.
         */
        final BlockingQueue<HttpResponseWrapper> replies = new ArrayBlockingQueue<>(4);

        Recorder() {
            super(null, null);
        }

        @Override
        public void responseReceived(HttpResponseWrapper wrapper) {
            // Runs on whatever thread delivers the reply; the test thread picks it up with a timed
            // poll.
            replies.add(wrapper);
        }
    }

    @Test(timeout = 20000)
    public void repliesCarryCookiesBothWaysAndFailuresComeAsNon200() throws Exception {
        MeetingServer ms = new MeetingServer();
        ms.addUser("alice", "pw", "Alice", "alice@example.com");
        // Port 0 lets the server pick a free port, which start returns.
        int port = ms.start(0);
        String server = "http://127.0.0.1:" + port;
        RoomServices rs = new RoomServices(server);
        try {
            rs.login("alice", "pw");
            // keep only the sign-in token, so that the session cookie can come only from the asynchronous reply
            BasicClientCookie2 token = new BasicClientCookie2("LtpaToken2", rs.getCookie("LtpaToken2").getValue());
            token.setDomain("127.0.0.1");
            token.setPath("/");
            rs.clearState();
            rs.getHttpService().setCookies(Collections.<Cookie>singletonList(token));
            Recorder r = new Recorder();
            rs.getHttpService().execute(HttpServiceWrapper.Method.GET, server + "/rtcauth/token_check.jsp?format=json",
                    null, null, null, r, null);
            // poll returns null after ten seconds, so a missing reply fails on the next line
            // instead of hanging until the test timeout.
            HttpResponseWrapper reply = r.replies.poll(10, TimeUnit.SECONDS);
            assertEquals(200, reply.getStatus());
            assertEquals("alice", reply.getBodyAsJson().get("loginId"));
            // The cookie was cleared before the call, so it can only have been stored from the
            // asynchronous reply.
            assertNotNull(rs.getCookie("JSESSIONID"));

            int closed;
            // Binding port 0 and closing the socket right away gives a port with nothing
            // listening, so the connection is refused.
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            HttpServiceWrapper nowhere = new HttpServiceWrapper("http://127.0.0.1:" + closed, true);
            nowhere.execute(HttpServiceWrapper.Method.GET, "http://127.0.0.1:" + closed + "/rtc/RTCServlet", null, null, null, r, null);
            HttpResponseWrapper failed = r.replies.poll(10, TimeUnit.SECONDS);
            // The refused connection arrives as an ordinary reply with a status, not as an
            // exception.
            assertEquals(503, failed.getStatus());
            nowhere.shutdown();
        } finally {
            // Runs even when an assertion fails, so the port and the client threads are released.
            rs.shutdown();
            ms.stop();
        }
    }
}
