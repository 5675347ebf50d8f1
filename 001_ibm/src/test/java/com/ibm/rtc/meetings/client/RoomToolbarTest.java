package com.ibm.rtc.meetings.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.participants.ParticipantListController;
import com.ibm.rtccore.connection.HttpClientManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Assume;
import org.junit.Test;

public class RoomToolbarTest {

	static boolean spin(Display display, long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (done.call()) {
				return true;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		return done.call();
	}

	@Test(timeout = 30000)
	public void roomWindowShowsToolbarAndAnotherParticipantsHand() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		PluginHost.start();
		final Display display = Display.getDefault();
		LoopbackRoom room = new LoopbackRoom();
		Session alice = new Session("http://127.0.0.1:1", "room1", "alice", new HttpClientManager("http://127.0.0.1:1"));
		final RoomWindow window = new RoomWindow(display, alice);
		window.join(room.connect("alice"));
		window.getShell().open();
		final ToolBar bar = findToolBar(window.getShell());
		assertTrue(spin(display, 5000, () -> bar.getItemCount() >= 2));
		List<String> ids = new ArrayList<String>();
		for (ToolItem item : bar.getItems()) {
			IContributionItem ci = (IContributionItem) item.getData();
			ids.add(((ActionContributionItem) ci).getAction().getId());
		}
		assertEquals("com.ibm.rtc.meetings.next.toolbars.roomTools", ids.get(0));
		assertEquals("com.ibm.rtc.meetings.next.toolbars.handRaise", ids.get(1));

		Session bob = new Session("http://127.0.0.1:1", "room1", "bob", new HttpClientManager("http://127.0.0.1:1"));
		bob.start(room.connect("bob"));
		// bob raises his hand through his own toolbar action
		((ActionContributionItem) bar.getItem(1).getData()).getAction();
		bob.getNotificationCenter().notify(this, "Raise Hand", Boolean.TRUE);
		assertTrue(spin(display, 5000, () -> java.util.Arrays.asList(window.getParticipantLines()).contains("bob (hand raised)")));
		assertEquals("true", ParticipantListController.getController(alice).getParticipantByName("bob").getAttributeValue("handRaise"));
		bob.stop();
		window.getShell().dispose();
	}

	static ToolBar findToolBar(org.eclipse.swt.widgets.Composite c) {
		for (org.eclipse.swt.widgets.Control child : c.getChildren()) {
			if (child instanceof ToolBar) {
				return (ToolBar) child;
			}
			if (child instanceof org.eclipse.swt.widgets.Composite) {
				ToolBar t = findToolBar((org.eclipse.swt.widgets.Composite) child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
