package com.ibm.rtc.polled;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*******************************************************************
 * Defines the operations used to control the  High Latency Mechanism (HLM)
 * delivery of update to a single client (session).
 * 
 */
public abstract class UpdateController implements RealTimeSessionListener {

    private static final Logger logger = Logger.getLogger(UpdateController.class.getName());        

    /**
     * Default time out (30 seconds).
     */
    public static final int DEFAULT_TIMEOUT = 30000;


    /**
     * Guarded by the class monitor through the static synchronized getInstance.
     */
    private static UpdateController singleton = null;
    
    /*
     * INSTANCE  FIELDS
     */
    protected long timeOut;
    protected final long waitTime;

    /*
     * INSTANCE METHODS
     */
    
    /**
     * Retrieves the {@link UpdateInterpreter} for the most recent update.
     * @param sessionId
     * @param selector
     * @param format
     * @param token
     * @return the latest update interpreter.
     * @throws InvalidSessionException
     */
    public abstract UpdateInterpreter getUpdate( String sessionId, Selector selector, String format,  Object token ) throws InvalidVersionException, InvalidSessionException;

    
    /**
     * Retrieves the {@link UpdateInterpreter} for the most recent update.
     * @param selectorMap
     * @param sessionId
     * @param token
     * @return the latest update interpreter.
     * @throws InvalidSessionException
     */
    public abstract UpdateInterpreter getUpdate( Map<String,Selector> selectorMap, String sessionId, Object token ) throws InvalidVersionException, InvalidSessionException;


    /**
     * Retrieves the {@link UpdateInterpreter} for the most recent update, but will
     * delay retrieving it until an update is pending or the duration
     * timeout occurs.
     * @param sessionId
     * @param selector
     * @param format
     * @param token
     * @param duration
     * @return the latest update interpreter delivered after a delay. 
     * @throws InvalidSessionException
     */
    public abstract UpdateInterpreter getUpdate( String sessionId, Selector selector, String format,  Object token, int duration ) throws InvalidVersionException, InvalidSessionException;

    /**
     * Retrieves the {@link UpdateInterpreter} for the most recent update, but will
     * delay retrieving it until an update is pending or the duration
     * timeout occurs.
     * @param selectorMap
     * @param sessionId
     * @param token
     * @param duration
     * @return the latest update interpreter.
     * @throws InvalidSessionException
     */
    public abstract UpdateInterpreter getUpdate( Map<String,Selector> selectorMap, String sessionId, Object token, int duration ) throws InvalidVersionException, InvalidSessionException;

   /**
    * A session id or selector has changed.
    * @param id
    * @param selector
    */
    public abstract void changeOccured( String id, Selector selector );
    
      
    /**
     * Must be called if a response will not be delivered through {@link #delayResponse} <b>AND from
     * the same thread that retrieved the update.</b>
     * @param selectorMap
     */
    public abstract void abortUpdate( Map<String,Selector> selectorMap );


    
    /**
     * Delay the the delivery of the response until an update is pending to be provided 
     * to the client or <code>delayTime</code> milliseconds has elapsed.
     * @param delayTime milliseconds to delay
     * @param token the token of the response that will be returned
     */
    public abstract void delayResponse( long delayTime, Object token );


    
    
    /*
     * STATIC METHODS
     */
    
    /**
     * Retrieves the singleton instance for the current update controller.
     * @return the update controller singleton
     */
    public static synchronized UpdateController getInstance() {
        if (singleton == null) {
        	
        	// See if we should use the blocking update controller instead of the queued one
            try {
				// Any value of this property, even empty, selects the blocking controller; only an
				// absent property gives the queued one.
				String prop = System.getProperty("rtc4web.cache.pref");
				if (prop != null) {
					singleton = new BlockingUpdateController(DEFAULT_TIMEOUT);
				} else {
					singleton = new QueuedUpdateController(DEFAULT_TIMEOUT);
				}
			} catch (Throwable t) {
				singleton = new BlockingUpdateController(DEFAULT_TIMEOUT);
			}
            if (singleton instanceof BlockingUpdateController) {
            	if (logger.isLoggable(Level.WARNING)) {
            	    String msg = MsgUtil.get("warn_RTC4WEB_23");
            	    logger.warning(msg);
            	}
            } else if (singleton instanceof QueuedUpdateController) {
            	if (logger.isLoggable(Level.INFO)) {
            	    String msg = MsgUtil.get("info_RTC4WEB_24");
            	    logger.info(msg);
            	}
            }
        }
        return singleton;
    }
    
    
    
    /*
     * CONSTRUCTORS
     */
    protected UpdateController(long timeOut) {
        this.timeOut = timeOut;
        // Integer division, e.g. the 30000 ms default gives a waitTime of 7500 ms; later timeOut
        // changes do not update it.
        this.waitTime = timeOut / 4;
    }
    
    // RealtimeSessionListener interface:

      
    /**
     * Registers the {@link UpdateController} singleton as update listener of the
     * session and puts the session's reset selector in the selectorMap, using
     * the session id as the key.
     * @param selectorMap holder for selector, it will have the
     *     {@link RealTimeSession#createResetSelector() session's reset selector}.
     * @param session session to listen to and which sessionId will be used as the key in 
     *     the selectorMap.
     */
    public synchronized void bindSelector(Map<String,Selector> selectorMap, RealTimeSession session ) {
        // The singleton is registered as listener, not this instance, so every session reports to
        // the same controller.
        UpdateController instance = getInstance(); 
    	session.addUpdateListener(instance);
    	// Any previous selector for the session ID is replaced by a fresh reset selector.
    	selectorMap.put(session.getId(), session.createResetSelector());
    }


    /**
     * Removes the selector identified by the sessionId from the selectorMap and,
     * if requested, the {@link UpdateController} singleton from the list of
     * listeners of the session.
     * @param selectorMap
     * @param sessionId
     * @param remove
     */
    public synchronized void unbindSelector( Map<String,Selector> selectorMap, String sessionId, boolean remove ) {
    	if (remove) {
    		// Release the resources associated with this reference
           	RealTimeSession session = RealTimeSessionFactory.lookup(sessionId);
           	if (session != null) {
        		session.removeUpdateListener(getInstance());
        	}
		}

        // The selector is removed even when the session lookup failed, so the map never keeps a
        // stale ID.
        if (selectorMap != null && sessionId != null) {
        	selectorMap.remove(sessionId);
        }
    }

}
