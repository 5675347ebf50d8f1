/*
 * Runs two Sessions against an in-memory LoopbackRoom and checks that presenting follows the
 * room's projector map. One user activating a document makes the other user's copy active. A
 * Presenting notification hands presenting over, and removing the projector entry leaves nothing
 * presented. Each user holds a separate AbstractContent, and the shared id d1 is what links the
 * two copies. spin pumps the SWT display while the state arrives.
 */
package com.ibm.rtc.meetings.core.content;

import static com.ibm.rtc.meetings.client.RoomToolbarTest.spin;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.meetings.client.LoopbackRoom;
import com.ibm.rtc.meetings.client.PluginHost;
import com.ibm.rtc.meetings.client.RoomToolbarTest;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.connection.HttpClientManager;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

public class ContentControllerTest {

	@AfterClass
	public static void closeDisplay() {
		// Shares RoomToolbarTest's disposal of this thread's display.
		RoomToolbarTest.closeDisplay();
	}

	private static AbstractContent document() {
		// An empty anonymous subclass is enough here. init's id, name and type reappear in the
		// ContentActive data as "Slides[d1, Plan.odp]".
		AbstractContent doc = new AbstractContent() {
		};
		doc.init("d1", "Plan.odp", "Slides");
		return doc;
	}

	@Test
	public void presentedContentFollowsTheProjectorMap() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		Display display = Display.getDefault();
		PluginHost.start();
		LoopbackRoom room = new LoopbackRoom();
		Session alice = new Session("http://127.0.0.1:1", "room2", "alice", new HttpClientManager("http://127.0.0.1:1"));
		Session bob = new Session("http://127.0.0.1:1", "room2", "bob", new HttpClientManager("http://127.0.0.1:1"));
		// Room state reaches each session through the LoopbackRoom connection passed to start.
		alice.start(room.connect("alice"));
		bob.start(room.connect("bob"));
		final List<String> seen = new CopyOnWriteArrayList<String>();
		NotificationListener listener = new NotificationListener() {
			public void notification(Notification n) {
				seen.add(n.getType() + " " + n.getData());
			}
		};
		// Both notification types go into one list as "type data", which the waits below search.
		bob.getNotificationCenter().addNotificationListener("ContentActive", listener);
		bob.getNotificationCenter().addNotificationListener("NoContentPresented", listener);
		AbstractContent alicesCopy = document();
		final AbstractContent bobsCopy = document();
		alice.getContentController().addContent(alicesCopy);
		bob.getContentController().addContent(bobsCopy);
		alicesCopy.activateRequest();
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return seen.contains("ContentActive Slides[d1, Plan.odp]");
			}
		}));
		assertTrue(bobsCopy.isActive());
		// The presenting user's copy reports itself as presenter, while the other copy names alice
		// and is not presenter itself.
		assertTrue(alicesCopy.isPresenter() && "alice".equals(bobsCopy.getPresenter()) && !bobsCopy.isPresenter());
		// bob takes over: he presents what is presented
		bob.getNotificationCenter().notify(this, "Presenting", Boolean.TRUE);
		assertTrue(spin(display, 5000, new Callable<Boolean>() {
			public Boolean call() {
				return bobsCopy.isPresenter();
			}
		}));
		alice.getContentController().removeContent("d1");
		// The projector entry is removed directly in the room. The two checks that follow use no
		// spin, so inactivity and NoContentPresented with null data must already have happened
		// within remove.
		room.remove(ContentController.PROJECTOR_MAP, ContentController.PROJECTOR_KEY);
		assertFalse(bobsCopy.isActive());
		assertTrue(seen.contains("NoContentPresented null"));
		alice.stop();
		bob.stop();
		// Drains the display events still queued after both sessions stop.
		while (display.readAndDispatch()) {
		}
	}
}
