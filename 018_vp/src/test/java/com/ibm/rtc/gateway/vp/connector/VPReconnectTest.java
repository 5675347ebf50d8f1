/*
 * Restarts the gateway with a limit of two re-login attempts. After a first loss the community
 * must return. After a second loss it must stay unavailable, because the server stays down long
 * enough to use up both attempts.
 */
package com.ibm.rtc.gateway.vp.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The connector's re-login attempts are counted from each server loss: here two a loss. */
public class VPReconnectTest {
    @Test(timeout = 20000)
    public void reloginStopsAfterTheLastAttempt() throws Exception {
        VPConnectorTest.startGateway("2");
        VPConnectorTest.s_community.setServerUp("127.0.0.1", false);
        assertTrue(VPConnectorTest.eventually(() -> !VPConnectorTest.s_core.getAvailableCommunities().contains("local")));
        VPConnectorTest.s_community.setServerUp("127.0.0.1", true);
        assertTrue(VPConnectorTest.eventually(() -> VPConnectorTest.s_core.getAvailableCommunities().contains("local")));

        VPConnectorTest.s_community.setServerUp("127.0.0.1", false);
        assertTrue(VPConnectorTest.eventually(() -> !VPConnectorTest.s_core.getAvailableCommunities().contains("local")));
        // A second is five times the 200 ms reconnection timeout, so both attempts are used while
        // the server is down.
        Thread.sleep(1000);
        VPConnectorTest.s_community.setServerUp("127.0.0.1", true);
        // Enough time for a third attempt, so the assertion below shows there is none.
        Thread.sleep(1000);
        assertFalse(VPConnectorTest.s_core.getAvailableCommunities().contains("local"));
    }
}
