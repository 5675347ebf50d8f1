package com.ibm.rtc.polled;

import com.ibm.rtc.messaging.MessagingBridge;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controller whose getUpdate blocks the calling thread until a change notification, the timeout,
 * an abort or an interrupt.
 */
public class BlockingUpdateController extends UpdateController {
	private static final Logger logger = Logger.getLogger( BlockingUpdateController.class.getName() );
	private static final String ABORT_UPDATE = "ABORT_UPDATE";
	/** The selector maps (by identity) that a getUpdate polls now: an abort concerns only those. */
	private final Set<Map<String, Selector>> polling = Collections.newSetFromMap(new IdentityHashMap<Map<String, Selector>, Boolean>());
	/**
	 * Constructor
	 * @param waitTime
	 */
	protected BlockingUpdateController(long waitTime) {
		super(waitTime);
		// Registers with the bridge so that changeOccured wakes blocked pollers.
		MessagingBridge.getInstance().addUpdateListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.UpdateController#getUpdate(java.util.Map, java.lang.String, java.lang.Object)
	 */
	@Override
	public UpdateInterpreter getUpdate(Map<String, Selector> selectorMap,
			String lastUpdate, Object clientData)
			throws InvalidVersionException {
		// Defaults to a 30000 ms overall timeout.
		return getUpdate(selectorMap, lastUpdate, clientData, 30000);
	}
	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.UpdateController#getUpdate(java.lang.String, com.ibm.rtc.polled.Selector, java.lang.String, java.lang.Object)
	 */
	@Override
	public UpdateInterpreter getUpdate(String sid, Selector selector,
			String lastUpdate, Object clientData)
			throws InvalidVersionException {
		Map<String, Selector> selectorMap = new HashMap<String, Selector>(1);
		selectorMap.put(sid, selector);
		return getUpdate(selectorMap, lastUpdate, clientData);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.UpdateController#getUpdate(java.lang.String, com.ibm.rtc.polled.Selector, java.lang.String, java.lang.Object, int)
	 */
	@Override
	public UpdateInterpreter getUpdate(String sid, Selector selector,
			String lastUpdate, Object clientData, int timeout)
			throws InvalidVersionException {
		Map<String, Selector> selectorMap = new HashMap<String, Selector>(1);
		selectorMap.put(sid, selector);
		return getUpdate(selectorMap, lastUpdate, clientData, timeout);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.UpdateController#getUpdate(java.util.Map, java.lang.String, java.lang.Object, int)
	 */
	@Override
	public UpdateInterpreter getUpdate(Map<String, Selector> selectorMap,
			String lastUpdate, Object clientData, int timeout)
			throws InvalidVersionException {
		synchronized (this) { polling.add(selectorMap); }
		try {
			return poll(selectorMap, lastUpdate, clientData, timeout);
		} finally {
			// the abort ends with the poll it was for: no marker stays in the user's map
			synchronized (this) { polling.remove(selectorMap); selectorMap.remove(ABORT_UPDATE); }
		}
	}

	private UpdateInterpreter poll(Map<String, Selector> selectorMap,
			String lastUpdate, Object clientData, int timeout)
			throws InvalidVersionException {
		long startTime = System.currentTimeMillis();
		RealTimeSession session = null; 
		String sid = null;
		UpdateInterpreter collectingInterp = null;
		// Polls every selector, then waits up to waitTime before trying again; the overall timeout
		// is only checked between passes, so a call can overrun it by up to one waitTime.
		while (true){
			Iterator<Entry<String, Selector>> it;
			synchronized (this) { it = new HashMap<String, Selector>(selectorMap).entrySet().iterator(); }
			while (it.hasNext()){
				Entry<String, Selector> entry = it.next();
				sid = entry.getKey();
				/* skip the abort indicator in the selector map */
				if( sid.equals( ABORT_UPDATE ) ){
					continue;
				}
				Selector selector = entry.getValue();
				session = RealTimeSessionFactory.lookup(sid);
				if (session == null) continue; // not (or no longer) on this server
				if (!RealTimeSessionFactory.isLoopBackMode())
				{
					collectingInterp = session.getUpdate(selector, lastUpdate);
				}
				else
				{
					// look up the update in the session update cache
					collectingInterp = SessionUpdateCache.getInstance().get(sid, selector, session.currentSelector,lastUpdate);
					if (collectingInterp != null)
					{
						selector.reset(collectingInterp.getUpdatedSelector());
					}
				}
				if (collectingInterp != null) 
				{
					return collectingInterp;
				}
			}
			long checkTime = System.currentTimeMillis();
			// The map was empty or held only the abort marker, so there is nothing to wait for.
			if (sid == null){ return null; } // empty selector map
			if (checkTime - startTime > timeout){
				return collectingInterp;
			}
			else if (collectingInterp == null){
				// Wait and notifyAll both lock this controller, so a changeOccured or abortUpdate
				// that comes in while a pass is running is missed, and the thread sleeps until
				// waitTime runs out.
				synchronized(BlockingUpdateController.this)
				{
					try {
						BlockingUpdateController.this.wait(this.waitTime);
						// The abort is only checked after a wait, so a marker placed during a pass
						// takes effect on the next wakeup.
						if( selectorMap.containsKey( ABORT_UPDATE ) ){
							/* abort indicator seen, exit the wait-loop */
							selectorMap.remove( ABORT_UPDATE );
							if (logger.isLoggable(Level.FINE)) logger.fine( "BlockingUpdateController.getUpdate():  " + ABORT_UPDATE + " found/removed" );
							return collectingInterp;
						}
					} catch (InterruptedException e) {
						// An interrupt ends the poll with the pending result, which is null here.
						return collectingInterp;
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.polled.UpdateController#changeOccured(java.lang.String, com.ibm.rtc.polled.Selector)
	 */
	@Override
	public synchronized void changeOccured(String sid, Selector selector) {
		// Wakes every blocked getUpdate no matter which sid changed; each one polls its own
		// selectors again.
		if(logger.isLoggable(Level.FINE)) logger.fine("BlockingUpdateController.changeOccured() sid[" + sid + "]" ); //$NON-NLS-1$
		this.notifyAll();
	}
	
	@Override
	public synchronized void abortUpdate( Map< String, Selector> selectorMap ) {
		/*
		 * Places an abort indicator key into the selector map used by a blocking getUpdate()
		 * and wakes any waiting getUpdate() invocations. getUpdate() detects the indicator,
		 * removes it from the map and stops waiting. With no getUpdate polling the map there is
		 * nothing to abort.
		 */
		if (polling.contains(selectorMap)) selectorMap.put( ABORT_UPDATE, null );
		notifyAll();
		return;
	}

	@Override
	public void delayResponse(long delayMillis, final Object clientData){
		try {
			// Blocks the calling thread; an interrupt just ends the delay early and is only
			// logged.
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.FINE)) logger.fine(e.getMessage());
		} 

	}

}
