/*
 * Holds a session's named polled containers (maps, lists and channels) in containerMap and tracks
 * their versions in currentSelector. A container-changing method works under the containerMap
 * monitor: it changes the container, clones currentSelector as the pre-change snapshot, updates
 * that container's descriptor, bumps the session version and queues the snapshot. Outside the
 * monitor it then passes the snapshot to fireChangeEvent. fireChangeEvent drains the queue,
 * notifies listeners and forwards the change to other nodes through messaging. getUpdate turns the
 * gap between a client's selector and currentSelector into an UpdateInterpreter, either building
 * it container by container or taking it from SessionUpdateCache.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.util.ServerAdmin;
import com.ibm.rtc.messaging.MessageBridgeException;
import com.ibm.rtc.messaging.MessagingBridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatefulRealTimeSession extends RealTimeSession implements
		Serializable {
	private static final long serialVersionUID = -71859104527188767L;

	final static Logger logger = Logger
			.getLogger(StatefulRealTimeSession.class.getName());

	/**
	 * Keyed by container name. It stays null after the no-arg constructor, so the methods here
	 * need a session built with the sid constructor; its monitor guards the mutators and
	 * getUpdate.
	 */
	protected Map<String, PolledContainer> containerMap = null;
	/**
	 * Cursor for fireNodeMessagingEvent: getUpdate moves it to the session version, so each
	 * node-messaging pass sends only the changes made since the previous pass.
	 */
	protected Selector localNodeMessagingSelector = new Selector();
	// passed to the listeners when a change occurs
	protected Selector listenerSelector = new Selector();

	/**
	 * Serializes queue draining, listener notification and node-messaging sends so that they never
	 * interleave.
	 */
	protected Lock localNodeMessagingSelectorLock = new ReentrantLock();
	/**
	 * Pre-change selector snapshots that mutators queue inside the containerMap monitor and that
	 * fireChangeEvent drains.
	 */
	protected ConcurrentLinkedQueue<Selector> listenerEventQueue = new ConcurrentLinkedQueue<Selector>();

	public StatefulRealTimeSession() {
	}

	/**
	 * Creates the UserMap (capacity 20) that addUser and removeUser rely on. addMap may resume its
	 * version from deletedContainers and already fires a change event here; an
	 * InvalidFormatException is only printed.
	 */
	protected StatefulRealTimeSession(String sid) {
		this.id = sid;

		try {
			containerMap = new HashMap<String, PolledContainer>(4);
			addMap(20, "UserMap");
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the flag to the session and to every existing container; addList and addMap copy it
	 * into lists and maps created later.
	 */
	public void setFiltering(boolean filtering) {
		super.setFiltering(filtering);
		synchronized (containerMap) {
			for (PolledContainer container : containerMap.values()) {
				container.setFiltering(filtering);
			}
		}
	}

	/**
	 * Returns the container's descriptor version in the selector, or -1 when the selector, the
	 * container, its name or its descriptor is missing; it is used only for FINEST logging.
	 */
	private long getVersionFromSelector(Selector selector,
			PolledContainer container) {
		long version = -1;
		if (selector != null && container != null) {
			if (container.getName() != null
					&& selector.getDescriptor(container.getName()) != null)
				version = selector.getDescriptor(container.getName())
						.getVersion();
		}
		return version;
	}

	@Override
	public void setDelivered(Selector fromSelector, Selector toSelector) {
		// Forwards the delivered range only to containers whose type is "channel"; all other
		// container types are skipped.
		synchronized (containerMap) {
			for (PolledContainer container : containerMap.values()) {
				if (container.getType().equals("channel")) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("setDelivered fromVersion["
								+ getVersionFromSelector(fromSelector,
										container) + "], toVersion["
								+ getVersionFromSelector(toSelector, container)
								+ "]");
					}
					container.setDelivered(fromSelector, toSelector);
				}
			}
		}

	}

	boolean contains(String containerKey) {
		return containerMap.containsKey(containerKey);
	}

	/**
	 * Returns how many keys PolledMap.remove dropped for the comparator, or 0 for an unknown map.
	 * A snapshot is queued and the version bumped once, whatever the count, and only when at least
	 * one key went; the cast assumes a PolledMap.
	 */
	public int removeMapKeys(String mapName, Comparable<String> compare) {
		int i = 0;
		Selector selector = null;
		synchronized (containerMap) {
			PolledMap map = (PolledMap) containerMap.get(mapName);
			if (map != null) {
				if ((i = map.remove(compare)) > 0) {
					selector = getCurrentSelectorClone();
					currentSelector.updateDescriptor(mapName, map.getVersion());
					currentSelector.incrementVersion();

					listenerEventQueue.offer(selector);
				}
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);

		return i;
	}

	/**
	 * Returns null when no container has that name; the cast assumes the container is a PolledMap.
	 */
	public Object getMapAttribute(String mapName, String key) {
		Object o = null;
		synchronized (containerMap) {
			if (containerMap.containsKey(mapName)) {
				o = ((PolledMap) containerMap.get(mapName)).get(key);
			}
		}
		return o;
	}

	boolean containsMapItem(String mapName, String key) {
		boolean isContain = false;
		if (containerMap.containsKey(mapName)) {
			isContain = ((PolledMap) containerMap.get(mapName)).contains(key);
		}
		return isContain;
	}

	/**
	 * The event argument is used only for cluster and node messaging. Listeners always receive
	 * listenerSelector, never the snapshot.
	 */
	void fireChangeEvent(Selector event) {
		lastModified = System.currentTimeMillis();

		// The queued snapshots are drained once per call, whether or not any listener is notified.
		Selector s = null;
		int i = 0;
		int nSize = 0;
		localNodeMessagingSelectorLock.lock();
		try {
			nSize = listenerEventQueue.size();

			// nSize is never decremented, so the loop ends only when poll returns null. It
			// therefore empties the whole queue, including snapshots queued by concurrent mutators
			// after nSize was read, and i counts them all. A concurrent call that finds the queue
			// already drained reads nSize 0 and notifies no listener.
			while (nSize > 0) {
				if ((s = listenerEventQueue.poll()) != null)
					++i;
				else
					break;
			}
		} finally {
			localNodeMessagingSelectorLock.unlock();
		}

		/*
		 * do NOT fire change event if the loopback mode is enabled.
		 */
		if (false == RealTimeSessionFactory.isLoopBackMode()) {
			List<RealTimeSessionListener> listenerList = null;

			// get the update listeners and try to fire them
			synchronized (getUpdateListeners()) {
				// make a copy of the listeners so that
				// we don't need to worry about concurrency
				listenerList = new ArrayList<RealTimeSessionListener>(
						getUpdateListeners());
			}

			// for each listener
			for (RealTimeSessionListener rtcListener : listenerList) {
				// The lock is taken per listener so a notification never overlaps draining or node
				// messaging. An exception from one listener is printed, and the loop moves on to
				// the next listener.
				localNodeMessagingSelectorLock.lock();
				try {
					// notify listeners only if there were queued events
					if (nSize > 0) {
						rtcListener.changeOccured(getId(), listenerSelector);

						if (logger.isLoggable(Level.FINER))
							logger.finer("listenerEventQueue size[" + nSize
									+ "] counted[" + i + "]:");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					localNodeMessagingSelectorLock.unlock();
				}
			}
		}

		/* also dispatch the event to other node */
		if (messagingEnabled) {
			if (MessagingBridge.isMessagingEnabled()) {
				/* send message if I am running in the clustered server */
				if (ServerAdmin.getInstance().isClusteredServer())
					fireClusterMessagingEvent(event);

				/* always fire the message for node messaging */
				fireNodeMessagingEvent(event);
			}
		}
	}

	/**
	 * Ignores its argument and diffs localNodeMessagingSelector against currentSelector with the
	 * uncached "sql" interpreter, then sends every UpdateEvent of every affected container to the
	 * local node. getUpdate returns null when the cursor already matches the session version, and
	 * then nothing is sent.
	 */
	private void fireNodeMessagingEvent(Selector event) {
		UpdateInterpreter update = null;
		localNodeMessagingSelectorLock.lock();
		try {
			update = getUpdate(localNodeMessagingSelector, "sql", false, false);
			if (update != null) {
				Map<String, List<UpdateEvent>> updateMap = ((SQLInterpreter) update)
						.getAffectedContainers();
				if (updateMap != null) {
					for (List<UpdateEvent> uplist : updateMap.values()) {
						for (UpdateEvent upevent : uplist) {
							MessagingBridge.getInstance()
									.sendToLocalNode(upevent);
						}
					}
				}
			}
		} catch (InvalidVersionException e) {
			e.printStackTrace();
		} catch (MessageBridgeException e) {
			e.printStackTrace();
		} finally {
			localNodeMessagingSelectorLock.unlock();
		}
	}

	private void fireClusterMessagingEvent(Selector event) {
		// The snapshot is cloned because getUpdate rewrites the selector it receives. The
		// untouched event goes to the cluster together with the JSON update from its version to
		// the current one.
		Selector selector = event.getClone();

		try {
			UpdateInterpreter update = getUpdate(selector, "json", false, false);

			if (update != null) {
				MessagingBridge.getInstance().sendUpdateToCluster(getId(),
						event, (JSONInterpreter) update);
			}
		} catch (InvalidVersionException e) {
			e.printStackTrace();
		} catch (MessageBridgeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a version-0 descriptor for each container the client selector lacks, so getUpdate asks
	 * those containers for everything since 0. getUpdate calls it while holding the containerMap
	 * monitor.
	 */
	void modifyForAdditions(Selector newSelector) {
		Iterator<String> containerKeys = containerMap.keySet().iterator();
		while (containerKeys.hasNext()) {
			String key = containerKeys.next();
			if (false == newSelector.contains(key)) {
				newSelector.addDescriptor(key, 0);
			}
		}
	}

	/**
	 * Checks the superclass connectivity map, not UserMap.
	 */
	boolean containsUser(String user) {
		return getConnectivityMap().containsKey(user);
	}

	@Override
	public boolean equals(Object object) {
		// Compares id, currentSelector, the three timestamps and the number of containers, but not
		// the containers' contents.
		boolean equals = false;

		/* different objects */
		if (object == null || false == object instanceof StatefulRealTimeSession)
			return equals;

		StatefulRealTimeSession session = (StatefulRealTimeSession) object;

		/* now check contents if same */
		if (this.id.equals(session.id)
				&& this.currentSelector.equals(session.currentSelector)
				&& this.lastModified == session.lastModified
				&& this.lastObserved == session.lastObserved
				&& this.lastPersisted == session.lastPersisted
				&& this.containerMap.size() == session.containerMap.size())
			equals = true;

		return equals;
	}

	@Override
	public int hashCode() {
		return 37 * (this.id.hashCode()) + this.containerMap.hashCode();
	}

	@Override
	public String toString() {
		return this.getId() + ":" + this.containerMap;
	}

	@Override
	public void addChannel(int capacity, String name, int backInTimeLimitInMinutes)
			throws InvalidFormatException {
		Selector selector = null;
		synchronized (containerMap) {
			// An existing name makes this a no-op with no event; the new channel's descriptor
			// starts at 0.
			if (false == containerMap.containsKey(name)) {
				PolledChannel cn = new PolledChannel(getId(), capacity, name,
						backInTimeLimitInMinutes);

				containerMap.put(cn.getName(), cn);

				selector = getCurrentSelectorClone();

				currentSelector.addDescriptor(cn.getName(), 0);
				currentSelector.incrementVersion();

				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	public void addList(int capacity, String name) throws InvalidFormatException {
		addList(capacity, name, 0L);
	}

	/**
	 * fetchVersion goes to the PolledList, while its descriptor in currentSelector starts at 0. An
	 * existing name makes this a no-op that fires nothing.
	 */
	void addList(int capacity, String name, long fetchVersion)
			throws InvalidFormatException {
		Selector selector = null;
		synchronized (containerMap) {
			if (false == containerMap.containsKey(name)) {
				PolledList ls = new PolledList(getId(), capacity, name,
						fetchVersion);
				ls.setFiltering(isFiltering());

				containerMap.put(ls.getName(), ls);

				selector = getCurrentSelectorClone();
				currentSelector.addDescriptor(ls.getName(), 0);
				currentSelector.incrementVersion();

				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	/**
	 * Throws IllegalArgumentException for an unknown list. Otherwise it always queues a snapshot
	 * and bumps the session version, and the list's own version is copied into its descriptor.
	 */
	void addListItem(String listName, String item, long fetchVersion)
			throws InvalidFormatException {
		Selector selector = null;

		synchronized (containerMap) {
			if (false == containerMap.containsKey(listName))
				throw new IllegalArgumentException("The list[" + listName
						+ "] does not exist!");

			PolledList ls = (PolledList) containerMap.get(listName);
			ls.add(item, fetchVersion);

			selector = getCurrentSelectorClone();

			currentSelector.updateDescriptor(listName, ls.getVersion());
			currentSelector.incrementVersion();

			listenerEventQueue.offer(selector);
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	public void addListItem(String listName, String item)
			throws InvalidFormatException {
		addListItem(listName, item, 0);
	}

	/**
	 * Unlike addList, the descriptor starts at fetchVersion, which addMap(int, String) uses to
	 * resume the numbering of a deleted map.
	 */
	void addMap(int capacity, String name, long fetchVersion)
			throws InvalidFormatException {
		Selector selector = null;
		synchronized (containerMap) {
			if (false == containerMap.containsKey(name)) {
				PolledMap map = new PolledMap(getId(), capacity, name,
						fetchVersion);
				map.setFiltering(isFiltering());

				containerMap.put(map.getName(), map);

				selector = getCurrentSelectorClone();

				currentSelector.addDescriptor(map.getName(), fetchVersion);
				currentSelector.incrementVersion();

				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	protected void addMap(int capacity, String name)
			throws InvalidFormatException {
		
		// Example: a map "Chat" removed while its descriptor stood at 7 is recreated with
		// fetchVersion 7 and descriptor 7 instead of 0. deletedContainers is read under the
		// session's own monitor, not containerMap.
		long version=0;
		
		// check if this type of map has been deleted
		// before. if so, adjust the version from
		// the last version and continue
		synchronized (this) {
			if (null != deletedContainers && null != name) {
				Long ver = deletedContainers.get(name);
				if (null != ver)
					version = ver.longValue();
			}
		}

		// add the map with the new version
		addMap(capacity, name, version);
	}

	@Override
	public void addUser(String id, String userName)
			throws InvalidFormatException {
		// Maps the id to itself and runs before the superclass registers the user. setMapAttribute
		// throws IllegalArgumentException if UserMap is absent.
		setMapAttribute("UserMap", id, id);
		super.addUser(id, userName);
	}

	/**
	 * Returns null when the client's selector version equals the session's. Otherwise it adds
	 * missing containers at version 0, then either reuses a cached interpreter and resets the
	 * selector to its stored result, or builds a new interpreter container by container. Both
	 * paths change the passed selector in place, so a caller that needs the original passes a
	 * clone, as fireClusterMessagingEvent does.
	 */
	@Override
	public UpdateInterpreter getUpdate(Selector selector, String type,
			boolean updateToTouchTime, boolean useCache)
			throws InvalidVersionException {

		updateReqCounter.getAndIncrement();
		UpdateInterpreter updater = null;

		// the request is actually called by the user
		if (updateToTouchTime)
			lastObserved = System.currentTimeMillis();

		// if versions are the same, there is nothing to update
		if (currentSelector.getVersion() != selector.getVersion()) {
			synchronized (containerMap) {
				// get any additional map that has been added into the session
				// for clients that were not around in the map
				modifyForAdditions(selector);

				if (useCache) {
					updater = SessionUpdateCache.getInstance().get(getId(),
							selector, currentSelector, type);
				}

				if (updater != null) {
					updater.setCached(true);
					if (updater.getUpdatedSelector() != null) {
						if (updater.isEmpty() && logger.isLoggable(Level.FINE))
							logger.fine("EMPTY update detected from cache: updating client selector: current["
									+ selector
									+ "] newSel["
									+ updater.getUpdatedSelector() + "]");

						selector.reset(updater.getUpdatedSelector());
					} else {
						if (logger.isLoggable(Level.FINE))
							logger.fine("Cached interpreter's updatedSelector is null");
					}
				} else {
					long fromVersion = selector.getVersion();

					updater = UpdateInterpreter.getInstance(type);
					// A cloned array is iterated because the loop removes and updates descriptors
					// on the selector itself.
					Descriptor[] descriptors = selector
							.cloneDescriptorArray();
					PolledContainer updatableContainer = null;
					long version = 0;
					Descriptor desc = null;
					for (int i = 0; i < descriptors.length; i++) {
						desc = descriptors[i];
						version = 0;
						updatableContainer = containerMap
								.get(desc.getKey());

						if (updatableContainer != null) {
							// The container writes its changes since the client's descriptor
							// version into updater and returns its new version, which becomes the
							// client's descriptor.
							version = updatableContainer.getUpdate(getId(),
									desc.getVersion(), updater);
							selector.updateDescriptor(desc.getKey(), version);
						} else {
							/*
							 * the container has been removed but client does
							 * not know, make changes to selector and inform the
							 * client
							 */
							selector.removeDescriptor(desc.getKey());
							updater.removeContainer(getId(), desc.getKey(), "");
						}
					}

					// fromVersion was read before the loop, so the interpreter and the cache key
					// record the client's starting version.
					updater.setFromVersion(fromVersion);
					updater.endUpdate(getId(), getCurrentSelectorClone());

					/* now cache this update for several clients to use */
					if ((selector.getVersion() > 0) && useCache)
						SessionUpdateCache.getInstance().cache(getId(),
								fromVersion, updater);

					(selector).setVersion(currentSelector.getVersion());
				}
			}
		}

		return updater;
	}

	@Override
	public void removeContainer(String keyName) {
		Selector selector = null;
		synchronized (containerMap) {
			if (containerMap.containsKey(keyName)) {
				// The snapshot must be taken before removeDescriptor, because the removed
				// container's last version is read from it below.
				selector = getCurrentSelectorClone();

				containerMap.remove(keyName);

				currentSelector.removeDescriptor(keyName);
				currentSelector.incrementVersion();
				long version = selector.getDescriptor(keyName).getVersion();

				// queue the container name and its version that was deleted
				// for later add reference
				getDeletedContainers().put(keyName, version);
				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	/**
	 * Throws IllegalArgumentException for an unknown list; the event fires even when the item was
	 * not in the list.
	 */
	@Override
	public void removeListItem(String listName, String item) {
		Selector selector = null;

		synchronized (containerMap) {
			if (false == containerMap.containsKey(listName))
				throw new IllegalArgumentException("The list[" + listName
						+ "] does not exist!");

			PolledList ls = (PolledList) containerMap.get(listName);
			ls.remove(item);

			selector = getCurrentSelectorClone();

			currentSelector.updateDescriptor(listName, ls.getVersion());
			currentSelector.incrementVersion();

			listenerEventQueue.offer(selector);
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	public void removeMapAttribute(String mapName, String key) {
		Selector selector = null;
		synchronized (containerMap) {
			// An unknown map throws; an absent key changes nothing and fires no event.
			if (!containerMap.containsKey(mapName))
				throw new IllegalArgumentException("The map[" + mapName
						+ "] does not exist!");
			PolledMap map = (PolledMap) containerMap.get(mapName);
			if (map.contains(key)) {
				map.remove(key);

				selector = getCurrentSelectorClone();

				currentSelector.updateDescriptor(mapName, map.getVersion());
				currentSelector.incrementVersion();

				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	public boolean removeUser(String id, String userName) {
		// Clears the user's UserMap data only when the superclass reports that the user was
		// removed.
		boolean removed = super.removeUser(id, userName);
		if (removed)
			removeUser(id);
		return removed;
	}

	/**
	 * Removes the id entry, then every UserMap key that starts with the id plus a dot, ignoring
	 * case. For id "u1", keys "u1.status" and "U1.x" go while "u10" stays. Each step that changes
	 * the map fires its own event, and with messaging on a single UpdateEvent carrying UserMap's
	 * current version goes to the local node under the messaging lock.
	 */
	@Override
	public void removeUser(final String id) {
		removeMapAttribute("UserMap", id);
		final String fid = id + ".";
		removeMapKeys("UserMap", new Comparable<String>() {
			public int compareTo(String arg0) {
				int ret = -1;
				if (arg0.toLowerCase().startsWith(fid.toLowerCase())) {
					ret = 0;
				}
				return ret;
			}
		});

		if (logger.isLoggable(Level.FINE))
			logger.fine("sid[" + this.getId() + "] user[" + id + "] removed");

		/* also dispatch the event to other node */
		if (messagingEnabled
				&& MessagingBridge.isMessagingEnabled()) {
			localNodeMessagingSelectorLock.lock();
			try {
				UpdateEvent userUpdate = new UpdateEvent(
						this.getId(),
						/* symbolic representation of user name removal */
						(byte) 0x02,
						"UserMap",
						"map",
						id,
						id,
						containerMap.get("UserMap").getVersion(),
						System.currentTimeMillis());

				MessagingBridge.getInstance().sendToLocalNode(userUpdate);
			} catch (MessageBridgeException e) {
				// A send failure is only logged as a warning; the local removal has already
				// happened.
				if (logger.isLoggable(Level.WARNING))
					logger.warning(MsgUtil.get(
							"warn_RTC4WEB_22",
							id,
							e.getMessage()));
			} finally {
				localNodeMessagingSelectorLock.unlock();
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for an unknown channel; each message bumps the channel's
	 * descriptor and the session version.
	 */
	@Override
	public void sendMessage(String channelName, String content)
			throws InvalidFormatException {
		Selector selector = null;
		synchronized (containerMap) {
			if (false == containerMap.containsKey(channelName))
				throw new IllegalArgumentException("The channel["+ channelName + "] does not exist!");

			PolledChannel cn = (PolledChannel) containerMap.get(channelName);
			cn.addMessage(content);

			selector = getCurrentSelectorClone();

			currentSelector.updateDescriptor(channelName, cn.getVersion());
			currentSelector.incrementVersion();

			listenerEventQueue.offer(selector);
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	public void setMapAttributeAsBatch(String mapName, Map<String, Object> map)
			throws InvalidFormatException {
		Selector selector = null;
		synchronized (containerMap) {
			if (false == containerMap.containsKey(mapName))
				throw new IllegalArgumentException("The map[" + mapName
						+ "] does not exist!");

			PolledMap m = (PolledMap) containerMap.get(mapName);
			int nCount = m.putBatch(map, System.currentTimeMillis());
			if (nCount > 0) {
				selector = getCurrentSelectorClone();

				currentSelector.updateDescriptor(mapName, m.getVersion());
				// Passes the changed-entry count to incrementVersion, where the single-change
				// paths use the no-argument form. No event fires when putBatch reports 0 changes.
				currentSelector.incrementVersion(nCount);

				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	public void setMapAttribute(String mapName, String key, Object value)
			throws InvalidFormatException {
		setMapAttribute(mapName, key, value, 0L);
	}

	/**
	 * fetchVersion is handed to PolledMap.put. An unknown map throws IllegalArgumentException, and
	 * an event fires only when put returns true.
	 */
	public void setMapAttribute(String mapName, String key, Object value,
			long fetchVersion) throws InvalidFormatException {
		Selector selector = null;

		synchronized (containerMap) {
			if (false == containerMap.containsKey(mapName))
				throw new IllegalArgumentException("The map[" + mapName
						+ "] does not exist!");

			PolledMap m = (PolledMap) containerMap.get(mapName);
			if (m.put(key, value, fetchVersion) == true) {
				selector = getCurrentSelectorClone();

				currentSelector.updateDescriptor(mapName, m.getVersion());
				currentSelector.incrementVersion();

				listenerEventQueue.offer(selector);
			}
		}

		// filter out of listenerEventQueue for publishing
		if (selector != null)
			fireChangeEvent(selector);
	}

	@Override
	long getVersion() {
		return currentSelector.getVersion();
	}

	/**
	 * Delegates to every container under the containerMap monitor; it neither bumps the version
	 * nor fires events.
	 */
	public void purgeAndRetain() {
		synchronized (containerMap) {
			for (PolledContainer container : containerMap.values()) {
				container.purgeAndRetain();
			}
		}
	}

	/**
	 * Returns a fresh map of values. Any Throwable, such as the null dereference for an unknown
	 * name or a failed cast, is logged, and the map built so far is returned, which may be empty.
	 */
	public Map<String, Object> getMapCopy(String mapName) {
		Map<String, Object> map = null;

		synchronized (containerMap) {
			try {
				// copy the map to the resultant map if it is not
				// marked for deletion.
				map = new HashMap<String, Object>();

				for (Map.Entry<String, VersionedEntry> entry : ((Map<String, VersionedEntry>) ((PolledMap) containerMap
						.get(mapName)).actualMap)
						.entrySet()) {
					if (entry.getValue().operation != 2)
						map.put(entry.getKey(), entry.getValue().value);
				}
			} catch (Throwable t) {
				logger.throwing(StatefulRealTimeSession.class.getName(),
						"getMapCopy()", t);
			}
		}
		return map;
	}
}
