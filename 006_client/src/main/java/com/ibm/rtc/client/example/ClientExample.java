/*
 * Command-line walk-through of the client library from sign-in to sign-out. main signs in, creates
 * a room and opens its RealTimeSession. A Chat listener is registered before join, and updates
 * start only after a join answered with 200. The sent chat message comes back through the update
 * stream into a queue. With a fifth argument, a file is uploaded, downloaded and compared byte for
 * byte. The session, sign-in and RoomServices are closed in that order.
 */
package com.ibm.rtc.client.example;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.meeting.chat.Chat;
import com.ibm.rtc.client.meeting.chat.ChatMessage;
import com.ibm.rtc.client.meeting.chat.ChatMessageListener;
import com.ibm.rtc.client.meeting.docshare.DocShare;
import com.ibm.rtc.client.meeting.docshare.UploadInfo;
import com.ibm.rtc.client.meeting.room.MeetingRoom;
import com.ibm.rtc.client.meeting.room.RoomServices;
import com.ibm.rtc.client.rtc4web.RealTimeSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Example of the client library: signs in, creates a room, joins its session, sends a chat message and
 * prints it when it comes back through the session's updates; given a file, uploads it to the room and
 * downloads it again. Then leaves and signs out.
 * <p>
 * Arguments: server URL, user, password, message[, file]
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        RoomServices rooms = new RoomServices(args[0]);
        rooms.login(args[1], args[2]);
        // The current time in the name gives each run its own room.
        MeetingRoom room = rooms.createRoom("Example " + System.currentTimeMillis());
        RealTimeSession session = rooms.createRealTimeSession(room.getId());
        Chat chat = new Chat(session);
        // The listener hands messages to main through this queue; add throws IllegalStateException
        // if 16 are already waiting.
        final BlockingQueue<ChatMessage> received = new ArrayBlockingQueue<ChatMessage>(16);
        chat.addListener(new ChatMessageListener() {
            public void onMessageUpdated(String sid, String k, ChatMessage m) {
                received.add(m);
            }

            public void onMessagesCleared(String sid) {
            }

            public void handleError(RealTimeSession s, HttpResponseWrapper response, Exception e) {
                System.err.println("update failed: " + (response != null ? response : e));
            }
        });
        HttpResponseWrapper joined = session.join();
        // A null reply or any status other than 200 ends the run before updates start.
        if (joined == null || joined.getStatus() != 200) {
            throw new IllegalStateException("join failed: " + joined);
        }
        session.startUpdates();
        chat.sendChatMessage(args[3]);
        // Waits at most 30 seconds for the first message; null means none arrived.
        ChatMessage back = received.poll(30, TimeUnit.SECONDS);
        System.out.println(back == null ? "no chat message received" : "received chat message: " + back.getMessage());

        if (args.length > 4) {
            File file = new File(args[4]);
            DocShare docs = new DocShare(session);
            UploadInfo upload = docs.uploadFile(file);
            HttpResponseWrapper download = docs.dowloadFile(upload.getId());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = download.getInputStream();
            byte[] buf = new byte[8192];
            // The loop ends when read returns -1 at end of stream; it also stops on a read of 0.
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // The downloaded bytes are compared with the file read again from disk.
            boolean same = Arrays.equals(bytes.toByteArray(), Files.readAllBytes(file.toPath()));
            System.out.println("uploaded " + download.getDownloadFileName() + " as " + upload.getId() + ", downloaded "
                    + bytes.size() + " bytes" + (same ? ", same as sent" : ", NOT the same as sent"));
        }
        // The session is shut down before logout, and the client last.
        session.shutdown();
        rooms.logout();
        rooms.shutdown();
    }
}
