/*
 * Exercises the slides feature under a real display. One test drives a ThumbnailView directly with
 * a proxy image that counts clearThumbnailImage calls. The other starts a meeting server, opens a
 * room window and adds a generated two-page deck, then checks conversion, drawing, thumbnails,
 * export, page changes seen by a realtime-session participant, and a highlighter stroke reaching a
 * second window. Helpers pump the SWT event loop until a condition holds, build the deck, start or
 * reuse the office process, and search widget trees. Both tests are skipped through Assume when no
 * DISPLAY is set.
 */
package com.ibm.rtc.meetings.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.client.rtc4web.AbstractRealTimeSessionAdapter;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.meetings.client.MeetingRoomClient;
import com.ibm.rtc.meetings.client.RoomWindow;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.SessionAdapter;
import com.ibm.rtc.meetings.core.actions.ActionController;
import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.core.appkit.image.ImageCanvas;
import com.ibm.rtc.meetings.core.content.Content;
import com.ibm.rtc.meetings.documents.slides.Page;
import com.ibm.rtc.meetings.documents.slides.SlidesContent;
import com.ibm.rtc.meetings.documents.slides.ui.ExportContentJob;
import com.ibm.rtc.meetings.documents.slides.ui.ThumbnailView;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import meetingserver.MeetingServer;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

/**
 * A presenter adds an ODP file in the room client; it is converted to page images by the office
 * process (UNO on 127.0.0.1:8101) and drawn; another participant (006 client) follows the page
 * changes, and a highlighter stroke reaches the map and a second room window.
 */
public class SharedSlidesTest {

	/**
	 * Disposes the display left current on the test thread so later test classes start with a
	 * fresh one; if this thread never made one, getCurrent is null and nothing happens.
	 */
	@AfterClass
	public static void closeDisplay() {
		if (Display.getCurrent() != null) {
			Display.getCurrent().dispose();
		}
	}

	/**
	 * Runs the SWT event loop until done returns true or millis have passed, and returns the last
	 * answer; waiting this way instead of sleeping lets async updates, paints and listeners queued
	 * for this thread run.
	 */
	static boolean spin(Display display, long millis, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (done.call()) {
				return true;
			}
			// readAndDispatch returns false when the queue is empty; the short sleep then avoids a
			// busy loop, while queued events are handled back to back.
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// One more check after the deadline, so a result reached during the last dispatch still
		// counts.
		return done.call();
	}

