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
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;
import com.ibm.rtc.gateway.session.SessionManager;
import com.pelrara.sametime.community.InProcessCommunity;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gateway core with the community connector on the stand-in community ("local") and a peer community. */
public class VPConnectorTest {
    private static InProcessCommunity s_community;
    private static CoreManager s_core;

    @BeforeClass
    public static void startGateway() throws Exception {
        InProcessCommunity.reset();
        s_community = InProcessCommunity.get();
        s_community.addServer("127.0.0.1");
        s_community.addUser("alice", "Alice", "alice@example.com", (short) 32, "here", "");
        s_community.addUser("bob", "Bob", "bob@example.com", (short) 64, "lunch", "");
        System.setProperty("configxml", "true");
        ConfigurationManager config = ConfigurationManager.getInstance();
        config.getCommunities().clear();
        CommunityImpl local = new CommunityImpl("local");
        local.addConnector(new ProtocolConnectorImpl("VP", VPConnector.class.getName(), 0));
        local.addDomain("example.com");
        local.addRTCServer(new RTCServerImpl("local", "127.0.0.1", 1516));
        config.getCommunities().add(local);
        CommunityImpl peer = new CommunityImpl("peer");
        peer.addConnector(new ProtocolConnectorImpl("PEER", PeerConnector.class.getName(), 41));
        peer.addDomain("peer.example.com");
        config.getCommunities().add(peer);
        s_core = CoreManager.getInstance();
        long end = System.currentTimeMillis() + 5000;
        while (!s_core.getAvailableCommunities().contains("local") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static UserImpl user(String id, String community) {
        return UserRepository.getInstance().getUser(id, community);
    }

    @Test(timeout = 20000)
    public void connectsAndPublishesTheGatewayAttributes() throws Exception {
        assertTrue(s_core.getAvailableCommunities().contains("local"));
        assertEquals("true", s_community.getAppAttribute("RTC Gateway SA", 9015));
        assertNotNull(s_community.getAppAttribute("RTC Gateway SA", 9031));
    }

    @Test(timeout = 20000)
    public void externalUserWatchesCommunityUser() throws Exception {
        UserImpl carol = user("carol@peer.example.com", "peer");
        SessionManager.getInstance().createSession("w1", SessionType.SUBSCRIBE, carol, user("alice@example.com", "local"));
        s_core.subscribe(new SubscriptionEventImpl(PeerConnector.s_instance, 1, "w1", "1", carol, user("alice@example.com", "local")));
        PresenceEventImpl notify = (PresenceEventImpl) PeerConnector.s_instance.next(3);
        assertNotNull(notify);
        System.out.println("NOTIFY " + notify.getUserStatus());
        s_community.setStatus("alice", (short) 64, "away");
        notify = (PresenceEventImpl) PeerConnector.s_instance.next(3);
        assertNotNull(notify);
        System.out.println("NOTIFY " + notify.getUserStatus());
    }
}
