/*
 * Drives the telephony adapter component end to end against an in-process community of two servers
 * and five users. One adapter is loaded and initiated once for the class. Its listener events and
 * every attribute change in the community are recorded as strings in two static queues, and each
 * test clears these first and then waits for the entries it expects. The tests cover watches,
 * status publishing, name resolution with resolver maps altered through reflection, the sessions
 * of publishing users, the loss of a server or of the whole community, and initiation without a
 * configuration file. Because the adapter and community are shared, tests undo what they change,
 * in finally blocks or at their end.
 */
package com.pelrara.sametime.telephonymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterErrorEvent;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterListener;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterService;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.exceptions.MissingConfigurationInfoException;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUser;
import com.pelrara.sametime.telephonymanager.publishing.PublishingUserImpl;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.resolve.NameResolver;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The telephony adapter on a two-server community of the stand-in, pre-8.0 publishing, statuses 3 and 6 overridden to set. */
public class TelephonyAdapterTest {
    /**
     * Holds listener events in the forms "available", "not available", "status <user> <status>"
     * and "error <id>"; the field is static so the listener and the tests share it for the whole
     * class.
     */
    private static final BlockingQueue<String> s_events = new LinkedBlockingQueue<String>();
    /**
     * Holds each attribute change as "<user id> <key> <value>".
     */
    private static final BlockingQueue<String> s_attributes = new LinkedBlockingQueue<String>();
    private static InProcessCommunity s_community;
    private static TelephonyAdapterService s_telephony;

    /**
     * Turns each listener callback into one string in s_events, so that tests can wait for exact
     * text.
     */
    private static class Recorder implements TelephonyAdapterListener {
        public void communityAvailable() {
            s_events.add("available");
        }

        public void communityNotAvailable() {
            s_events.add("not available");
        }

        public void sametimeStatusChanged(String u, int newStatus) {
            s_events.add("status " + u + " " + newStatus);
        }

        public void errorEvent(TelephonyAdapterErrorEvent ev) {
            s_events.add("error " + ev.getId());
        }
    }

    @BeforeClass
    public static void startAdapter() throws Exception {
        // The property is set before the component is loaded and initiated, so configuration comes
        // from this test resource.
        System.setProperty("telephony.properties", TelephonyAdapterTest.class.getResource("/telephony-test.properties").getPath());
        // Gives the class a fresh community even if an earlier test in the same JVM used it.
        InProcessCommunity.reset();
        s_community = InProcessCommunity.get();
        s_community.addServer("localhost");
        s_community.addServer("127.0.0.1");
        // The users are spread over both servers, so the server-loss tests have users on each;
        // carol starts with a different status from the others.
        s_community.addUser("alice", "Alice", "alice@example.com", (short) 32, "here", "localhost");
        s_community.addUser("bob", "Bob", "bob@example.com", (short) 32, "here", "127.0.0.1");
        s_community.addUser("carol", "Carol", "carol@example.com", (short) 64, "away", "127.0.0.1");
        s_community.addUser("dave", "Dave", "dave@example.com", (short) 32, "here", "127.0.0.1");
        s_community.addUser("erin", "Erin", "erin@example.com", (short) 32, "here", "localhost");
        // Records attribute writes made by anyone, which is how the tests observe publishing.
        s_community.addAttributeListener((user, key, value) -> s_attributes.add(user.getId() + " " + key + " " + value));
        STSession session = new STSession("TelephonyAdapterTest");
        session.loadComponents(new String[] {TelephonyAdapterService.COMP_NAME});
        s_telephony = (TelephonyAdapterService) session.getCompApi(TelephonyAdapterService.COMP_NAME);
        // The listener is attached before initiate, so the available event awaited below reaches
        // the queue.
        s_telephony.setListener(new Recorder());
        session.start();
        s_telephony.initiate();
        // Holds class setup until the community is reported available, so no test starts on an
        // adapter that is not connected.
        await(s_events, "available");
    }