	/** A presentation of the given page texts, as an ODP package. */
	static File odp(File dir, String... pages) throws Exception {
		// Each text becomes one draw:page holding a single text frame, so the deck has exactly as
		// many pages as arguments; the text is appended as is, so callers pass plain words.
		StringBuilder body = new StringBuilder();
		for (String p : pages) {
			body.append("<draw:page><draw:frame svg:x=\"2cm\" svg:y=\"2cm\" svg:width=\"10cm\" svg:height=\"3cm\">"
					+ "<draw:text-box><text:p>").append(p).append("</text:p></draw:text-box></draw:frame></draw:page>");
		}
		String ns = "urn:oasis:names:tc:opendocument:xmlns:";
		String content = "<office:document-content xmlns:office=\"" + ns + "office:1.0\" xmlns:draw=\"" + ns
				+ "drawing:1.0\" xmlns:text=\"" + ns + "text:1.0\" xmlns:svg=\"" + ns + "svg-compatible:1.0\">"
				+ "<office:body><office:presentation>" + body + "</office:presentation></office:body></office:document-content>";
		String manifest = "<manifest:manifest xmlns:manifest=\"" + ns + "manifest:1.0\"><manifest:file-entry manifest:full-path=\"/\""
				+ " manifest:media-type=\"application/vnd.oasis.opendocument.presentation\"/><manifest:file-entry"
				+ " manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/></manifest:manifest>";
		// The name is fixed, so a second call in the same directory overwrites the deck; the
		// export check later compares lengths against this file.
		File f = new File(dir, "deck.odp");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// The mimetype entry is written first, the position the OpenDocument package layout gives
		// it.
		String[][] entries = { { "mimetype", "application/vnd.oasis.opendocument.presentation" }, { "content.xml", content },
				{ "META-INF/manifest.xml", manifest } };
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes("UTF-8"));
			zip.closeEntry();
		}
		// Closing writes the zip's central directory; without it the package cannot be read.
		zip.close();
		return f;
	}

	/** The office process listening on 127.0.0.1:8101, started here unless one runs already. */
	static Process startOffice(File dir) throws Exception {
		// If something already accepts connections on the port, it is reused and null is returned,
		// so the caller's finally destroys only a process started here.
		if (listening()) {
			return null;
		}
		// A profile directory inside the temporary dir keeps the headless instance apart from any
		// user profile, and its output goes to office.log there; the accept string opens the UNO
		// remote bridge on the port that listening() probes.
		Process p = new ProcessBuilder("soffice", "-env:UserInstallation=" + new File(dir, "office").toURI(), "--headless",
				"--norestore", "--accept=socket,host=127.0.0.1,port=8101;urp;StarOffice.ServiceManager")
				.redirectErrorStream(true).redirectOutput(new File(dir, "office.log")).start();
		// Polls up to 300 times at 100 ms, about 30 s; if the port never opens the process is
		// still returned, and the test then fails when conversion does not finish.
		for (int i = 0; i < 300 && !listening(); i++) {
			Thread.sleep(100);
		}
		return p;
	}

	/**
	 * True when a TCP connection to the port succeeds; any exception, refused or otherwise, counts
	 * as not listening. The probe socket is closed at once.
	 */
	static boolean listening() {
		try {
			new Socket("127.0.0.1", 8101).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Depth-first collection of every descendant of c that is an instance of type, in child order;
	 * a matching Composite is both added and searched further.
	 */
	public static <T> List<T> findAll(Composite c, Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				all.add(type.cast(child));
			}
			if (child instanceof Composite) {
				all.addAll(findAll((Composite) child, type));
			}
		}
		return all;
	}

	/**
	 * First match in the same depth-first order as findAll, or null when there is none; a match is
	 * returned without searching its own children.
	 */
	static <T> T find(Composite c, Class<T> type) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite) {
				T t = find((Composite) child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** A page clicked again after another was selected is selected again; the strip frees its images when disposed. */
	@Test
	public void thumbnailStripReselectsAPageAndFreesItsImages() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null);
		final List<String> cleared = new ArrayList<String>();
		// A dynamic proxy implements CacheImage: every call returns null and only
		// clearThumbnailImage is recorded, so the list size counts how often a view released a
		// page image.
		CacheImage image = (CacheImage) Proxy.newProxyInstance(CacheImage.class.getClassLoader(), new Class[] { CacheImage.class },
				(proxy, method, args) -> {
					if (method.getName().equals("clearThumbnailImage")) {
						cleared.add("image");
					}
					return null;
				});
		final List<Integer> selected = new ArrayList<Integer>();
		Shell shell = new Shell(Display.getDefault());
		// Both views report a selection by recording the page number; the second view makes each
		// page belong to two views.
		ThumbnailView strip = new ThumbnailView(page -> selected.add(page.getPageNumber()), shell, SWT.H_SCROLL);
		ThumbnailView other = new ThumbnailView(page -> selected.add(page.getPageNumber()), shell, SWT.H_SCROLL);
		// Pages 1 and 2 share the one proxy image and are added to both views, so each view holds
		// two thumbnails.
		for (int n = 1; n <= 2; n++) {
			Page page = new Page(null, "p" + n, null, n);
			page.setPageImage(image);
			strip.addPage(page);
			other.addPage(page);
		}
		// A click at the top-left reports page 1; the two setSelectedThumbnail calls add nothing
		// to the list, and the second click at the same point reports page 1 again, giving [1, 1].
		strip.selectThumbnailAtPoint(10, 10, false);
		strip.setSelectedThumbnail(0);
		strip.setSelectedThumbnail(1);
		strip.selectThumbnailAtPoint(10, 10, false);
		assertEquals(Arrays.asList(1, 1), selected);
		// Disposing the strip itself clears the images of its two pages, one call each, giving 2.
		strip.dispose();
		assertTrue(strip.isDisposed());
		assertEquals(2, cleared.size());
		// the shell's dispose does not call the view's dispose()
		shell.dispose();
		// Disposing the shell disposes the second view as well; its two pages add two more clears,
		// 4 in all, and the strip, already disposed, adds none.
		assertEquals(4, cleared.size());
	}

	@Test
	public void presenterSharesConvertedSlides() throws Exception {
		Assume.assumeTrue(System.getenv("DISPLAY") != null && new File("/usr/bin/soffice").exists());
		// One temporary directory holds the deck, the office profile and log, and the exported
		// copy.
		final File dir = java.nio.file.Files.createTempDirectory("slides").toFile();
		Process office = startOffice(dir);
		// An embedded meeting server with three users; start(0, ...) returns the port it bound,
		// which forms the server URL.
		MeetingServer ms = new MeetingServer();
		for (String u : new String[] { "alice", "bob", "carol" }) {
			ms.addUser(u, "pw", u, u + "@example.com");
		}
		final String server = "http://127.0.0.1:" + ms.start(0, ms.rtc4web("030_servlet/src/main/webapp"));
		// Everything after the server start runs in try, so the server and the office process are
		// stopped even when an assertion fails.
		try {
			RoomServices rooms = new RoomServices(server);
			rooms.login("alice", "pw");
			String roomId = rooms.createRoom("Slides").getId();
			// The presenter's room window lives on this thread; its display is the one every spin
			// below pumps.
			final RoomWindow alice = MeetingRoomClient.open(server, "alice", "pw", roomId);
			final Display display = alice.getShell().getDisplay();
			final Session session = SessionAdapter.getSession(alice.getShell());

			// the "add document" page of the room's "add content" dialog, shared at once
			final ActionController actions = (ActionController) session.getController(ActionController.CONTROLLER_ID);
			// Actions appear asynchronously, so the test waits up to 5 s for the add-content
			// action before running it.
			assertTrue(spin(display, 5000, new Callable<Boolean>() {
				public Boolean call() {
					return actions.getActionById("com.ibm.rtc.meetings.ui.addContent") != null;
				}
			}));
			((Action) actions.getActionById("com.ibm.rtc.meetings.ui.addContent")).run();
			// The dialog opened by the action is taken to be the room window's first child shell.
			Shell page = alice.getShell().getShells()[0];
			find(page, Text.class).setText(odp(dir, "One", "Two").getPath());
			Button ok = null;
			// Every check box is turned on and the button labelled OK is remembered; pressing it
			// is simulated by sending a Selection event to its listeners.
			for (Button b : findAll(page, Button.class)) {
				if ((b.getStyle() & SWT.CHECK) != 0) {
					b.setSelection(true);
				} else if ("OK".equals(b.getText())) {
					ok = b;
				}
			}
			ok.notifyListeners(SWT.Selection, new Event());
			// Conversion by the office process can be slow, so up to 60 s are allowed for the
			// active content to become a two-page SlidesContent whose active page image has been
			// fetched, with an ImageCanvas in the viewer area.
			assertTrue("converted and shown", spin(display, 60000, new Callable<Boolean>() {
				public Boolean call() {
					Content c = session.getContentController().getActiveContent();
					return c instanceof SlidesContent && ((SlidesContent) c).getPageCount() == 2
							&& ((SlidesContent) c).getActivePageImage() != null && ((SlidesContent) c).getActivePageImage().isFetched()
							&& find(alice.getViewerArea(), ImageCanvas.class) != null;
				}
			}));
			final SlidesContent slides = (SlidesContent) session.getContentController().getActiveContent();
			// the page is drawn: the middle of the canvas shows the page's white, not the canvas's grey
			final ImageCanvas shown = find(alice.getViewerArea(), ImageCanvas.class);
			// Each try prints the canvas into an offscreen image of the same size and reads the
			// centre pixel through its palette, with more than 240 in every channel counting as
			// white; the GC and the image are disposed within each try because the check may
			// repeat many times.
			assertTrue("page drawn", spin(display, 5000, () -> {
				Image shot = new Image(display, shown.getSize().x, shown.getSize().y);
				GC gc = new GC(shot);
				shown.print(gc);
				gc.dispose();
				ImageData data = shot.getImageData();
				shot.dispose();
				RGB rgb = data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
				return rgb.red > 240 && rgb.green > 240 && rgb.blue > 240;
			}));
			assertTrue(slides.isLocallyConverted());
			// the office's page files, named as the server expects them
			assertEquals(Arrays.asList("page.jpeg", "page0001.jpg"),
					Arrays.asList(new File(session.getBaseDirectory(), slides.getId() + "/jpeg").list()).stream().sorted()
							.collect(java.util.stream.Collectors.toList()));

			// the thumbnail strip, shown by its action, holds a thumbnail a page
			Action thumbnails = (Action) actions.getActionById("com.ibm.rtc.meetings.slides.actions.viewThumbnails");
			// The toggle is checked before run(), and the strip must then be visible with one
			// thumbnail for each of the two pages.
			thumbnails.setChecked(true);
			thumbnails.run();
			final ThumbnailView strip = find(alice.getViewerArea(), ThumbnailView.class);
			assertTrue(spin(display, 5000, new Callable<Boolean>() {
				public Boolean call() {
					return strip.isVisible() && strip.getThumbnailCount() == 2;
				}
			}));

			// the library item saved to a file (download)
			final File saved = new File(dir, "saved.odp");
			// join waits for the background job; the spin then allows up to 10 s for the written
			// file to reach the deck's byte length, the only check of its content.
			ExportContentJob export = new ExportContentJob(slides, saved);
			export.schedule();
			export.join();
			assertTrue(spin(display, 10000, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return saved.length() == new File(dir, "deck.odp").length();
				}
			}));

			// a participant of the 006 client sees the page change
			RoomServices carolsRooms = new RoomServices(server);
			carolsRooms.login("carol", "pw");
			RealTimeSession carol = carolsRooms.createRealTimeSession(roomId);
			final Map<String, String> seen = new ConcurrentHashMap<String, String>();
			carol.addListener(new AbstractRealTimeSessionAdapter() {
				public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
					for (RealTimeSessionEvent e : events) {
						seen.put(e.getCn() + " " + e.getKey(), String.valueOf(e.getValue()));
					}
				}
			});
			// join must answer HTTP 200 before startUpdates begins delivering events.
			assertEquals(200, carol.join().getStatus());
			carol.startUpdates();
			final List<Object> updated = new java.util.concurrent.CopyOnWriteArrayList<Object>();
			// Only ContentUpdated notices for these slides while page 2 is active are kept, so the
			// wait below shows that the local content moved, not just the shared map.
			session.getNotificationCenter().addNotificationListener("ContentUpdated", new NotificationAdapter() {
				public void notification(Notification n) {
					if (n.getData() == slides && slides.getActivePageNumber() == 2) {
						updated.add(n);
					}
				}
			});
			((Action) actions.getActionById("com.ibm.rtc.meetings.slides.actions.nextSlide")).run();
			// Both the currentPage entry for the slides' id reaching 2 in the participant's map
			// and the local notice are awaited together, for up to 20 s.
			assertTrue("page 2 seen", spin(display, 20000, new Callable<Boolean>() {
				public Boolean call() {
					return "2".equals(seen.get("meetings.map.documents " + slides.getId() + ".currentPage"))
							&& !updated.isEmpty();
				}
			}));
			// the presenter's tools follow the page: first and previous page are offered on page 2
			final Action first = (Action) actions.getActionById("com.ibm.rtc.meetings.slides.actions.firstSlide");
			final Action previous = (Action) actions.getActionById("com.ibm.rtc.meetings.slides.actions.prevSlide");
			assertTrue("back offered", spin(display, 5000, () -> first.isEnabled() && previous.isEnabled()));

			// a highlighter stroke of the presenter reaches the map and a second room window
			RoomWindow bob = MeetingRoomClient.open(server, "bob", "pw", roomId);
			final List<Object> bobsAnnotations = new java.util.concurrent.CopyOnWriteArrayList<Object>();
			SessionAdapter.getSession(bob.getShell()).getNotificationCenter().addNotificationListener("AnnotationCreated",
					new NotificationAdapter() {
						public void notification(Notification n) {
							bobsAnnotations.add(n.getData());
						}
					});
			Action highlighter = (Action) actions.getActionById("com.ibm.rtc.meetings.slides.actions.tool.highlighter");
			highlighter.setChecked(true);
			highlighter.run();
			ImageCanvas canvas = find(alice.getViewerArea(), ImageCanvas.class);
			// Each row is an event type, x and y: a press, two moves and a release with button 1
			// make one stroke from (10,10) to (120,40), sent straight to the canvas's listeners.
			int[][] stroke = { { SWT.MouseDown, 10, 10 }, { SWT.MouseMove, 40, 20 }, { SWT.MouseMove, 80, 30 }, { SWT.MouseUp, 120, 40 } };
			for (int[] s : stroke) {
				Event e = new Event();
				e.button = 1;
				e.x = s[1];
				e.y = s[2];
				canvas.notifyListeners(s[0], e);
			}
			// Needs a tools-map key starting with the slides' id and page 2 and at least one
			// annotation seen by the second window; either alone keeps the loop going.
			assertTrue("stroke in the map and in the second window", spin(display, 20000, new Callable<Boolean>() {
				public Boolean call() {
					for (String k : seen.keySet()) {
						if (k.startsWith("meetings.map.tools " + slides.getId() + ".2.") && !bobsAnnotations.isEmpty()) {
							return true;
						}
					}
					return false;
				}
			}));
			// previous page brings everyone back to page 1, where going back is no longer offered
			previous.run();
			// After going back, currentPage must read 1 in the participant's map and both back
			// actions must be disabled again.
			assertTrue("page 1 again", spin(display, 20000, () -> "1".equals(seen.get("meetings.map.documents " + slides.getId()
					+ ".currentPage")) && !first.isEnabled() && !previous.isEnabled()));
			carol.shutdown();
			// the windows close once the updates on their way have been shown
			spin(display, 1000, new Callable<Boolean>() {
				public Boolean call() {
					return false;
				}
			});
			bob.getShell().dispose();
			alice.getShell().dispose();
		} finally {
			ms.stop();
			if (office != null) {
				// The office process's descendants are destroyed before the process itself, so
				// processes it spawned do not outlive the test.
				office.descendants().forEach(ProcessHandle::destroy);
				office.destroy();
			}
		}
	}
}
