/*
 * Runs the gateway core on two configured communities: "local", served by VPConnector against the
 * in-process community loaded from community-local.properties, and "peer", served by
 * PeerConnector. Each test drives one side and watches the other. It either calls the core as the
 * peer and waits with PeerConnector.next, or changes the in-process community and polls with
 * eventually. The core, the community, PeerConnector.s_instance and its event queue are shared by
 * every test in the class, so leftovers from one test can reach the next;
 * messageToAnUnknownCommunityUserFails skips them by session id.
 */
package com.ibm.rtc.gateway.vp.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.core.CoreManager;
import com.ibm.rtc.gateway.dto.interfaces.impl.CommunityImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.ProtocolConnectorImpl;
import com.ibm.rtc.gateway.dto.interfaces.impl.RTCServerImpl;
import com.ibm.rtc.gateway.common.PresenceDocSAXParser;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.service.bo.CustomProperty;
import com.ibm.rtc.gateway.session.SessionManager;
import com.pelrara.sametime.community.InProcessCommunity;
import com.ibm.rtc.gateway.vp.util.FindExternalProviders;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gateway core with the community connector on the stand-in community ("local") and a peer community. */
public class VPConnectorTest {
    /**
     * Collects the log messages of FindExternalProviders. A copy-on-write list lets the handler
     * add while a test reads toString.
     */
    private static final List<String> s_providers = new CopyOnWriteArrayList<String>();
    static InProcessCommunity s_community;
    static CoreManager s_core;

    /**
     * Runs once per class, without a limit on reconnection attempts.
     */
    @BeforeClass
    public static void startGateway() throws Exception {
        startGateway(null);
    }

