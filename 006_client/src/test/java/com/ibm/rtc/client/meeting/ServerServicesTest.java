/*
 * Exercises RoomServices and the other service classes of the client library against a
 * MeetingServer started per test. The server runs on a free port with two users sharing password
 * pw. start leaves a signed-out RoomServices, each test signs in itself, and stop closes the
 * client before the server. The tests cover failed sign-ins, token lifetime and relogin, and room
 * management including admin calls. They also cover user lookup, policies, server configuration,
 * and document upload, download and deletion with the room's event summary.
 */
package com.ibm.rtc.client.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.http.LoginException;
import com.ibm.rtc.client.meeting.configuration.Configuration;
import com.ibm.rtc.client.meeting.docshare.DocShare;
import com.ibm.rtc.client.meeting.docshare.UploadInfo;
import com.ibm.rtc.client.meeting.policy.Policy;
import com.ibm.rtc.client.meeting.policy.PolicyKeys;
import com.ibm.rtc.client.meeting.room.AdminRoomServices;
import com.ibm.rtc.client.meeting.room.MeetingRoom;
import com.ibm.rtc.client.meeting.room.RoomException;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.client.meeting.summary.EventInfo;
import com.ibm.rtc.client.meeting.summary.SummaryService;
import com.ibm.rtc.client.meeting.userinfo.UserInfoService;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The meeting server's services through the client library, against the stand-in services. */
public class ServerServicesTest {
    private MeetingServer ms;
    private String server;
    private RoomServices rs;

    @Before
    public void start() throws Exception {
        ms = new MeetingServer();
        ms.addUser("alice", "pw", "Alice", "alice@example.com");
        ms.addUser("bob", "pw", "Bob", "bob@example.com");
        // start(0) has the server choose a free port and returns it.
        server = "http://127.0.0.1:" + ms.start(0);
        rs = new RoomServices(server);
    }

    @After
    public void stop() throws Exception {
        // Client first, then server.
        rs.shutdown();
        ms.stop();
    }

    @Test(timeout = 20000)
    public void signInTokenReloginAndSignOut() throws Exception {
        try {
            // A wrong password throws LoginException carrying the HTTP status 401.
            rs.login("alice", "wrong");
            fail("signed in with a wrong password");
        } catch (LoginException expected) {
            assertEquals(401, expected.getStatusCode());
        }
        ms.setTokenLifetime(2 * 60 * 1000 + 300);
        CountDownLatch relogin = new CountDownLatch(1);
        // Token lifetime of 120300 ms; login returns the time left, which must be positive and no
        // more than that lifetime.
        long left = rs.login("alice", "pw", relogin::countDown);
        assertTrue(left > 0 && left <= 2 * 60 * 1000 + 300);
        assertEquals("alice", rs.getUserId());
        // The CSRF token is the JSESSIONID cookie's value.
        assertEquals(rs.getCookie("JSESSIONID").getValue(), rs.getCsrfToken());
        // The callback passed to login must run within 5 seconds, long before the token would
        // expire.
        assertTrue("relogin before the token expires", relogin.await(5, TimeUnit.SECONDS));
        RoomServices again = new RoomServices(server);
        // A fresh RoomServices signs in with only the LtpaToken2 cookie's value and gets the same
        // user.
        assertTrue(again.loginWithToken(rs.getCookie("LtpaToken2").getValue()) > 0);
        assertEquals("alice", again.getUserId());
        again.shutdown();
        rs.logout();
        // After logout the token timeout reads -1.
        assertEquals(-1, rs.getTokenTimeout());
    }

    @Test(timeout = 20000)
    public void aSecondSignInWithAWrongPasswordFails() throws Exception {
        rs.login("alice", "pw");
        try {
            rs.login("bob", "wrong");
            fail("signed in with a wrong password after an earlier sign-in");
        } catch (LoginException expected) {
            assertEquals(401, expected.getStatusCode());
        }
        // The failed second sign-in leaves the earlier user signed in.
        assertEquals("alice", rs.getUser());
    }

