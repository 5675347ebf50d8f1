/*
 * Drives both directions between SIP community a and community b, which is served by VPConnector
 * from a users properties file. The test changes that file while the gateway runs, appending user,
 * watch and send lines that make community b act. Each step waits for a sipp peer's result or for
 * a gateway log line before the next one starts.
 */
package com.ibm.rtc.gateway.vp;

import com.ibm.rtc.gateway.nativesip.GatewayRun;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;
import com.ibm.rtc.gateway.vp.connector.VPConnector;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import org.junit.Test;

/**
 * The gateway as the README starts it, with SIP community "a" (sipp peers) and community "b" on the stand-in
 * community, whose users file is changed while it runs: presence and instant messages cross both ways.
 */
public class CommunitySipRunTest {
    /**
     * append adds to the end; with no options the file is created or truncated first.
     */
    private static void write(File file, String text, boolean append) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
                append ? new StandardOpenOption[] {StandardOpenOption.APPEND} : new StandardOpenOption[0]);
    }

    @Test(timeout = 180000)
    public void sipUsersAndCommunityUsersSeeEachOtherAndChat() throws Exception {
        File users = File.createTempFile("users", ".properties");
        write(users, "community.name=b\nservers=127.0.0.1\nuser.bob=Bob|bob@b.example.com|32|At my desk\n", false);
        // -Dcommunity.users points VPConnector at the properties file, which is then edited while
        // the gateway runs.
        GatewayRun gw = new GatewayRun(NativeSipConnector.class.getName(), "127.0.0.1", VPConnector.class.getName(),
                "127.0.0.1", "-Dcommunity.users=" + users, "-Dkeepalive=false");
        try {
            // Community b must report connected before any SIP peer sends.
            gw.waitForLog("Community b is connected", 20);
            Process watcher = gw.peer("vp_watch.xml", "127.0.0.1", gw.portA, true, "-key", "watcher", "alice@a.example.com",
                    "-key", "watched", "bob@b.example.com");
            // The watcher gets two seconds to subscribe before bob's entry is changed by the
            // appended line.
            Thread.sleep(2000);
            write(users, "user.bob=Bob|bob@b.example.com|96|Gone for coffee\n", true);
            gw.assertPassed(watcher, "the SIP watcher of bob");

            Process carol = gw.peer("vp_notify.xml", "127.0.0.1", gw.portA, false, "-key", "me", "carol@a.example.com",
                    "-key", "ctype", "application/pidf+xml");
            // A watch line makes bob watch carol; the log line then shows the status that carol's
            // peer sent.
            write(users, "watch.bob=a:carol@a.example.com\n", true);
            gw.waitForLog("bob sees carol@a.example.com (a): 32", 20);
            // Carol's peer is destroyed and waited for once the status arrived, rather than being
            // checked for a pass.
            carol.destroy();
            carol.waitFor();

            Process caller = gw.peer("vp_im_caller.xml", "127.0.0.1", gw.portA, true, "-key", "me", "alice@a.example.com",
                    "-key", "to", "bob@b.example.com");
            gw.assertPassed(caller, "the SIP caller of bob");
            gw.waitForLog("bob received from alice@a.example.com: hello from alice@a.example.com", 20);

            // Dave's peer listens first, and the appended send line then makes bob send to it.
            Process callee = gw.peer("vp_im_callee.xml", "127.0.0.1", gw.portA, false, "-key", "me", "dave@a.example.com");
            write(users, "send.bob=a:dave@a.example.com|hello dave@a.example.com\n", true);
            gw.assertPassed(callee, "the SIP callee of bob's message");
        } finally {
            // Runs even when a step fails, so the processes, the temporary directory and the users
            // file are all removed.
            gw.close();
            users.delete();
        }
    }
}