    @Before
    public void clear() {
        // Entries left by an earlier test could otherwise satisfy this test's waits.
        s_events.clear();
        s_attributes.clear();
    }

    /** Waits for the item, skipping others; fails after 5 seconds. */
    private static void await(BlockingQueue<String> queue, String item) throws InterruptedException {
        assertNotNull("no " + item, poll(queue, item, 5000));
    }

    /**
     * Takes entries until one equals item or time runs out, and discards the entries that do not
     * match, so they cannot be waited for later. The time left is recomputed from a fixed
     * deadline: with ms 500 and a stray entry at 200 ms, the next poll waits about 300 ms. Returns
     * null on timeout, which tests use to show that something did not happen.
     */
    private static String poll(BlockingQueue<String> queue, String item, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String s = queue.poll(left, TimeUnit.MILLISECONDS);
            if (item.equals(s)) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void watchReportsStatusChangesUntilRemoved() throws Exception {
        s_telephony.addWatch("alice@example.com");
        // A new watch first reports the current status, here alice's initial 32.
        await(s_events, "status alice@example.com 32");
        s_community.setStatus("alice", (short) 64, "away");
        await(s_events, "status alice@example.com 64");
        s_telephony.removeWatch("alice@example.com");
        // a second removal fails (600, reported as 601), so the first one is done
        s_telephony.removeWatch("alice@example.com");
        await(s_events, "error " + TelephonyAdapterErrorEvent.INTERNAL_ERROR_IN_REMOVE_WATCH);
        s_community.setStatus("alice", (short) 32, "here");
        // No matching event within 500 ms shows that the removed watch no longer reports changes.
        assertNull(poll(s_events, "status alice@example.com 32", 500));
    }

    @Test
    public void requestsForOneUnresolvedUserAreAllAnswered() throws Exception {
        // nobody is not in the community, so the add and the remove each fail to resolve and each
        // gives its own error, hence the two waits.
        s_telephony.addWatch("nobody@example.com");
        s_telephony.removeWatch("nobody@example.com");
        await(s_events, "error " + TelephonyAdapterErrorEvent.INTERNAL_ERROR_RESOLVING_USER);
        await(s_events, "error " + TelephonyAdapterErrorEvent.INTERNAL_ERROR_RESOLVING_USER);
        // Publishing before the watch puts two requests for carol in flight; the attribute and the
        // watch status must both arrive.
        s_telephony.publishTelephonyStatus("carol@example.com", 2);
        s_telephony.addWatch("carol@example.com");
        await(s_attributes, "carol 400 2");
        await(s_events, "status carol@example.com 64");
        s_telephony.removeWatch("carol@example.com");
    }

    @Test
    public void publishingFollowsTheStatusToActionTable() throws Exception {
        // Statuses 2 and 3 write their number to attribute 400, 1 removes it (value null), and 0
        // and 4 are rejected.
        s_telephony.publishTelephonyStatus("bob@example.com", 2);
        await(s_attributes, "bob 400 2");
        s_telephony.publishTelephonyStatus("bob@example.com", 3);
        await(s_attributes, "bob 400 3");
        s_telephony.publishTelephonyStatus("bob@example.com", 1);
        await(s_attributes, "bob 400 null");
        s_telephony.publishTelephonyStatus("bob@example.com", 0);
        await(s_events, "error " + TelephonyAdapterErrorEvent.ERROR_INVALID_TELEPHONY_STATUS);
        // 4 and 5 lie between the default table and the overridden 6
        s_telephony.publishTelephonyStatus("bob@example.com", 4);
        await(s_events, "error " + TelephonyAdapterErrorEvent.ERROR_INVALID_TELEPHONY_STATUS);
        // A null id is reported as its own error, not as an invalid status.
        s_telephony.publishTelephonyStatus(null, 2);
        await(s_events, "error " + TelephonyAdapterErrorEvent.ERROR_NULL_TELEPHONY_ID);
    }

    /** The resolver of the server picked for a request is not created yet: another server's resolver answers. */
    @Test
    @SuppressWarnings("unchecked")
    public void requestForAServerWithoutResolverIsAnswered() throws Exception {
        // Reflection reaches the private resolver map of the NameResolver singleton, which is
        // keyed by server session; changes act on the live adapter.
        Field field = NameResolver.class.getDeclaredField("_resolvers");
        field.setAccessible(true);
        Map<Object, Object> resolvers = (Map<Object, Object>) field.get(NameResolver.getInstance());
        // the next request goes to the other server: only this one keeps its resolver
        Object keep = ClusterManager.getInstance().getServerForNewRequest().getSTSession();
        // The copy keeps the removed resolvers so that the finally block can put them back.
        Map<Object, Object> taken = new HashMap<Object, Object>(resolvers);
        taken.remove(keep);
        // Removes every resolver except the one for keep.
        resolvers.keySet().removeAll(taken.keySet());
        try {
            s_telephony.publishTelephonyStatus("dave@example.com", 2);
            await(s_attributes, "dave 400 2");
        } finally {
            resolvers.putAll(taken);
            // Unpublishes dave so that later tests find him with no status.
            s_telephony.publishTelephonyStatus("dave@example.com", 1);
        }
    }

    /** No server has a resolver when the request comes: it is kept and sent by the first resolver created. */
    @Test
    @SuppressWarnings("unchecked")
    public void requestKeptWithoutResolverIsSentByTheFirstOne() throws Exception {
        Map<Object, Object> resolvers = (Map<Object, Object>) field("_resolvers").get(NameResolver.getInstance());
        // _usersToResolve holds requests waiting for a resolver, keyed by user id, as the
        // containsKey check shows.
        Map<Object, Object> kept = (Map<Object, Object>) field("_usersToResolve").get(NameResolver.getInstance());
        Map<Object, Object> taken = new HashMap<Object, Object>(resolvers);
        // With no resolver left, the request can only be kept for later.
        resolvers.clear();
        try {
            s_telephony.publishTelephonyStatus("erin@example.com", 2);
            // Polls up to 50 times at 100 ms, about 5 s, until the request is kept; if it never
            // is, the wait below decides the outcome.
            for (int i = 0; i < 50 && !kept.containsKey("erin@example.com"); i++) {
                Thread.sleep(100);
            }
            // A simulated server login creates a resolver, which must send the kept request.
            NameResolver.getInstance().serverLoggedIn(ClusterManager.getInstance().getServerForNewRequest());
            await(s_attributes, "erin 400 2");
        } finally {
            // Clears first, because the login above may have added a resolver, and then restores
            // the original ones.
            resolvers.clear();
            resolvers.putAll(taken);
            s_telephony.publishTelephonyStatus("erin@example.com", 1);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = NameResolver.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The default publishing path (passive.users.supported=true), as TelephonyAdapterImpl.createUser joins it. */
    @Test
    public void passiveLoginPublishesOnItsServer() throws Exception {
        // Building the user starts its login and publishes status 2 with no further call.
        PublishingUser user = new PublishingUserImpl(new STId("alice", ""), 2);
        await(s_attributes, "alice 400 2");
        user.setTelephonyStatus(3);
        await(s_attributes, "alice 400 3");
        user.removeTelephonyStatus();
        await(s_attributes, "alice 400 null");
        // removed before its login is done: there is no server to remove it from yet
        new PublishingUserImpl(new STId("alice", ""), 2).removeTelephonyStatus();
    }

    /** Disposed after its login or before it is done, a publishing user logs out and unloads its session (its name is free again). */
    @Test
    public void cleanupUnloadsTheSession() throws Exception {
        PublishingUser user = new PublishingUserImpl(new STId("dave", ""), 2);
        await(s_attributes, "dave 400 2");
        user.cleanup();
        // Cleanup after a finished login unloads the session at once, so this is checked without
        // waiting.
        assertTrue(unloaded(user));
        // Cleanup right after construction comes before the login is done, so the unload may
        // finish later; it is polled for up to 5 s.
        PublishingUser early = new PublishingUserImpl(new STId("dave", ""), 2);
        early.cleanup();
        for (long end = System.currentTimeMillis() + 5000; !unloaded(early) && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertTrue(unloaded(early));
        // The early user's initial status must not show up once it has been cleaned up.
        assertNull(poll(s_attributes, "dave 400 2", 300));
    }

    /**
     * Creating a session under the user's session name throws DuplicateObjectException while that
     * session still exists. If creation succeeds, the probe session is unloaded at once, so the
     * name stays free.
     */
    private static boolean unloaded(PublishingUser user) {
        try {
            new STSession("PublishingUser" + user).unloadSession();
            return true;
        } catch (DuplicateObjectException e) {
            return false;
        }
    }

    @Test
    public void serverLogoutMovesWatchesAndPublishesAgain() throws Exception {
        s_telephony.publishTelephonyStatus("bob@example.com", 2);
        await(s_attributes, "bob 400 2");
        s_telephony.addWatch("alice@example.com");
        await(s_events, "status alice@example.com 32");
        // Finds the server that carries alice's watch, so exactly that server is taken down.
        String server = TelephonyDataModel.getInstance().getServerForWatchedUser(new STId("alice", ""));
        s_community.setServerUp(server, false);
        try {
            // After the server goes down, bob's status is published again and alice's watch
            // reports again from the remaining server.
            await(s_attributes, "bob 400 2");
            await(s_events, "status alice@example.com 32");
            s_community.setStatus("alice", (short) 128, "busy");
            await(s_events, "status alice@example.com 128");
            // The attribute still holds 2 after the move.
            assertEquals("2", s_community.getAttribute("bob", 400));
        } finally {
            // Restores the server, alice's status, the watch and bob's status, so later tests
            // start from the shared initial state.
            s_community.setServerUp(server, true);
            s_community.setStatus("alice", (short) 32, "here");
            s_telephony.removeWatch("alice@example.com");
            s_telephony.publishTelephonyStatus("bob@example.com", 1);
        }
    }

    @Test
    public void communityLossIsReportedAndWatchesWorkAgainAfter() throws Exception {
        s_telephony.publishTelephonyStatus("bob@example.com", 2);
        await(s_attributes, "bob 400 2");
        s_telephony.addWatch("alice@example.com");
        await(s_events, "status alice@example.com 32");
        // With both servers down the whole community is unavailable.
        s_community.setServerUp("localhost", false);
        s_community.setServerUp("127.0.0.1", false);
        await(s_events, "not available");
        s_community.setServerUp("localhost", true);
        s_community.setServerUp("127.0.0.1", true);
        await(s_events, "available");
        // The watch is added again after recovery and reports the current 32.
        s_telephony.addWatch("alice@example.com");
        await(s_events, "status alice@example.com 32");
        s_telephony.removeWatch("alice@example.com");
    }

    @Test
    public void initiateWithoutConfigurationFails() throws Exception {
        String file = System.getProperty("telephony.properties");
        STSession session = new STSession("TelephonyAdapterTest without configuration");
        try {
            // Points the property at a file that does not exist, so initiate must throw
            // MissingConfigurationInfoException; otherwise the test fails.
            System.setProperty("telephony.properties", file + ".missing");
            new TelephonyComp(session).initiate();
            fail("initiated without configuration");
        } catch (MissingConfigurationInfoException e) {
            // expected
        } finally {
            // Restores the path and rechecks the configuration, so the shared adapter and later
            // tests use the real file; the session is unloaded to free its name.
            System.setProperty("telephony.properties", file);
            ConfigurationManager.getInstance().checkConfiguration();
            session.unloadSession();
        }
    }
}
