/*
 * Shared base for updaters: subclasses implement startUpdates and stopUpdates, and the base holds
 * a timeout, a continue flag, a session and a read-write lock for them.
 */
package com.ibm.rtc.client.rtc4web;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractAsyncUpdater {
	
	   /**
	    * A single static list is shared by all instances, so callers must not add to it.
	    */
	   protected static final ArrayList<JSONObject> EMPTY_UPDATE = new ArrayList<JSONObject>(0);
	    
	    protected boolean continueUpdates = false;
	    protected ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	    
	    protected RealTimeSession rtSession = null;
	    
	    /**
	     * Stays at -1 until setTimeout is called.
	     */
	    protected int timeout = -1;
	    
	    public abstract void startUpdates() throws IOException;
	    
	    public abstract void stopUpdates();
	    
	    public void setTimeout(int to) {
	        this.timeout = to;
	    }
	    
	    public int getTimeout() {
	        return this.timeout;
	    }
	    
	    public boolean getContinueUpdates() {
	        return this.continueUpdates;
	    }
	    
	    public void setContinueUpdates(boolean continueUpdates) {
	        this.continueUpdates = continueUpdates;
	    }
	

}
