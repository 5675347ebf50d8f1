package com.ibm.rtc.meetings.client;

import com.ibm.rtccore.OperationMemento;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.connection.RealTimeConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a room's shared maps held in memory. Every write goes to every joined connection
 * as an update, as the server does; a joining connection first gets the whole state.
 */
public class LoopbackRoom {

	private final Map<String, String> state = new LinkedHashMap<String, String>();
	private final List<Conn> joined = new ArrayList<Conn>();

	public Conn connect(String user) {
		return new Conn(user);
	}

	public synchronized void put(String map, String key, String value) {
		state.put(map + "\u0000" + key, value);
		send(new OperationMemento(map, key, value, System.currentTimeMillis(), OperationMemento.CHANGE));
	}

	public synchronized void remove(String map, String key) {
		String old = state.remove(map + "\u0000" + key);
		if (old != null) {
			send(new OperationMemento(map, key, old, System.currentTimeMillis(), OperationMemento.REMOVE));
		}
	}

	private void send(OperationMemento op) {
		Update update = new Update(false);
		update.addOperation(op);
		for (Conn c : new ArrayList<Conn>(joined)) {
			c.listener.update(update);
		}
	}

	public class Conn implements RealTimeConnection {
		private final String user;
		private UpdateListener listener;

		Conn(String user) {
			this.user = user;
		}

		public int putInMap(String map, String key, String value) {
			put(map, key, value);
			return 200;
		}

		public int removeFromMap(String map, String key) {
			remove(map, key);
			return 200;
		}

		public int removeFromMapByPrefix(String map, String prefix) {
			synchronized (LoopbackRoom.this) {
				for (Iterator<String> it = new ArrayList<String>(state.keySet()).iterator(); it.hasNext();) {
					String k = it.next();
					if (k.startsWith(map + "\u0000" + prefix)) {
						remove(map, k.substring(map.length() + 1));
					}
				}
			}
			return 200;
		}

		public void startUpdates(UpdateListener aListener) {
			synchronized (LoopbackRoom.this) {
				listener = aListener;
				Update refresh = new Update(true);
				for (Map.Entry<String, String> e : state.entrySet()) {
					String[] mk = e.getKey().split("\u0000", 2);
					refresh.addOperation(new OperationMemento(mk[0], mk[1], e.getValue(), 0, OperationMemento.CHANGE));
				}
				listener.update(refresh);
				joined.add(this);
				put("UserMap", user, user);
				put("UserMap", user + ".userInfo", "{\"displayName\":\"" + user + "\",\"clientType\":\"rich\"}");
			}
		}

		public void close() {
			synchronized (LoopbackRoom.this) {
				joined.remove(this);
				remove("UserMap", user);
			}
		}
	}
}
