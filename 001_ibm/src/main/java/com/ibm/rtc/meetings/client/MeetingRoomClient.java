package com.ibm.rtc.meetings.client;

import com.ibm.rtc.client.meeting.room.MeetingRoom;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.connection.Rtc4webConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The meeting room client's start: signs in to the server, joins the room's real-time session
 * and opens the room window with the plug-ins. Arguments: server URL, user, password, and the room's
 * id, or the name of a room to create. It prints the room's id.
 */
public class MeetingRoomClient {

	private static final Logger logger = Logger.getLogger(MeetingRoomClient.class.getName());

	public static void main(String[] args) throws Exception {
		// With fewer than four arguments, the usage goes to standard error and the process exits
		// with status 2 before anything connects.
		if (args.length < 4) {
			System.err.println("usage: MeetingRoomClient <server URL> <user> <password> <room id or new room name>");
			System.exit(2);
		}
		Shell shell = open(args[0], args[1], args[2], args[3]).getShell();
		Display display = shell.getDisplay();
		// The SWT event loop runs until the room window is disposed. Disposing it stops the
		// session through the window's dispose listener.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		try {
			display.dispose();
		} finally {
			// Exiting in finally ends the process even if disposing the display throws.
			System.exit(0);
		}
	}

	/**
	 * Signs in, joins the room and opens its window. The window's session uses the sign-in's
	 * cookies for the server's REST services too.
	 */
	public static RoomWindow open(String server, String user, String password, String roomId) throws Exception {
		// The plug-ins and the extension registry must be in place before the session looks up its
		// controllers and the window its viewers. Later calls return the same registry.
		PluginHost.start();
		RoomServices rooms = new RoomServices(server);
		rooms.login(user, password);
		MeetingRoom room = null;
		try {
			room = rooms.get(roomId);
		} catch (Exception e) {
			// no such room: the user makes one of that name
			room = rooms.createRoom(roomId);
			// The printed id and the real-time session use the new room's id, not the name given.
			roomId = room.getId();
		}
		System.out.println("room " + roomId);
		RealTimeSession rts = rooms.createRealTimeSession(roomId);
		Rtc4webConnection connection = new Rtc4webConnection(rts);
		int status = connection.join();
		// Only status 200 counts as joined.
		if (status != 200) {
			throw new IllegalStateException("Room " + roomId + " not joined: status " + status);
		}
		HttpClientManager http = new HttpClientManager(server);
		// Sign-in cookies are copied into the older HttpClient cookie type. A cookie without a
		// path gets "/", so it is sent for every path on the server.
		for (org.apache.http.cookie.Cookie c : rooms.getCookies()) {
			http.addCookie(new org.apache.commons.httpclient.Cookie(c.getDomain(), c.getName(), c.getValue(),
					c.getPath() == null ? "/" : c.getPath(), c.getExpiryDate(), c.isSecure()));
		}
		Session session = new Session(server, roomId, rooms.getUserId(), http);
		session.setUserDisplayName(rts.getUser());
		if (room != null) {
			session.setSpaceDisplayName(room.getRoomName());
			session.setSpaceCreator(room.getCreator());
			session.setSpaceOwnerId(room.getCreator());
			// the room's owner manages it beside those named as managers
			List<String> managers = new ArrayList<String>();
			if (room.get("owner") != null) {
				managers.add(String.valueOf(room.get("owner")));
			}
			if (room.getManagersList() != null) {
				managers.addAll(room.getManagersList());
			}
			session.setManagers(managers);
		}
		// The window is created only after the session is filled in, because its constructor takes
		// the title from the room's display name.
		RoomWindow window = new RoomWindow(Display.getDefault(), session);
		// The session is joined before the window is shown.
		window.join(connection);
		window.getShell().open();
		return window;
	}
}
