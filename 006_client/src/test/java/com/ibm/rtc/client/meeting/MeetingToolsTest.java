/*
 * Starts an embedded meeting server with two users before each test, logs both in and opens one
 * realtime session each in a room created by alice; after each test sessions, room services and
 * server are shut down in that order. Each test wires bob's tool objects to listeners that turn
 * callbacks into short texts in seen, then has alice act through her own tool objects and waits
 * with await for the matching text. Covered are chat, participants, polling, projector, URL
 * sharing, annotations and the room summary; per-page annotation clearing; and document conversion
 * with screen-share tiles of small and large size.
 */
package com.ibm.rtc.client.meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.meeting.annotations.AbstractAnnotationsListener;
import com.ibm.rtc.client.meeting.annotations.AnnotationInfo;
import com.ibm.rtc.client.meeting.annotations.Annotations;
import com.ibm.rtc.client.meeting.appshare.AbstractAppShareListener;
import com.ibm.rtc.client.meeting.appshare.AppShare;
import com.ibm.rtc.client.meeting.appshare.AppShareImageData;
import com.ibm.rtc.client.meeting.appshare.HostInfo;
import com.ibm.rtc.client.meeting.chat.Chat;
import com.ibm.rtc.client.meeting.chat.ChatMessage;
import com.ibm.rtc.client.meeting.chat.ChatMessageListener;
import com.ibm.rtc.client.meeting.docshare.AbstractDocShareListener;
import com.ibm.rtc.client.meeting.docshare.DocInfo;
import com.ibm.rtc.client.meeting.docshare.DocShare;
import com.ibm.rtc.client.meeting.participants.ParticipantInfo;
import com.ibm.rtc.client.meeting.participants.ParticipantListener;
import com.ibm.rtc.client.meeting.polling.Polling;
import com.ibm.rtc.client.meeting.projector.Projector;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.client.meeting.summary.EventInfo;
import com.ibm.rtc.client.meeting.summary.SummaryService;
import com.ibm.rtc.client.meeting.url.UrlInfo;
import com.ibm.rtc.client.meeting.url.UrlShare;
import com.ibm.rtc.client.meeting.url.UrlShareListener;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import meetingserver.MeetingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The meeting tools of one user reach another user's tools through rtc4web and the meeting server. */
public class MeetingToolsTest {
    private MeetingServer ms;
    private RoomServices aliceRooms, bobRooms;
    private RealTimeSession alice, bob;
    /** What bob's tools were told, as text. */
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        // A fresh server and room for each test keep one test from seeing another's events.
        ms = new MeetingServer();
        ms.addUser("alice", "pw", "Alice", "alice@example.com");
        ms.addUser("bob", "pw", "Bob", "bob@example.com");
        String server = "http://127.0.0.1:" + ms.start(0, ms.rtc4web("030_servlet/src/main/webapp"));
        aliceRooms = new RoomServices(server);
        aliceRooms.login("alice", "pw");
        bobRooms = new RoomServices(server);
        bobRooms.login("bob", "pw");
        String roomId = aliceRooms.createRoom("Tools").getId();
        alice = aliceRooms.createRealTimeSession(roomId);
        bob = bobRooms.createRealTimeSession(roomId);
    }

    @After
    public void stop() throws Exception {
        // Sessions go before the room services that made them, and the server last.
        alice.shutdown();
        bob.shutdown();
        aliceRooms.shutdown();
        bobRooms.shutdown();
        ms.stop();
    }

    /**
     * Takes texts from seen, waiting up to 10 s for each, and skips those not starting with start;
     * skipped texts are lost, so waits must follow the order events arrive in. Fails when 10 s
     * pass with nothing new.
     */
    private String await(String start) throws InterruptedException {
        for (String s; (s = seen.poll(10, TimeUnit.SECONDS)) != null;) {
            if (s.startsWith(start)) {
                return s;
            }
        }
        throw new AssertionError("bob was not told " + start);
    }

    @Test(timeout = 60000)
    public void chatParticipantsPollingProjectorUrlsAndAnnotations() throws Exception {
        Chat bobChat = new Chat(bob);
        // Each listener turns its callback into a text for await; error callbacks are ignored, so
        // a failure shows up as a time-out.
        bobChat.addListener(new ChatMessageListener() {
            public void onMessageUpdated(String sid, String k, ChatMessage m) {
                seen.add("chat " + m.getMessage());
            }

            public void onMessagesCleared(String sid) {
            }

            public void handleError(RealTimeSession s, HttpResponseWrapper r, Exception e) {
            }
        });
        new com.ibm.rtc.client.meeting.participants.Participants(bob).addListener(new ParticipantListener() {
            public void onParticipantJoin(String sid, String userId, ParticipantInfo info) {
                seen.add("join " + userId);
            }

            public void onParticipantLeave(String sid, String userId) {
                seen.add("leave " + userId);
            }

            public void onParticipantChange(String sid, String userId, ParticipantInfo info) {
            }

            public void handleError(RealTimeSession s, HttpResponseWrapper r, Exception e) {
            }
        });
        Polling bobPolling = new Polling(bob);
        Projector bobProjector = new Projector(bob);
        // Projector's listener has a single method, so a lambda suffices.
        bobProjector.addListener(p -> seen.add("projector " + p.getPresenter() + " " + p.getMediaId()));
        new UrlShare(bob).addListener(new UrlShareListener() {
            public void onUrlShared(String url, String sender) {
                seen.add("open " + url);
            }

            public void onUrlChanged(String sid, String id, UrlInfo info) {
                seen.add("url " + info.getName() + " " + info.getUrl());
            }

            public void onUrlRemoved(String sid, String id) {
            }

            public void onUrlsCleared(String sid) {
            }

            public void handleError(RealTimeSession s, HttpResponseWrapper r, Exception e) {
            }
        });
        Annotations bobAnnotations = new Annotations(bob);
        bobAnnotations.addListener(new AbstractAnnotationsListener() {
            @Override
            public void annotationChanged(String sid, AnnotationInfo info) {
                seen.add("annotation " + info.getId() + " " + info.getX());
            }
        });
        // bob joins and starts receiving updates before alice joins, so his participant listener
        // hears her join.
        bob.join();
        bob.startUpdates();
        alice.join();
        await("join alice");

        // Non-ASCII text checks that chat survives the trip to the server and back.
        new Chat(alice).sendChatMessage("Grüße, 東京");
        await("chat Grüße, 東京");
        // The question has no listener text; it is checked on bob's saved questions after the
        // projector notice, sent after it, has arrived.
        String question = new Polling(alice).createQuestion("Lunch?", false, false, "yes", "no");
        new Projector(alice).present("doc1", "Slides", Projector.MediaType.Slides);
        await("projector alice doc1");
        assertTrue(bobPolling.getSavedQuestions().containsKey(question));
        UrlShare urls = new UrlShare(alice);
        UrlInfo link = new UrlInfo("u1");
        link.setName("Home");
        // The query with & checks that the URL is carried unchanged.
        link.setUrl("http://127.0.0.1/home?a=1&b=2");
        link.setOwner("alice");
        // addUrl reaches bob as onUrlChanged; sendUrl reaches him as onUrlShared.
        urls.addUrl(link);
        await("url Home http://127.0.0.1/home?a=1&b=2");
        urls.sendUrl(link);
        await("open http://127.0.0.1/home?a=1&b=2");
        AnnotationInfo pointer = new AnnotationInfo().setType(AnnotationInfo.AnnotationType.pointer).setUserId("alice")
                .setColor(new int[] {255, 0, 0}).setX(12).setY(34);
        new Annotations(alice).createAnnotationsBatch(Collections.singletonList(pointer));
        // The pointer must reach bob under the id alice.lp with x 12.
        await("annotation alice.lp 12");
        assertNotNull(bobAnnotations.getPointerImage(new int[] {255, 255, 255}));
        alice.leave();
        await("leave alice");
        // Events since new Date(0) with no end date; after alice left they must include room
        // activity, a join, a chat, the projector change and the leave.
        SummaryService summaries = SummaryService.createSummaryService(aliceRooms);
        List<EventInfo.EventType> events = new ArrayList<>();
        for (EventInfo e : summaries.getRoomEvents(alice.getSid(), new Date(0), null)) {
            events.add(e.getEventType());
        }
        assertTrue(events.toString(), events.containsAll(Arrays.asList(EventInfo.EventType.ROOM_ACTIVE, EventInfo.EventType.USER_JOIN,
                EventInfo.EventType.CHAT_ADDED, EventInfo.EventType.PROJECTOR_CHANGE, EventInfo.EventType.USER_LEAVE)));
        // The room's usage list must have a first entry with a start time.
        assertNotNull(summaries.getRoomUsage(alice.getSid()).get(0).getStartTime());
    }

    @Test(timeout = 60000)
    public void clearingPageOneKeepsTheAnnotationsOfPageTen() throws Exception {
        Annotations bobAnnotations = new Annotations(bob);
        bobAnnotations.addListener(new AbstractAnnotationsListener() {
            @Override
            public void annotationChanged(String sid, AnnotationInfo info) {
                seen.add("annotation " + info.getPageNumber());
            }

            @Override
            public void annotationRemoved(String sid, AnnotationInfo info) {
                seen.add("removed " + info.getPageNumber());
            }
        });
        bob.join();
        bob.startUpdates();
        alice.join();
        Annotations aliceAnnotations = new Annotations(alice);
        List<String> ids = new ArrayList<>();
        // Highlights on pages 1, 2 and 10 of one document, each awaited before the next, so all
        // three reached bob before any deletion.
        for (int page : new int[] {1, 2, 10}) {
            AnnotationInfo mark = new AnnotationInfo().setType(AnnotationInfo.AnnotationType.hl).setDocId("doc")
                    .setPageNumber(page).setColor(new int[] {255, 0, 0}).setPoints(new int[] {10, 20, 30, 40});
            aliceAnnotations.createAnnotation(mark);
            ids.add(mark.getId());
            await("annotation " + page);
        }
        // Page 10 starts with the digit 1, so clearing page 1 must leave it; await for page 2's
        // removal skips the notice for page 1 sent before it.
        aliceAnnotations.deleteAllOnPage("doc", 1);
        aliceAnnotations.deleteAllOnPage("doc", 2);
        await("removed 2");
        assertFalse(bobAnnotations.contains(ids.get(0)));
        assertTrue(bobAnnotations.contains(ids.get(2)));
    }

    @Test(timeout = 60000)
    public void documentsAndScreenSharesReachViewers() throws Exception {
        DocShare bobDocs = new DocShare(bob);
        bobDocs.addListener(new AbstractDocShareListener() {
            @Override
            public void documentConversionComplete(String sid, String id, DocInfo info) {
                seen.add("converted " + id + " " + info.getPageCount());
            }
        });
        AppShare bobShare = new AppShare(bob);
        bobShare.addListener(new AbstractAppShareListener() {
            @Override
            public void shareStarted(String sid, HostInfo host) {
                seen.add("share " + host.getUserId() + " " + host.getColumns());
            }

            @Override
            public void onOnUpdate(int row, int column, int sequence) {
                seen.add("tile " + row + "_" + column + "_" + sequence);
            }

            @Override
            public void shareEnded(String sid, HostInfo host) {
                seen.add("ended");
            }
        });
        bob.join();
        bob.startUpdates();
        alice.join();

        String docId = new DocShare(alice).createBlankDocument("Blank", 2).getId();
        // The awaited text must name the document's id and its 2 pages.
        assertEquals("converted " + docId + " 2", await("converted"));
        assertEquals(792, bobDocs.fetchPage(docId, 2, true).getHeight());

        AppShare share = new AppShare(alice);
        HostInfo host = new HostInfo("alice", 100, 200, 1, 2);
        assertEquals(200, share.startHosting(host).getStatus());
        // bob's shareStarted must report alice with 2 columns.
        assertEquals("share alice 2", await("share"));
        byte[] pixels = {1, 2, 3, 4};
        ByteBuffer tile = ByteBuffer.allocate(4).put(pixels);
        share.postImages(Collections.singletonList(new AppShareImageData("alice", alice.getSid(), 0, 0, 0, 1, "", 1L, tile)), host);
        // The text is "tile row_column_sequence"; substring(5) drops "tile " and keeps the id bob
        // fetches, e.g. "tile 0_1_7" gives 0_1_7.
        String iid = await("tile 0_1_").substring(5);
        AppShareImageData got = bobShare.fetchMultipleImages(Collections.singletonList(iid)).get(0);
        assertEquals(1, got.getColumn());
        assertArrayEquals(pixels, got.getImageBytes());
        // a full-screen tile larger than the first buffer
        byte[] screen = new byte[3 * 1024 * 1024];
        // A non-zero last byte makes a copy cut short or padded with zeros at its end compare
        // unequal.
        screen[screen.length - 1] = 9;
        share.postImages(Collections.singletonList(new AppShareImageData("alice", alice.getSid(), 0, 0, 1, 0, "", 1L,
                ByteBuffer.allocate(screen.length).put(screen))), host);
        String big = await("tile 1_0_").substring(5);
        assertArrayEquals(screen, bobShare.fetchMultipleImages(Collections.singletonList(big)).get(0).getImageBytes());
        // Stopping the hosting must reach bob as shareEnded.
        share.stopHosting(host);
        await("ended");
    }
}
