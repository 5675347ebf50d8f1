/*
 * Serializable snapshot of a session's id, its selector as text and its modified, observed and
 * persisted times, filled in by RealTimeSession.getRealTimeSessionData.
 */
package com.ibm.rtc.polled;

import java.io.Serializable;
import java.util.Date;

public class RealTimeSessionData implements Serializable
{

	private static final long serialVersionUID = 861261950484577270L;
	private String sessionId = null;
	/**
	 * Times are kept as epoch milliseconds and converted to and from Date only in the accessors.
	 */
	private long lastModified = 0;
	private long lastObserved = 0;
	private long lastPersisted = 0;
	private String selector = null;
	
	public String getSessionId()
	{
		return sessionId;
	}
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	public String getSelector()
	{
		return selector;
	}
	public void setSelector(String selectorId)
	{
		this.selector = selectorId;
	}
	/**
	 * Each Date getter builds a new Date, so changing a returned Date leaves this object
	 * unchanged; a time never set returns the epoch.
	 */
	public Date getLastModified(){return new Date(lastModified);}
	/**
	 * The Date setters call getTime on their argument, so a null Date throws NullPointerException.
	 */
	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified.getTime();
	}
	public Date getLastObserved()
	{
		return new Date(this.lastObserved);
	}
	public void setLastObserved(Date lastObserved)
	{
		this.lastObserved = lastObserved.getTime();
	}
	public Date getLastPersisted()
	{
		return new Date(this.lastPersisted);
	}
	public void setLastPersisted(Date lastPersisted)
	{
		this.lastPersisted = lastPersisted.getTime();
	}
	
	public String toString()
	{
		return "RealTimeSessionData: sessionId["+sessionId+"] lastModified["+lastModified+"] lastObserved["+lastObserved+"] lastPersisted["+lastPersisted+"] selector["+selector+"]";
	}
}
