/*
 * Stands in for a session whose state lives on another cluster node. Changes such as adding
 * channels, lists, items and map attributes, sending messages and removing entries are forwarded
 * through the MessagingBridge singleton as change requests addressed to remoteNodeId and this
 * session's id. Bridge failures reach callers as RuntimeExceptions that carry only the message.
 * getUpdate serves a SessionUpdateCache entry when one exists; otherwise it asks the remote node
 * for a full update when the caller's selector lags the version last reported through setVersion,
 * which only moves forward. getUpdate also sends a keep-alive to the remote node at most once per
 * 30 seconds.
 */
package com.ibm.rtc.polled;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.messaging.MessageBridgeException;
import com.ibm.rtc.messaging.MessagingBridge;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A RealTimeSession that makes remote method calls.
 */
public class ProxiedRealTimeSession extends RealTimeSession implements Serializable
{


	static final Logger logger = Logger.getLogger(ProxiedRealTimeSession.class.getName());
	private static final long serialVersionUID = 1419198677593992034L;

	/**
	 * Stores the id in the inherited field so that getId() supplies it to every bridge request
	 * this class sends.
	 */
	protected ProxiedRealTimeSession(String sessionId,String remoteNodeId)
	{
		this.id = sessionId;
		this.remoteNodeId = remoteNodeId;
	}

	/**
	 * The cluster node that every change, full-update and keep-alive request from this session is
	 * addressed to.
	 */
	private String remoteNodeId = null;
	/**
	 * Highest version reported through setVersion, starting at 0; getUpdate compares the caller's
	 * selector version against it.
	 */
	private long latestVersion = 0;

