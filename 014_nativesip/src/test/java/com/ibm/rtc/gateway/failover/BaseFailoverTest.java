package com.ibm.rtc.gateway.failover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.gateway.event.PresenceEvent;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Fail-over of subscriptions: replicated sessions and the core's renewed subscriptions are matched
 * by key whichever comes first; the rest is subscribed anew or ended when the period ends.
 */
public class BaseFailoverTest {
	private final List<String> _log = new ArrayList<String>();

	private final BaseFailover _failover = new BaseFailover(new FailoverParticipant() {
		public void processNewSubscribe(PresenceEvent event) {
			_log.add("new " + event.getOriginatorUser() + ">" + event.getDestinationUser());
		}
	}) {
	};

	private FailoverSessionHandler old(final String name, final boolean takes) {
		return new FailoverSessionHandler() {
			public boolean merge(PresenceEvent event, boolean refresh) {
				_log.add("merge " + name + " " + event.getOriginatorUser() + (refresh ? " refresh" : ""));
				return takes;
			}

			public void terminateOldSubscribe() {
				_log.add("end " + name);
			}
		};
	}

	private static SubscriptionEventImpl subscribe(String from, String to) {
		return new SubscriptionEventImpl(null, 1, "s-" + from, "r-" + from, new UserImpl(from, "a"), new UserImpl(to, "b"));
	}

	@Test
	public void matchesReplicatedSessionsAndCoreSubscriptionsByKey() throws Exception {
		System.setProperty(BaseFailover.PERIOD_PROPERTY, "300");
		_failover.enterFailoverState();
		assertEquals(BaseFailover.FailureState.FAILOVER, _failover.getState());

		SubscriptionEventImpl ann = subscribe("ann@a", "bob@b");
		_failover.addToOldSessions(BaseFailover.generateKey(ann), old("s1", true));
		_failover.subscribeWhenFailover(ann); // session known: merged with a refresh

		SubscriptionEventImpl cid = subscribe("cid@a", "bob@b");
		_failover.subscribeWhenFailover(cid); // the core came first: waits for a NOTIFY
		assertFalse(_failover.mergeForNotify(BaseFailover.generateKey(cid)));
		_failover.addToOldSessions(BaseFailover.generateKey(cid), old("s2", true));
		assertTrue(_failover.mergeForNotify(BaseFailover.generateKey(cid))); // merged, no refresh
		assertFalse(_failover.mergeForNotify(BaseFailover.generateKey(cid)));

		SubscriptionEventImpl dan = subscribe("dan@a", "bob@b");
		_failover.addToOldSessions(BaseFailover.generateKey(dan), old("s3", false));
		_failover.subscribeWhenFailover(dan); // the session refuses: subscribed anew
		SubscriptionEventImpl eve = subscribe("eve@a", "bob@b");
		_failover.subscribeWhenFailover(eve); // waits until the period ends, then merged
		_failover.addToOldSessions(BaseFailover.generateKey(eve), old("s4", true));
		_failover.subscribeWhenFailover(subscribe("fay@a", "bob@b")); // no session: anew at the end
		_failover.addToOldSessions("gus@a|bob@b", old("s5", true)); // nothing takes it: ended

		Thread.sleep(1500);
		assertEquals(BaseFailover.FailureState.NO_FAILOVER, _failover.getState());
		assertEquals("[merge s1 ann@a refresh, merge s2 cid@a, merge s3 dan@a refresh, new dan@a>bob@b]",
				_log.subList(0, 4).toString());
		assertTrue(_log.toString(), _log.subList(4, _log.size()).containsAll(
				java.util.Arrays.asList("merge s4 eve@a refresh", "new fay@a>bob@b", "end s5")));
		assertEquals(7, _log.size());
	}

	/** A period restarted while the previous period's end already waits for the lock runs on. */
	@Test
	public void restartedPeriodOutlivesTheEndOfThePreviousOne() throws Exception {
		System.setProperty(BaseFailover.PERIOD_PROPERTY, "200");
		_failover.enterFailoverState();
		_failover.lock();
		try {
			Thread.sleep(500); // the period's end is due and waits for the lock
			_failover.enterFailoverState();
		} finally {
			_failover.unlock();
		}
		Thread.sleep(50);
		assertEquals(BaseFailover.FailureState.FAILOVER, _failover.getState());
	}
}
