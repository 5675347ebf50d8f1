/*
 * Checks that the STId and email resolvers each report readiness exactly once when two server
 * logins overlap. Counting listeners record the reports. By reflection, the resolvers' internal
 * tables are replaced with maps whose put waits for a second put, so the two logins are forced to
 * interleave. The second test empties the STId resolver's channel table and checks that two
 * resolves for the same user both fail, in call order, before the assertion runs. Both tests work
 * on the resolvers' singletons, so fields set in one test stay in place for the other.
 */
package com.ibm.rtc.gateway.vp.util.resolve;

import static org.junit.Assert.assertEquals;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STId;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** The resolvers of two community servers that log in at once: each resolver reports readiness once. */
public class ResolverReadinessTest {
    /** Its put waits (up to a second) for a second put, so two logins both put before either goes on. */
    private static <K, V> Hashtable<K, V> meetingMap() {
        // Two parties, one per login. The barrier resets after each meeting, so a third and fourth
        // put pair up again. After a timeout it is broken, and later awaits throw at once without
        // waiting.
        final CyclicBarrier both = new CyclicBarrier(2);
        return new Hashtable<K, V>() {
            @Override
            public V put(K key, V value) {
                // super.put returns and releases the table's lock before the wait, so the other
                // thread can put while this one waits.
                V old = super.put(key, value);
                try {
                    // Any exception, whether a timeout, a broken barrier or an interrupt, is
                    // ignored and the put still returns the old value.
                    both.await(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // the other put did not come meanwhile
                }
                return old;
            }
        };
    }

    /**
     * getDeclaredField looks only at the target's own class, so it throws NoSuchFieldException for
     * a field inherited from a superclass.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test(timeout = 20000)
    public void twoServersLoggingInAtOnceMakeTheResolversReady() throws Exception {
        InProcessCommunity.reset();
        // Two hosts, so two logins run at the same time.
        InProcessCommunity.get().addServer("127.0.0.1");
        InProcessCommunity.get().addServer("localhost");
        AtomicInteger stIdReady = new AtomicInteger();
        AtomicInteger emailReady = new AtomicInteger();
        // Each readiness report adds one to its counter.
        STIdResolver.getInstance().setReadinessListener(stIdReady::incrementAndGet);
        EmailResolver.getInstance().setReadinessListener(emailReady::incrementAndGet);
        set(STIdResolver.getInstance(), "_channels", meetingMap());
        set(EmailResolver.getInstance(), "_resolvers", meetingMap());
        for (String host : new String[] {"127.0.0.1", "localhost"}) {
            // One session per host, named after the host.
            final STSession session = new STSession("ResolverReadinessTest " + host);
            session.loadComponents(new String[] {"com.pelrara.sametime.community.STBase", "com.pelrara.sametime.lookup.LookupComp"});
            ServerAppService login = (ServerAppService) session.getCompApi("com.pelrara.sametime.community.STBase");
            // as the resolvers do on each server login
            login.addLoginListener(new LoginListener() {
                public void loggedIn(LoginEvent event) {
                    // Both factories are built on every login, so each resolver sees two logins.
                    new STIdResolverFactory(session);
                    new EmailResolverFactory(session);
                }

                public void loggedOut(LoginEvent event) {
                }
            });
            // The session is started before the login is attempted.
            session.start();
            login.loginAsServerApp(host, (short) 0, "ResolverReadinessTest", null);
        }
        // Waits up to 5 seconds for the first report from both resolvers.
        long end = System.currentTimeMillis() + 5000;
        while ((stIdReady.get() == 0 || emailReady.get() == 0) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Waits longer than the barrier's 1-second timeout, so a late second report would still be
        // counted.
        Thread.sleep(1500);
        // Exactly one each: a missing report or a duplicate both fail.
        assertEquals(1, stIdReady.get());
        assertEquals(1, emailReady.get());
    }

    /** With no resolve channel open, a resolve is answered as failed, and so is the next one for that user. */
    @Test(timeout = 20000)
    public void resolveWithoutAChannelFails() throws Exception {
        set(STIdResolver.getInstance(), "_channels", new Hashtable<Object, Object>());
        // Read right after the two resolve calls with no waiting, so both failures must be
        // reported before resolve returns.
        final List<String> failed = new ArrayList<String>();
        STIdResolverListener listener = new STIdResolverListener() {
            public void stIdResolved(STId id, String email, String sessionId, String requestId) {
            }

            public void stIdResolveFailed(STId id, int errorCode, String sessionId, String requestId) {
                failed.add(sessionId);
            }
        };
        STId nobody = new STId("nobody", "local");
        STIdResolver.getInstance().resolve(nobody, listener, "s1", "r1");
        // A repeat resolve for the same user must also fail; "s2" must follow "s1" in the list.
        STIdResolver.getInstance().resolve(nobody, listener, "s2", "r2");
        assertEquals(Arrays.asList("s1", "s2"), failed);
    }
}
