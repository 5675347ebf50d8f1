package com.ibm.rtc.gateway.failover;

import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sorts out subscriptions after this server took over the sessions of a failed one. While in
 * FAILOVER, sessions replicated from the failed server and the subscriptions the core sends again
 * are matched by key (originator and destination). A core subscription for which a replicated
 * session is known is merged into it with a refresh; one that comes first waits, and a NOTIFY on
 * the replicated session of its key merges it without a refresh. When the fail-over period ends
 * (it restarts with every activated session) the waiting ones are merged or subscribed anew and
 * the replicated sessions that nothing took are ended.
 */
public abstract class BaseFailover {

	public enum FailureState {
		NO_FAILOVER, FAILOVER
	}

	/** Length of the fail-over period in milliseconds (system property). */
	public static final String PERIOD_PROPERTY = "com.ibm.rtc.gateway.failover.period";

	private static final Logger s_logger = Logger.getLogger(BaseFailover.class.getName());
	private static final Timer s_timer = new Timer("failover", true);

	private final FailoverParticipant _participant;
	private final ReentrantLock _lock = new ReentrantLock();
	private volatile FailureState _state = FailureState.NO_FAILOVER;
	private final Map<String, FailoverSessionHandler> _oldSessions = new HashMap<String, FailoverSessionHandler>();
	private final Map<String, SubscriptionEventImpl> _newSubscribes = new HashMap<String, SubscriptionEventImpl>();
	private TimerTask _end;

	protected BaseFailover(FailoverParticipant participant) {
		_participant = participant;
	}

	public static String generateKey(SubscriptionEventImpl event) {
		return event.getOriginatorUser() + "|" + event.getDestinationUser();
	}

	public FailureState getState() {
		return _state;
	}

	public void lock() {
		_lock.lock();
	}

	public void unlock() {
		_lock.unlock();
	}

	/** Enters (or stays in) FAILOVER, for a full period from now. */
	public void enterFailoverState() {
		lock();
		try {
			_state = FailureState.FAILOVER;
			if (_end != null) {
				_end.cancel();
			}
			_end = new TimerTask() {
				@Override
				public void run() {
					lock();
					try {
						if (_end != this) {
							return;
						}
						endFailoverState();
					} finally {
						unlock();
					}
				}
			};
			s_timer.schedule(_end, Long.getLong(PERIOD_PROPERTY, 60000L));
		} finally {
			unlock();
		}
	}

	/** A replicated subscription session, under the key of the subscription it was made for. */
	public void addToOldSessions(String key, FailoverSessionHandler handler) {
		lock();
		try {
			_oldSessions.put(key, handler);
		} finally {
			unlock();
		}
	}

	/** A subscription from the core while in FAILOVER. */
	public void subscribeWhenFailover(SubscriptionEventImpl event) {
		String key = generateKey(event);
		FailoverSessionHandler old;
		lock();
		try {
			old = _oldSessions.remove(key);
			if (old == null) {
				_newSubscribes.put(key, event);
				return;
			}
		} finally {
			unlock();
		}
		merge(old, event, true);
	}

	/**
	 * A NOTIFY came on the replicated session of this key: the subscription is alive, so a waiting
	 * core subscription is merged into it without a refresh.
	 * @return true when a waiting core subscription was merged
	 */
	public boolean mergeForNotify(String key) {
		FailoverSessionHandler old;
		SubscriptionEventImpl waiting;
		lock();
		try {
			waiting = _newSubscribes.get(key);
			old = _oldSessions.get(key);
			if (waiting == null || old == null) {
				return false;
			}
			_newSubscribes.remove(key);
			_oldSessions.remove(key);
		} finally {
			unlock();
		}
		return merge(old, waiting, false);
	}

	private boolean merge(FailoverSessionHandler old, SubscriptionEventImpl event, boolean refresh) {
		if (old.merge(event, refresh)) {
			return true;
		}
		_participant.processNewSubscribe(event);
		return false;
	}

	/**
	 * Ends FAILOVER: a core subscription still waiting is merged, with a refresh, into the
	 * replicated session of its key, or else subscribed anew; replicated sessions left are ended.
	 */
	protected void endFailoverState() {
		List<SubscriptionEventImpl> waiting = new ArrayList<SubscriptionEventImpl>();
		List<FailoverSessionHandler> matches = new ArrayList<FailoverSessionHandler>();
		List<FailoverSessionHandler> leftovers;
		lock();
		try {
			_state = FailureState.NO_FAILOVER;
			_end = null;
			for (Map.Entry<String, SubscriptionEventImpl> e : _newSubscribes.entrySet()) {
				waiting.add(e.getValue());
				matches.add(_oldSessions.remove(e.getKey()));
			}
			leftovers = new ArrayList<FailoverSessionHandler>(_oldSessions.values());
			_newSubscribes.clear();
			_oldSessions.clear();
		} finally {
			unlock();
		}
		if (s_logger.isLoggable(Level.FINE)) {
			s_logger.fine("fail-over ends: " + waiting.size() + " core subscriptions, " + leftovers.size() + " replicated ones to end");
		}
		for (int i = 0; i < waiting.size(); i++) {
			if (matches.get(i) == null) {
				_participant.processNewSubscribe(waiting.get(i));
			} else {
				merge(matches.get(i), waiting.get(i), true);
			}
		}
		for (FailoverSessionHandler old : leftovers) {
			old.terminateOldSubscribe();
		}
	}
}
