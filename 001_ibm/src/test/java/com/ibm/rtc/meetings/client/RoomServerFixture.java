package com.ibm.rtc.meetings.client;

import com.ibm.rtc.client.meeting.policy.Policy;
import com.ibm.rtc.client.meeting.room.RoomServices;

import meetingserver.MeetingServer;

/**
 * Test helper: rtc4web with the meeting server stand-in on a free loopback port, users alice and
 * bob (password pw); room windows opened as the start opens them.
 */
public class RoomServerFixture {

	public final MeetingServer server = new MeetingServer();
	public final String url;

	public RoomServerFixture() throws Exception {
		server.addUser("alice", "pw", "alice", "alice@example.com");
		server.addUser("bob", "pw", "bob", "bob@example.com");
		// Port 0 lets the server take any free port, and start returns the port it bound, which
		// the URL is built from. The webapp path is relative, so the tests must run from the
		// directory that holds 030_servlet.
		url = "http://127.0.0.1:" + server.start(0, server.rtc4web("030_servlet/src/main/webapp"));
	}

	/** The user's room window for the room of that id (or a new room of that name). */
	public RoomWindow open(String user, String room) throws Exception {
		// Every user gets the password pw from the constructor, so no caller passes one.
		return MeetingRoomClient.open(url, user, "pw", room);
	}

	/** The user signed in through the client library. */
	public RoomServices signIn(String user) throws Exception {
		RoomServices rooms = new RoomServices(url);
		rooms.login(user, "pw");
		return rooms;
	}

	/** Lets the user record on the server (policy recording.version). */
	public void allowServerRecording(String user) throws Exception {
		RoomServices rooms = signIn(user);
		// The policy is set under the user's own id, so only that user may record.
		Policy.getPolicyService(rooms, user, Policy.Type.USER_ID).setPolicy(user, "recording.version", "1");
		rooms.shutdown();
	}

	public void stop() throws Exception {
		server.stop();
	}
}