    @Test(timeout = 20000)
    public void formFieldsGoWithAnUploadedFile() throws Exception {
        rs.login("alice", "pw");
        String roomId = rs.createRoom("Upload").getId();
        File file = File.createTempFile("agenda", ".txt");
        Files.write(file.toPath(), "agenda".getBytes("UTF-8"));
        // The form field id=agenda1 travels with the file, and the reply's docId echoes it.
        HttpResponseWrapper reply = rs.httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.POST,
                server + "/DocumentShare/docshare/" + roomId, new String[] {"id"}, new String[] {"agenda1"}, new File[] {file}, true);
        file.delete();
        assertEquals("agenda1", reply.getBodyAsJson().get("docId"));
    }

    @Test(timeout = 20000)
    public void roomsAreCreatedFoundManagedAndDeleted() throws Exception {
        rs.login("alice", "pw");
        // The second argument is a room password, reported back by hasPassword.
        MeetingRoom room = rs.createRoom("Weekly review", "secret");
        assertEquals("alice", room.getOwner());
        assertTrue(room.hasPassword());
        rs.addManagers(room.getId(), "bob");
        room = rs.editRoom(room.getId(), "Weekly review 2");
        assertEquals("Weekly review 2", rs.get(room.getId()).getRoomName());
        assertEquals("bob", rs.get(room.getId()).getManagersList().get(0));
        // The renamed room is found by the substring "review" and is the caller's only room.
        assertEquals(1, rs.search("review").getResults().size());
        assertEquals(1, rs.getCallersRooms(null).getCount());
        rs.deleteRoom(room.getId());
        try {
            // Deleting the same room again throws RoomException with status 404.
            rs.deleteRoom(room.getId());
            fail("deleted a room twice");
        } catch (RoomException expected) {
            assertEquals(404, expected.getStatusCode());
        }

        AdminRoomServices admin = new AdminRoomServices(server);
        admin.login("alice", "pw");
        // The admin signs in as alice but creates a room owned by bob.
        assertEquals("bob", admin.createRoomOnBehalfOf("Bob's room", "bob").getOwner());
        assertEquals(1, admin.getRoomsByOwner("bob", null).getCount());
        // Removes every room of the owner id bob; none remain afterwards.
        admin.deleteAllRoomsForOwner("bob", "Bob");
        assertEquals(0, admin.getRoomsByOwner("bob", null).getCount());
        admin.shutdown();
    }

    @Test(timeout = 20000)
    public void userInfoPolicyAndConfiguration() throws Exception {
        rs.login("alice", "pw");
        UserInfoService users = new UserInfoService(rs);
        // Looks the user up by mail address and reads the "cn" field.
        assertEquals("Bob", users.getDataByMode(UserInfoService.Mode.mail, "bob@example.com").getValueForField("cn"));
        assertEquals(1, users.searchByString("ali").size());

        // With nothing set, the user policy allows group chat.
        assertTrue(Policy.getPolicyService(rs, "alice", Policy.Type.USER_ID).getBooleanValue(PolicyKeys.ALLOW_GROUP_CHAT));
        Policy policy = Policy.getPolicyService(rs, "acme", Policy.Type.COMPANY_ID);
        // Written through one Policy object and read back through a new one as Integer 7.
        policy.setPolicy("acme", PolicyKeys.MAX_ROOM_COUNT, "7");
        assertEquals(Integer.valueOf(7), Policy.getPolicyService(rs, "acme", Policy.Type.COMPANY_ID).getIntValue(PolicyKeys.MAX_ROOM_COUNT));

        Configuration config = Configuration.getServerConfig(rs);
        // The server configuration value is written as text "80" and read back as Integer 80.
        config.setServerConfig(Configuration.DS_JPEG_QUALITY, "80");
        assertEquals(Integer.valueOf(80), Configuration.getServerConfig(rs).getIntValue(Configuration.DS_JPEG_QUALITY));
    }

    @Test(timeout = 20000)
    public void documentsAreUploadedDownloadedAndSummarized() throws Exception {
        rs.login("alice", "pw");
        String roomId = rs.createRoom("Docs").getId();
        // DocShare works on a RealTimeSession for the room that was never joined.
        DocShare docs = new DocShare(new RealTimeSession(rs, roomId));
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "agenda".getBytes("UTF-8"));
        UploadInfo upload = docs.uploadFile(file);
        // getDocsInSession maps document id to file name.
        assertEquals(file.getName(), docs.getDocsInSession(roomId).get(upload.getId()));
        HttpResponseWrapper download = docs.dowloadFile(upload.getId());
        assertEquals(file.getName(), download.getDownloadFileName());
        assertEquals("agenda", new String(org.apache.commons.io.IOUtils.toByteArray(download.getInputStream()), "UTF-8"));
        UploadInfo blank = docs.createBlankDocument("Blank", 3);
        // Fetches a page image of the blank document by its jpeg path and checks its content type.
        HttpResponseWrapper page3 = rs.httpRequest(com.ibm.rtc.client.http.HttpServiceWrapper.Method.GET,
                server + "/DocumentShare/docshare/" + roomId + "/" + blank.getId() + "/jpeg/page0002.jpg");
        assertEquals("image/jpeg", page3.getHeaders("Content-Type")[0].getValue());
        docs.deleteFile(upload.getId());
        assertFalse(docs.getDocsInSession(roomId).containsKey(upload.getId()));
        file.delete();

        // Events from the epoch on, with no end date. Index 0 must be a document change and index
        // 2 a removal; index 1 is not checked.
        List<EventInfo> events = SummaryService.createSummaryService(rs).getRoomEvents(roomId, new Date(0), null);
        assertEquals(EventInfo.EventType.DOCUMENT_CHANGE, events.get(0).getEventType());
        assertEquals(EventInfo.EventType.DOCUMENT_REMOVE, events.get(2).getEventType());
    }
}
