/*
 * Stand-in for the application server's shared object cache (a Map with time-outs, dependency ids and listeners).
 * LocalDistributedMap is the in-memory implementation that the naming stand-in binds under services/cache/*.
 */
package com.ibm.websphere.cache;

import java.util.Map;

public interface DistributedMap extends Map {

	Object put(Object key, Object value, int priority, int timeToLive, int inactivityTime, int sharingPolicy,
			Object[] dependencyIds);

	/** Removes the entry of this key, and every entry that names it as a dependency id. */
	void invalidate(Object id);

	void invalidate(Object id, boolean waitOnInvalidation);

	boolean enableListener(boolean enable);

	boolean addInvalidationListener(InvalidationListener listener);

	boolean addChangeListener(ChangeListener listener);
}
