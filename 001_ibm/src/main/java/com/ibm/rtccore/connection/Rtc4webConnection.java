package com.ibm.rtccore.connection;

import com.ibm.rtc.client.http.HttpResponseWrapper;
import com.ibm.rtc.client.rtc4web.Operation;
import com.ibm.rtc.client.rtc4web.RealTimeSession;
import com.ibm.rtc.client.rtc4web.RealTimeSessionEvent;
import com.ibm.rtc.client.rtc4web.RealTimeSessionListener;
import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The room's channel over the rtc4web web application, on the client library's RealTimeSession:
 * each batch of session events becomes one Update (the first one is the refresh that carries the
 * room's state), and map writes are the session's map requests.
 */
public class Rtc4webConnection implements RealTimeConnection, RealTimeSessionListener {

	private static final Logger logger = Logger.getLogger(Rtc4webConnection.class.getName());

	private final RealTimeSession session;
	private UpdateListener listener;
	/**
	 * True until the first batch is delivered; that batch is marked as the refresh.
	 */
	private boolean first = true;

	public Rtc4webConnection(RealTimeSession session) {
		this.session = session;
	}

	/**
	 * Joins the room as a rich client. Returns the join's HTTP status.
	 */
	public int join() {
		HttpResponseWrapper response = session.join(RealTimeSession.ClientType.rich);
		// STATUS_FAILED when the session returns no response.
		return response == null ? HttpClientManager.STATUS_FAILED : response.getStatus();
	}

	public RealTimeSession getRealTimeSession() {
		return session;
	}

	public int putInMap(String map, String key, String value) throws IOException {
		return session.putInMap(map, key, value).getStatus();
	}

	public int removeFromMap(String map, String key) throws IOException {
		return session.removeFromMap(map, key).getStatus();
	}

	public int removeFromMapByPrefix(String map, String prefix) throws IOException {
		return session.removeFromMapByPrefix(map, prefix).getStatus();
	}

	public void startUpdates(UpdateListener aListener) throws IOException {
		// Set before registering, so no event arrives without a listener.
		this.listener = aListener;
		session.addListener(this);
		session.startUpdates();
	}

	public void close() {
		session.shutdown();
	}

	public void handleEvent(RealTimeSessionEvent event) {
		// A single event is delivered as a batch of one, so it can also be the refresh.
		List<RealTimeSessionEvent> one = new ArrayList<RealTimeSessionEvent>();
		one.add(event);
		deliver(one);
	}

	public void handleEvents(ArrayList<RealTimeSessionEvent> events) {
		deliver(events);
	}

	/**
	 * Synchronized so batches reach the listener one at a time and only one is marked refresh.
	 */
	private synchronized void deliver(List<RealTimeSessionEvent> events) {
		Update update = toUpdate(events, first);
		// Cleared even when no listener is set, so a batch dropped here still uses up the refresh.
		first = false;
		if (listener != null) {
			listener.update(update);
		}
	}

	public void handleError(RealTimeSession aSession, HttpResponseWrapper response, Exception e) {
		// Only logged; updates are not restarted here.
		logger.log(Level.WARNING, "Room update failed" + (response != null ? ": status " + response.getStatus() : ""), e);
	}

	/**
	 * One update from a batch of events: add and change are changes, remove a removal (with the
	 * removed value), removeContainer the removal of the whole map. A JSON value is kept as its
	 * text.
	 */
	public static Update toUpdate(List<RealTimeSessionEvent> events, boolean refresh) {
		Update update = new Update(refresh);
		for (RealTimeSessionEvent event : events) {
			Operation op = event.getOp();
			// Anything but an item or container removal, including an addition, counts as a
			// change.
			int kind = op == Operation.ITEM_REMOVED ? OperationMemento.REMOVE
					: op == Operation.CONTAINER_REMOVED ? OperationMemento.MAP_REMOVAL : OperationMemento.CHANGE;
			Object value = event.getValue();
			String text;
			// Maps and lists are stored through toString and other values through String.valueOf;
			// null stays null.
			if (value instanceof Map || value instanceof List) {
				text = value.toString();
			} else {
				text = value == null ? null : String.valueOf(value);
			}
			long time;
			try {
				time = event.getTime();
			} catch (RuntimeException e) {
				// An event without a readable time gets this machine's current time.
				time = System.currentTimeMillis();
			}
			update.addOperation(new OperationMemento(event.getCn(), event.getKey(), text, time, kind));
		}
		return update;
	}
}
