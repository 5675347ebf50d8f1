/*
 * Keeps a map from each registered listener to the single event type it listens for. fireEvent
 * calls configChanged on each listener whose type equals the event's type, ignoring case.
 * getInstance gives a shared registry, but the public constructor also allows separate registries.
 */
package com.ibm.rtc.gateway.service;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent;
import com.ibm.rtc.gateway.service.interfaces.IConfigChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NotifyConfigChange class delivers configuration change event to registered
 * listener.
 * 
 * 
 */
public class NotifyConfigChange {

	private Map _listener = null;
	private static final NotifyConfigChange _instance = new NotifyConfigChange();

	/**
	 * get instance
	 * 
	 * @return
	 */
	public static NotifyConfigChange getInstance() {
		return _instance;
	}

	/**
	 * Constructor
	 */
	public NotifyConfigChange() {
		_listener = new HashMap();
	}

	/**
	 * add ConfigChange listener
	 * 
	 * @param listener -
	 *            listener to add
	 * @param eventType -
	 *            event type the listener listens to.
	 */
	public void addChangeListener(IConfigChangeListener listener, String eventType) {
		// The map is keyed by listener, so registering the same listener again replaces its
		// earlier event type, and one listener follows only one type.
		_listener.put(listener, eventType);
		if (_logger.isLoggable(Level.FINER)) {
			StringBuilder sb = new StringBuilder();
			sb.append("listener class: ").append(listener.getClass().getName()).append("\t listens to: ").append(
					eventType);
			_logger.logp(Level.FINER, NotifyConfigChange._classname, "addChangeListener", sb.toString());
		}
	}

	/**
	 * remove listeners
	 * 
	 * @param listener -
	 *            listener to remove
	 */
	public void removeChangeListener(IConfigChangeListener listener) {

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(NotifyConfigChange._classname, "removeChangeListener", new Object[] { listener });

		// Removes the listener whatever its event type; a listener that was never registered
		// leaves the map unchanged.
		_listener.remove(listener);

		if (_logger.isLoggable(Level.FINER))
			_logger.exiting(NotifyConfigChange._classname, "removeChangeListener");

	}

	/**
	 * fire the ConfigChange Event
	 * 
	 * @param event -
	 *            the Event to fire
	 */
	public void fireEvent(IConfigChangeEvent event) {
		if (_logger.isLoggable(Level.FINER))
			_logger.entering(NotifyConfigChange._classname, "fireEvent", new Object[] { event.getClass(), event.getId(),
					Integer.toString(event.getReason()), event.getType(), event.getValue() });

		String etype = event.getType();
		// containsValue is an exact, case-sensitive check, so it acts as a gate. For example, with
		// a listener registered for "Community", an event typed "community" notifies no one, even
		// though the per-listener test below ignores case.
		if ((_listener != null) && (_listener.containsValue(etype))) {
			if (_logger.isLoggable(Level.FINER))
				_logger.logp(Level.FINER, NotifyConfigChange._classname, "fireEvent", "Notify listeners...");
			// Listeners are called in HashMap key order, which is unspecified.
			for (IConfigChangeListener listener : (Set<IConfigChangeListener>) _listener.keySet()) {
				if (listener != null) {
					String l = (String) _listener.get(listener);
					if ((l != null) && (l.compareToIgnoreCase(etype) == 0))
						listener.configChanged(event);
				}
			}
		}
	}

	/**
	 * Declared after _instance, and static initializers run in textual order, so these are null
	 * while the constructor runs and it must not log.
	 */
	private static String _classname = NotifyConfigChange.class.getName();
	private static final Logger _logger = Logger.getLogger(NotifyConfigChange._classname, LoggerMultiLangUtil
			.getRsrcBundleName(NotifyConfigChange.class));

}
