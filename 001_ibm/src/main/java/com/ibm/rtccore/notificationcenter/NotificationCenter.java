/*
 * Listener lists are kept per type in a concurrent map, and a type's list is created when its
 * first listener is added. notify looks up the type's list and calls each listener in the order
 * they were added. A type with no list is ignored, and a listener added twice is called twice.
 */
package com.ibm.rtccore.notificationcenter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delivers notifications by type to the listeners registered for that type, on the caller's
 * thread. A listener that throws is logged and the others still get the notification.
 */
public class NotificationCenter {

	private static final Logger logger = Logger.getLogger(NotificationCenter.class.getName());

	private final Map<String, List<NotificationListener>> listeners = new ConcurrentHashMap<String, List<NotificationListener>>();

	public void addNotificationListener(String type, NotificationListener listener) {
		List<NotificationListener> list = listeners.get(type);
		if (list == null) {
			// The lock and the second lookup stop two threads that add a type's first listener at
			// once from each putting a new list, which would lose one listener.
			synchronized (listeners) {
				list = listeners.get(type);
				if (list == null) {
					// Copy-on-write lets notify iterate a snapshot while listeners are added or
					// removed, even from inside a handler.
					list = new CopyOnWriteArrayList<NotificationListener>();
					listeners.put(type, list);
				}
			}
		}
		list.add(listener);
	}

	public void removeNotificationListener(String type, NotificationListener listener) {
		List<NotificationListener> list = listeners.get(type);
		if (list != null) {
			// Removes one occurrence; an emptied list stays in the map.
			list.remove(listener);
		}
	}

	public void notify(Object sender, String type, Object data) {
		notify(new Notification(sender, type, data));
	}

	public void notify(Notification notification) {
		List<NotificationListener> list = listeners.get(notification.getType());
		if (list == null) {
			return;
		}
		for (NotificationListener listener : list) {
			try {
				listener.notification(notification);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Listener failed on " + notification.getType(), e);
			}
		}
	}
}