	@Override
	public void addChannel(int version,String channelName, int numBrokenTransports)
		throws InvalidFormatException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "addChannel");
		try
		{
			// The last two arguments carry an attribute name and a value when an operation needs
			// them; adding a channel passes neither.
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"channel",channelName,"add",null,null);
		}
		catch(MessageBridgeException e)
		{
			// Only the message survives, so the bridge exception's type and stack trace are lost
			// and the checked exception becomes unchecked.
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "addChannel");
	}

	@Override
	public void addList(int version,String listName) throws InvalidFormatException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "addList");
		try
		{
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"list",listName,"add",null,null);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "addList");
	}

	@Override
	public void addListItem(String listName, String listItem)
		throws InvalidFormatException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "addListItem");
		try
		{
			// This is the same "add" request that addList sends, except that the item goes in the
			// value slot.
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"list",listName,"add",null,listItem);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "addListItem");
	}

	@Override
	protected void addMap(int version,String mapName) throws InvalidFormatException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "addMap");
		try
		{
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"map",mapName,"add",null,null);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "addMap");
	}

    @Override
    public void addUser(String userName,String authKey) throws InvalidFormatException
    {
	  	if (logger.isLoggable(Level.FINER))
	  		logger.entering(this.getClass().getName(), "addUser");
  		try
  		{
  	    	// The user is recorded remotely as a UserMap attribute whose name and value are both
  	    	// the user name; authKey is not sent.
  	    	MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"map","UserMap","change",userName,userName);
  	   		MessagingBridge.getInstance().sendFullUpdateRequest(this.remoteNodeId,((RealTimeSession)this).getId(),new Selector().toString(),"json");
  	    	// The local super.addUser runs only after both bridge calls succeed, so a bridge
  	    	// failure leaves local user state unchanged.
  	    	super.addUser(userName, authKey);
  	    }
    	catch (MessageBridgeException e)
    	{
    		throw new RuntimeException(e.getMessage());
    	}

	  	if (logger.isLoggable(Level.FINER))
	  		logger.exiting(this.getClass().getName(), "addUser");
    }
    
    /**
     * Static, so it is shared by every proxied session: it holds the highest selector version for
     * which getUpdate requested a full update.
     */
    private static long lastFullUpdateSelectorVersion = -1;
    
	@Override
	public synchronized UpdateInterpreter getUpdate(Selector selector, String type, boolean lookForSelector, boolean sendNoUpdate) throws InvalidVersionException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "getUpdate");

		// A cached interpreter for this session, selector, current selector and format takes
		// precedence, and no remote request is made in that case.
		UpdateInterpreter interpreter = SessionUpdateCache.getInstance().get(((RealTimeSession)this).getId(), selector, this.currentSelector, type);
		if (interpreter != null)
		{
			if (interpreter.getUpdatedSelector()!= null){
				// Updates the caller's selector in place to the cached result's version;
				// QueuedUpdateController reads the selector back after this call to build its
				// response header.
				selector.reset(interpreter.getUpdatedSelector());
			}else {
			    if(logger.isLoggable(Level.FINE)) 
			    	logger.fine("Cached Interpreter's updated selector is null: interpreter[ "+ interpreter +" ]");
			}
			
			if (logger.isLoggable(Level.FINEST))
				logger.finest("getUpdate() from CACHE[" + interpreter.toString() + "]");
		}
		else if ((latestVersion > selector.getVersion()) && (selector.getVersion() != 0))
		{
			try
			{
				if (selector.getVersion()>lastFullUpdateSelectorVersion)
					lastFullUpdateSelectorVersion = selector.getVersion();
				// Reached only on a cache miss when the selector lags. For example, with
				// latestVersion 12 and a selector at 9, a full update is requested. A selector at
				// 12, or at 0, sends nothing, and the method returns null.
				MessagingBridge.getInstance().sendFullUpdateRequest(this.remoteNodeId, ((RealTimeSession)this).getId(),selector.toString(),type);
			}
			catch(MessageBridgeException e)
			{
				// A failed request is only logged, so the caller still gets null and can poll
				// again.
				logger.warning(MsgUtil.get("warn_RTC4WEB_14",e.getMessage(),((RealTimeSession)this).getId(),this.remoteNodeId,selector));
			}
		}
		// keepAliveTime starts at 0, so the first getUpdate always sends a keep-alive. After that,
		// one is sent at most every 30 seconds, whether or not an update was found.
		if (System.currentTimeMillis()-keepAliveTime >= KEEP_ALIVE_INTERVAL)
		{
			fireKeepAliveRequest(((RealTimeSession)this).getId());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "getUpdate");
		// Null on every cache miss, including one that triggered a full-update request.
		return interpreter;
	}
	
	@Override
	public void removeContainer(String containerName)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "addChannel");
		try
		{
			// An empty container type is sent, so the remote node identifies the container by name
			// alone.
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"",containerName,"removeContainer",null,null);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "addChannel");
	}

	@Override
	public void removeListItem(String listName, String listItem)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "removeListItem");
		try
		{
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"list",listName,"remove",null,listItem);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "removeListItem");
	}

	@Override
	public void removeMapAttribute(String mapName, String attributeName)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "removeMapAttribute");
		try
		{
			// Sends the attribute name with no value, unlike setMapAttribute, which sends both.
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"map",mapName,"remove",attributeName,null);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "removeMapAttribute");
	}

    @Override
    public boolean removeUser(String userName,String authKey)
    {
    	if (logger.isLoggable(Level.FINER))
    		logger.entering(this.getClass().getName(), "removeUser");
    	try
    	{
    		// Unlike addUser, the local removal happens first, so it still takes effect if a later
    		// bridge call fails. true is returned on every path that does not throw.
    		super.removeUser(userName,authKey);
    		MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"map","UserMap","remove",userName,userName);
    		MessagingBridge.getInstance().sendFullUpdateRequest(this.remoteNodeId,((RealTimeSession)this).getId(),new Selector().toString(),"json");
    	}
    	catch(MessageBridgeException e)
    	{
    		throw new RuntimeException(e.getMessage());
    	}
	  	if (logger.isLoggable(Level.FINER))
	  		logger.exiting(this.getClass().getName(), "removeUser");
    	return true;
    }

    @Override
    public void removeUser(String sessionId)
    {
    }
	@Override
	public void sendMessage(String channelName, String message)
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "sendMessage");
		try
		{
			// A message goes out as a channel "add" carrying the message as its value. This is the
			// same request addChannel sends, but addChannel sends a null value.
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"channel",channelName,"add",null,message);
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "sendMessage");
	}

	@Override
	public void setMapAttribute(String mapName, String attributeName, Object attributeValue) throws InvalidFormatException
	{
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(), "setMapAttribute");
		try
		{
			// The value is sent as its toString(), so a null value throws NullPointerException and
			// non-string values arrive remotely as text.
			MessagingBridge.getInstance().sendChangeRequestToCluster(this.remoteNodeId,((RealTimeSession)this).getId(),"map",mapName,"change",attributeName,attributeValue.toString());
		}
		catch(MessageBridgeException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(), "setMapAttribute");
	}

	@Override
	long getVersion()
	{
		// QueuedUpdateController queues a long-poll response when the client's selector version is
		// at or beyond this value.
		return latestVersion;
	}

	public void setVersion(long version)
	{
		// Locks this, as getUpdate does, so the compare and the assignment cannot interleave with
		// another setVersion call.
		synchronized (this)
		{
			// Example: with latestVersion 10, setVersion(12) stores 12, setVersion(10) keeps 10,
			// and setVersion(8) is logged at FINE and ignored.
			if (version >= latestVersion)
				latestVersion = version;
			else
				logger.fine("New version behind current version - not updating version sid["+((RealTimeSession)this).getId()+"] existing["+ latestVersion +"] new["+ version +"]");
		}
	}

	private long keepAliveTime = 0;
	/**
	 * 30 seconds, expressed in milliseconds.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 1000L*30;
	public synchronized void fireKeepAliveRequest(String sessionId)
	{
		long currentTime = System.currentTimeMillis();
		// Rechecked here because the method is public and can be called without going through
		// getUpdate's check.
		if (currentTime-keepAliveTime >= KEEP_ALIVE_INTERVAL)
		{
			// The timestamp is set before sending, so a failed send is only logged and is not
			// retried until the next 30-second interval.
			keepAliveTime = currentTime;
			try
			{
				MessagingBridge.getInstance().sendKeepAliveToCluster(remoteNodeId,sessionId);
			}
			catch(MessageBridgeException e)
			{
				logger.warning(MsgUtil.get("warn_RTC4WEB_15",e.getMessage()));
		    }
		}
	}

	@Override
	public void setMapAttributeAsBatch(String mapName,
			Map<String, Object> attributeValues) throws InvalidFormatException {
		if (logger.isLoggable(Level.FINER))
			logger.entering(this.getClass().getName(),
					"setMapAttributeAsBatch");
		try {
			// Builds parallel arrays: index i of names and of values comes from the same map
			// entry, so the receiver can pair them by position. An empty map sends two empty
			// arrays.
			JSONArray names = new JSONArray();
			JSONArray values = new JSONArray();
			for (Map.Entry<String, Object> attri : attributeValues.entrySet()) {
				names.add(attri.getKey());
				values.add(attri.getValue());
			}
			MessagingBridge.getInstance()
					.sendChangeRequestToCluster(this.remoteNodeId,
							((RealTimeSession) this).getId(), "map", mapName,
							"batchOperation", names.serialize(),
							values.serialize());
		} catch (MessageBridgeException e) {
			throw new RuntimeException(e.getMessage());
		} catch (IOException e) {
			// Serialization failures from JSONArray are wrapped the same way as bridge failures.
			throw new RuntimeException(e.getMessage());
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(this.getClass().getName(),
					"setMapAttributeAsBatch");		
	}

	@Override
	public Object getMapAttribute(String mapName, String attributeName) {
		return null;
	}

	@Override
	public void setDelivered(Selector from, Selector to) {
		if (logger.isLoggable(Level.FINER))
			logger.finer("NOT IMPLEMENTED setDelivered from[" + from.toString() + "],to[" + to.toString() + "]");
	}
	

}