    /** Starts the core on communities "local" (the connector, re-login after 200 ms) and "peer". */
    static void startGateway(String reconnectAttempts) throws Exception {
        // FINE is set on the logger so that messages at that level reach the handler added below.
        Logger providers = Logger.getLogger(FindExternalProviders.class.getName());
        providers.setLevel(Level.FINE);
        providers.addHandler(new Handler() {
            public void publish(LogRecord record) {
                s_providers.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Reset before loading, so a second start, as in VPReconnectTest, begins from a new
        // community.
        InProcessCommunity.reset();
        s_community = InProcessCommunity.get();
        s_community.load(new File(VPConnectorTest.class.getResource("/community-local.properties").getPath()));
        System.setProperty("configxml", "true");
        ConfigurationManager config = ConfigurationManager.getInstance();
        // Cleared first, so a second start does not add "local" and "peer" twice.
        config.getCommunities().clear();
        CommunityImpl local = new CommunityImpl("local");
        local.addConnector(new ProtocolConnectorImpl("VP", VPConnector.class.getName(), 0));
        local.addDomain("example.com");
        local.addRTCServer(new RTCServerImpl("local", "127.0.0.1", 1516));
        // Re-login is tried 200 ms after a loss. The attempts limit is added only when given, as
        // "2" from VPReconnectTest.
        local.getCustomProperties().add(new CustomProperty("server reconnection timeout", "200"));
        if (reconnectAttempts != null) {
            local.getCustomProperties().add(new CustomProperty("server reconnection attempts", reconnectAttempts));
        }
        config.getCommunities().add(local);
        CommunityImpl peer = new CommunityImpl("peer");
        // Protocol type 41 equals PeerConnector.getProtocolType.
        peer.addConnector(new ProtocolConnectorImpl("PEER", PeerConnector.class.getName(), 41));
        peer.addDomain("example.org");
        config.getCommunities().add(peer);
        // Taken only after the configuration is filled in.
        s_core = CoreManager.getInstance();
        // Waits up to 5 seconds, polling every 50 ms, for "local" to become available. It does not
        // fail on timeout; the first test asserts it.
        long end = System.currentTimeMillis() + 5000;
        while (!s_core.getAvailableCommunities().contains("local") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static UserImpl user(String id, String community) {
        return UserRepository.getInstance().getUser(id, community);
    }

    @Test(timeout = 20000)
    public void connectsPublishesTheGatewayAttributesAndFindsTheGatewayProviders() throws Exception {
        assertTrue(s_core.getAvailableCommunities().contains("local"));
        // Attribute 9015 of "RTC Gateway SA" must read "true", and attribute 9031 must be a
        // communities document that names the peer domain example.org.
        assertEquals("true", s_community.getAppAttribute("RTC Gateway SA", 9015));
        // Polled, since the discovery message may be logged after "local" became available.
        assertTrue(eventually(() -> s_providers.toString().contains("Found gateway awareness")));
        String communities = s_community.getAppAttribute("RTC Gateway SA", 9031);
        assertTrue(communities, communities.startsWith("<communities>") && communities.contains("example.org"));
    }

    @Test(timeout = 20000)
    public void externalUserWatchesCommunityUser() throws Exception {
        UserImpl carol = user("carol@example.org", "peer");
        // The session "w1" is created before the subscribe that names it.
        SessionManager.getInstance().createSession("w1", SessionType.SUBSCRIBE, carol, user("alice@example.com", "local"));
        s_core.subscribe(new SubscriptionEventImpl(PeerConnector.s_instance, 1, "w1", "1", carol, user("alice@example.com", "local")));
        // The first notify carries alice's current status, which must be open with the note
        // "here".
        PresenceEventImpl notify = (PresenceEventImpl) PeerConnector.s_instance.next("notify");
        String doc = (String) notify.getUserStatus();
        assertTrue(doc, doc.contains("<basic>open</basic>") && doc.contains("<rpid:note>here</rpid:note>"));
        // Changing alice's status to 96 with the note "away" must produce a second notify with
        // rpid:away and that note.
        s_community.setStatus("alice", (short) 96, "away");
        notify = (PresenceEventImpl) PeerConnector.s_instance.next("notify");
        doc = (String) notify.getUserStatus();
        assertTrue(doc, doc.contains("<rpid:away/>") && doc.contains("<rpid:note>away</rpid:note>"));
    }

    /** Waits until the check holds, up to 5 seconds. */
    static boolean eventually(java.util.concurrent.Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    @Test(timeout = 20000)
    public void communityUserWatchesExternalUser() throws Exception {
        PeerConnector peer = PeerConnector.s_instance;
        // Adding carol as bob's contact makes the gateway send a subscribe to the peer, which the
        // test then answers as the peer would.
        s_community.addContact("bob", "peer", "carol@example.org");
        SubscriptionEventImpl sub = (SubscriptionEventImpl) peer.next("subscribe");
        assertNotNull(sub);
        assertEquals("bob@example.com", sub.getOriginatorUser());
        // Status 0 is the one these tests accept as success; messageToAnUnknownCommunityUserFails
        // expects non-zero for failure.
        sub.setStatus(0);
        s_core.onSubscribe(sub);
        String doc = PresenceDocSAXParser.createPresenceDocument("carol@example.org", "open", true, false, "lunch");
        // The notify reuses the subscribe's session ID, so the core can match it to bob's watch.
        s_core.notify(new PresenceEventImpl(peer, 3, sub.getSessionID(), "2", user("carol@example.org", "peer"),
                user("bob@example.com", "local"), doc));
        assertTrue(eventually(() -> s_community.getContactStatus("bob", "carol@example.org") != null));
        // Carol's open presence with the note "lunch" must reach bob as status type 96.
        assertEquals(96, s_community.getContactStatus("bob", "carol@example.org").getStatusType());
    }

    @Test(timeout = 20000)
    public void instantMessagesCrossBothWays() throws Exception {
        PeerConnector peer = PeerConnector.s_instance;
        UserImpl carol = user("carol@example.org", "peer");
        UserImpl alice = user("alice@example.com", "local");
        SessionManager.getInstance().createSession("m1", SessionType.IM, carol, alice);
        // Peer to local: the peer's start must be answered with onStartSession status 0 before the
        // message is sent.
        s_core.startSession(new SessionEventImpl(peer, 6, "m1", "1", carol, alice));
        SessionEventImpl started = (SessionEventImpl) peer.next("onStartSession");
        assertNotNull(started);
        assertEquals(0, started.getStatus());
        s_core.instantMessage(new ImEventImpl(peer, "m1", "2", carol, alice, "hello alice"));
        assertTrue(eventually(() -> s_community.getMessages("alice").contains("carol@example.org: hello alice")));

        // Local to peer: the gateway must open a session to dave before it forwards the message.
        s_community.sendMessage("alice", "peer", "dave@example.org", "hi dave");
        SessionEventImpl start = (SessionEventImpl) peer.next("startSession");
        assertNotNull(start);
        assertEquals("alice@example.com", start.getOriginatorUser());
        start.setStatus(0);
        s_core.onStartSession(start);
        ImEventImpl im = (ImEventImpl) peer.next("instantMessage");
        assertNotNull(im);
        assertEquals("hi dave", im.getMessage());
        // Status 12 on the returned message must make alice receive a notice from dave's address
        // that contains "Your message".
        im.setStatus(12);
        s_core.onInstantMessage(im);
        assertTrue(eventually(() -> s_community.getMessages("alice").toString().contains("dave@example.org: Your message")));
    }

    @Test(timeout = 20000)
    public void messageToAnUnknownCommunityUserFails() throws Exception {
        UserImpl carol = user("carol@example.org", "peer");
        UserImpl nobody = user("nobody@example.com", "local");
        SessionManager.getInstance().createSession("m2", SessionType.IM, carol, nobody);
        s_core.startSession(new SessionEventImpl(PeerConnector.s_instance, 6, "m2", "1", carol, nobody));
        SessionEventImpl started;
        // Skips onStartSession events of other sessions left in the queue. It stops on null, so
        // assertNotNull fails after 5 seconds if "m2" is never answered.
        do {
            started = (SessionEventImpl) PeerConnector.s_instance.next("onStartSession");
        } while (started != null && !"m2".equals(started.getSessionID()));
        assertNotNull(started);
        assertTrue(started.getStatus() != 0);
    }

    @Test(timeout = 20000)
    public void serverLossDisconnectsTheCommunityUntilTheLoginComesBack() throws Exception {
        // With no attempts limit set, "local" must leave the available communities and come back
        // once the server is up again.
        s_community.setServerUp("127.0.0.1", false);
        assertTrue(eventually(() -> !s_core.getAvailableCommunities().contains("local")));
        s_community.setServerUp("127.0.0.1", true);
        assertTrue(eventually(() -> s_core.getAvailableCommunities().contains("local")));
    }
}
