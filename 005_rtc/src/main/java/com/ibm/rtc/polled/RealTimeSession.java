/*
 * Abstract base for session state that several users poll for updates. Subclasses supply the
 * containers (lists, maps, channels), versioning and update delivery; this class keeps the shared
 * bookkeeping. It tracks each user's current session id, reports joins and successful leaves to an
 * RtcUpdateGovenor whose delay callers read through calculateDelay, and holds listeners, the
 * current Selector and timestamps. The maps and listener list are created lazily by synchronized
 * getters, so reach them through those getters rather than the fields.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.messaging.MessagingBridge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RealTimeSession implements Serializable
{
	static final Logger logger = Logger.getLogger(RealTimeSession.class.getName());
	/**
	 * Null until getConnectivityMap first runs and creates it.
	 */
	protected  ConcurrentHashMap<String,String> connectivityMap = null;
    protected  ConcurrentHashMap<String,Long> deletedContainers = null;

	/**
	 * Transient, so it is null after deserialization until getUpdateListeners recreates it empty;
	 * listeners added before serialization are not restored.
	 */
	protected transient List<RealTimeSessionListener> updateListeners = null;
    protected Selector currentSelector = new Selector();
    protected String id = null;
    protected long lastModified = 0;
    protected long lastObserved = 0;
    protected long lastPersisted = 0;
    protected boolean messagingEnabled = true;
    protected boolean filtering = true;
    protected boolean saveable = true;
    
    
    protected AtomicLong updateReqCounter = new AtomicLong(0);
    /**
     * Atomic so concurrent calls to incrementDelayCount lose no counts.
     */
    protected AtomicLong delayCount = new AtomicLong(0);
    
    public String getId() { return this.id; }
    
    /**
     * Gets a join for each addUser with a non-null session id and a leave for each successful
     * removeUser.
     */
    protected RtcUpdateGovenor rtcGov = new RtcUpdateGovenor();
    
	abstract public void addList(int initAttrCount, String listName) throws InvalidFormatException;
	abstract protected void addMap(int initAttrCount, String mapName) throws InvalidFormatException;
	abstract public void removeContainer(String containerName);
	abstract public void addChannel(int initAttrCount, String channelName, int timeout) throws InvalidFormatException;
	abstract public void sendMessage(String channelName, String message) throws InvalidFormatException;
	public static final String USER_MAP = "UserMap";
	/**
	 * The check and the add happen under the list's lock, so two concurrent calls can't both add
	 * the listener. The MessagingBridge registration runs on every call, even when the listener
	 * was already in the local list.
	 */
	protected void addUpdateListener(RealTimeSessionListener listener)
	{
		synchronized(getUpdateListeners())
		{
			if(!getUpdateListeners().contains(listener))
				getUpdateListeners().add(listener);
		}
		MessagingBridge.getInstance().addUpdateListener(listener);
	}
	
	/**
	 * Uses the same list lock as addUpdateListener; removing an absent listener changes nothing.
	 */
	protected void removeUpdateListener(RealTimeSessionListener listener)
	{
		synchronized(getUpdateListeners())
		{
			getUpdateListeners().remove(listener);
		}
	}
	
	boolean containsListener(RealTimeSessionListener listener)
	{
		boolean contains = false;
		synchronized(getUpdateListeners())
		{
			contains = getUpdateListeners().contains(listener);
		}
		return contains;
		
	}
		
	abstract public void setMapAttributeAsBatch(String containerName, Map<String,Object> attrs) throws InvalidFormatException;
	abstract public void setMapAttribute(String containerName, String attrName, Object value) throws InvalidFormatException;
	abstract public Object getMapAttribute(String containerName, String attrName);
	abstract public void removeMapAttribute(String containerName, String attrName);
	
	abstract public void addListItem(String containerName, String itemValue)throws InvalidFormatException;
	abstract public void removeListItem(String containerName, String itemValue);
	
	
	abstract public UpdateInterpreter getUpdate(Selector delivered, String userId, boolean changeFilter,boolean disableDelivery) throws InvalidVersionException;

	/**
	 * Passes changeFilter and disableDelivery as true to the abstract getUpdate.
	 */
	public UpdateInterpreter getUpdate(Selector deliveredSelector, String userId) throws InvalidVersionException
	{
		return getUpdate(deliveredSelector,userId,true,true);
	}
	
	/**
	 * Removes the user only while the given session id is still current. The two-argument remove
	 * is atomic, so a new session mapped in between the get and the remove survives. Example:
	 * after addUser("u","s2") replaced "s1", removeUser("u","s1") returns false and "u" stays
	 * mapped to "s2". Only a successful removal counts a leave.
	 */
	public boolean removeUser(String userId, String userSessionId)
	{
		boolean success = false;
		String currentSessionId = getConnectivityMap().get(userId);
		if(currentSessionId!=null && userSessionId.equals(currentSessionId) && getConnectivityMap().remove(userId, currentSessionId))
		{
			success = true;
			if(logger.isLoggable(Level.FINE)){logger.fine("sid["+this.getId()+"] user["+userId+"]/["+userSessionId+"] removed");}
			this.rtcGov.incrementLeave();
		}
		else
		{
			if(logger.isLoggable(Level.FINE)){logger.fine("preventing remove sid["+this.getId()+"] user["+userId+"]/["+userSessionId+
					"] currently user["+userId+"]/["+currentSessionId+"] ");}
		}
		return success;
	}
	public abstract void removeUser(String userId);
	
	public abstract void setDelivered(Selector delivered, Selector selector);

	/**
	 * A null session id is ignored, with no map change and no join counted. Otherwise put replaces
	 * any earlier session, and a join is counted even then, so replacing "s1" with "s2" adds a
	 * join with no matching leave.
	 */
	public void addUser(String userId, String userSessionId)throws InvalidFormatException
	{
		if(userSessionId!=null)
		{
			String previousSessionId = getConnectivityMap().put(userId, userSessionId);
			this.rtcGov.incrementJoin();
	
			if(previousSessionId!=null)
			{
				if(logger.isLoggable(Level.FINE)){logger.fine("sid["+this.getId()+"] user["+userId+"]/["+userSessionId+"] wipes out user[" +userId+  "]/userSessionId["+previousSessionId+"]");}
			}
			else
			{	
				if(logger.isLoggable(Level.FINE)){logger.fine("sid["+this.getId()+"] user["+userId+"]/["+userSessionId+"] added");}
			}
		}
	}
	/**
	 * Synchronized so two first callers can't each create a map and lose the entries put into the
	 * other one.
	 */
	public synchronized ConcurrentHashMap<String,String> getConnectivityMap()
	{
		// Maps each user id to that user's current session id
		if(connectivityMap==null)
			connectivityMap = new ConcurrentHashMap<String,String>();
		return connectivityMap;
	}
	
	public synchronized ConcurrentHashMap<String,Long> getDeletedContainers()
	{
		if(deletedContainers==null)
		{
			deletedContainers = new ConcurrentHashMap<String,Long>();
		}
		return deletedContainers;
	}
	/**
	 * The returned list is also the lock for the listener methods, so the same instance must come
	 * back on every call until deserialization clears the field.
	 */
	protected synchronized List<RealTimeSessionListener> getUpdateListeners()
	{
		if(updateListeners==null)
		{
			updateListeners = new ArrayList<RealTimeSessionListener>(4);
		}
		return updateListeners;
	}
	public Selector getCurrentSelectorClone()
	{
		return this.currentSelector.getClone();
	}
	
	protected long getCurrentTime()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * reset is called only on the object returned by getCurrentSelectorClone, not on the
	 * currentSelector field directly.
	 */
	public Selector createResetSelector()
	{
		Selector newSelector = this.getCurrentSelectorClone();
		newSelector.reset();
		return newSelector;
	}
	
	public long getLastModified()
	{
		return this.lastModified;
	}
	
	public long getLastObserved()
	{
		return this.lastObserved;
	}
	
	public long getLastPersisted()
	{
		return this.lastPersisted;
	}
	protected void setLastModified(long currentTime)
	{
		this.lastModified = currentTime;
	}
	
	protected void setLastObserved(long currentTime)
	{
		this.lastObserved = currentTime;
	}
	
	protected void setLastPersisted(long currentTime)
	{
		this.lastPersisted = currentTime;
	}
	

	/**
	 * 
	 * @return A unique long that represent the version of the RealTimeSession.  This version MUST be greater every time a change is made to the
	 * RealTimeSession  
	 */
	abstract long getVersion();
				

	public void setMessagingEnabled(boolean isEnabled)
	{
		messagingEnabled = isEnabled;
	}
	
	protected void setFiltering(boolean isFiltering)
	{
		this.filtering = isFiltering;
	}
	
	protected boolean isFiltering()
	{
		return this.filtering;
	}
	
	public boolean isSaveable() { return this.saveable; }
	public void setSaveable(boolean saveable)
	{
		this.saveable  = saveable;
	}
	
	/**
	 * Returns the persistable data for this session.
	 * This will provide up to date temporal information about the session
	 * @see RealTimeSessionData
	 */
	public RealTimeSessionData getRealTimeSessionData()
	{
		// Dates are built from the stored milliseconds, so a time never set (0) shows as the
		// epoch.
		RealTimeSessionData rtData = new RealTimeSessionData();
		rtData.setLastModified(new Date(this.lastModified));
		rtData.setLastObserved(new Date(this.lastObserved));
		rtData.setLastPersisted(new Date(this.lastPersisted));
		rtData.setSessionId(this.id);
		rtData.setSelector(this.getCurrentSelectorClone().toString());
		return rtData;
	}
	
	
	/**
	 * Counts user ids, not sessions: a user whose session was replaced still counts once.
	 */
	public int getUserCount()
	{
		return this.getConnectivityMap().size();
	}
	
	public long getUpdateCount()
	{
		return this.updateReqCounter.get();
	}
	public void incrementDelayCount()
	{
		this.delayCount.getAndIncrement();
	}
	
	public long getDelayCount()
	{
		return this.delayCount.get();
	}

	/**
	 * This is the governor's delay: maxDelay (5000 with the no-argument constructor) while the
	 * join-rate delay is on, 0 otherwise.
	 */
	public int calculateDelay()
	{
		return this.rtcGov.calculateDelay();
	}
	
	public RtcUpdateGovenor getRtcGovenor()
	{
		return rtcGov;
	}
}
