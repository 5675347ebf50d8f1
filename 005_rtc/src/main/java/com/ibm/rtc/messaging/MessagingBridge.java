/*
 * Abstract base and process-wide singleton for carrying session updates, change requests,
 * full-update requests and keep-alives between cluster nodes. getInstance builds the singleton
 * once under a lock. It picks JmsMessagingBridge2 when messaging is enabled and the
 * rtc4web.cache.pref system property is absent, and NullMessagingBridge otherwise or when
 * construction throws MessageBridgeException. Subclasses implement the send methods and call the
 * protected fire methods for incoming traffic; these copy a listener list under the instance lock
 * and notify each listener outside it. A static list of MessagingFilter objects decides once
 * whether messaging is enabled and can veto single events.
 */
package com.ibm.rtc.messaging;

import com.ibm.rtc.util.RtcLoggingUtil;
import com.ibm.rtc.polled.ProxiedRealTimeSession;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.RealTimeSessionListener;
import com.ibm.rtc.polled.RemoteChangeRequestListener;
import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.polled.SessionUpdateCache;
import com.ibm.rtc.polled.UpdateEvent;
import com.ibm.rtc.polled.UpdateInterpreter;
import com.ibm.rtc.polled.ext.MessagingFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides transport of RTC bus node "application" messages between nodes of the cluster (JVMs)
 */
public abstract class MessagingBridge
{
    /**
     * Lock for creating and replacing the singleton; messagingBridge is volatile so that the
     * unlocked first check in getInstance sees a fully built instance.
     */
    private static final Object mutex = new Object();
    
    private static volatile MessagingBridge messagingBridge = null;
    
    private static Logger logger = Logger.getLogger(MessagingBridge.class.getName());

    private List<RealTimeSessionListener> remoteUpdateListeners = null;
    private List<RemoteChangeRequestListener> remoteChangeListeners = null;
    
    /**
     * Cached result of isMessagingEnabled; null until the first call.
     */
    private static Boolean isMessagingEnabled = null;
    
    /**
     * Static, so it is shared by every bridge; addMsgFilter and removeMsgFilter lock on the list
     * itself.
     */
    public final static List<MessagingFilter> msgFilters = new ArrayList<MessagingFilter>();
    
    public static void setAlternateMessageBridge(MessagingBridge msgBridge)
    {
        synchronized (mutex)
        {
            // The previous bridge is replaced without shutdown() being called on it.
            messagingBridge = msgBridge;
        }
        
    }
    
    public static MessagingBridge getInstance()
    {
        if (messagingBridge == null)
        {
            synchronized (mutex)
            {
                if (messagingBridge == null)
                {
                    try
                    {
                        // Messaging is skipped whenever the rtc4web.cache.pref system property is
                        // set, whatever the filters report.
                        if (isMessagingEnabled() && System.getProperty("rtc4web.cache.pref") == null)
                        {
                            messagingBridge = new JmsMessagingBridge2();
                            if (logger.isLoggable(Level.INFO))
                            {
                                logger.info(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "INFO_RTC_MESSAGING_0"));
                            }
                        }
                        else
                            messagingBridge = new NullMessagingBridge();
                            
                    }
                    catch (MessageBridgeException mbe) 
                    {
                        // Only MessageBridgeException falls back here; any other exception leaves
                        // the field null, so the next call tries again.
                        messagingBridge = new NullMessagingBridge();
                        if (logger.isLoggable(Level.WARNING))
                        {
                            logger.warning(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages","WARNING_RTC_MESSAGING_0"));
                        }
                    }
                }
            }
        }
        return messagingBridge;
    }

    /**
     * 
     * @param sessionId
     * @param targetSelector
     *      The targetSelector is the selector filter from the perspective of the cluster node that processes the update
     * @param update
     */
    protected void fireRemoteUpdateOccured(
                                String sessionId,  
                                Selector targetSelector, 
                                UpdateInterpreter update)
    {
        // The list is copied under the lock, so listeners added or removed while the loop below
        // runs do not affect it.
        List<RealTimeSessionListener> listeners = null;
        synchronized(this) {
            if (remoteUpdateListeners != null) 
            {
                listeners = new ArrayList<RealTimeSessionListener>(remoteUpdateListeners);
            }
        }

        // Mark this cached update with it's associated version number - so if the cache needs to be cleared once 
        // a client retrieves a full view of the ICD we'll be able to correlate and clear any update list with the related 
        // versions of that ICD
        SessionUpdateCache.getInstance().cache(sessionId, targetSelector.getVersion(), update);
        
        // In the case of a ProxiedRealTimeSession which is useing a MessagingBridge update all the base version
        // on which updates can be applied to last seen version represented by this update
        RealTimeSession session = RealTimeSessionFactory.lookup(sessionId);
        // A version of 0 leaves the proxied session's version unchanged. The cache entry above is
        // written whether or not any listener is registered, and targetSelector must be non-null.
        if (session != null && session instanceof ProxiedRealTimeSession && targetSelector.getVersion() != 0)
            ((ProxiedRealTimeSession)session).setVersion(targetSelector.getVersion())
            ;
        if (listeners != null) 
        {
            for (RealTimeSessionListener listener : listeners) 
            {
                try 
                {
                    listener.changeOccured(sessionId, targetSelector);
                } 
                catch (Exception t) 
                {
                    // Continuing notifying other listeners ...
                    t.printStackTrace();
                }
            }
        }
    }
    
    protected void fireRemoteChangeRequest (
                                String sessionId,
                                String containerType, 
                                String containerName, 
                                String operation, 
                                String key,
                                String value)
    {
        // Same copy-then-notify pattern as fireRemoteUpdateOccured; a listener that throws is
        // printed and the rest are still called.
        List<RemoteChangeRequestListener> listeners = null;
        synchronized(this) {
            if (remoteChangeListeners != null) 
            {
                listeners = new ArrayList<RemoteChangeRequestListener>(remoteChangeListeners);
            }
        }
        
        if (listeners != null) 
        {
            for (RemoteChangeRequestListener listener : listeners) 
            {
                try 
                {
                    listener.onRemoteChangeRequest(sessionId, containerType, containerName, operation, key, value);
                } 
                catch (Exception t) 
                {
                    // Continuing notifying other listeners ...
                    t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Goes to the same remote change listeners, through their full update method. Failures are
     * logged as warnings instead of printed.
     */
    protected void fireFullUpdateRequest(String sessionId, String originalSelector, String format)
    {
        List<RemoteChangeRequestListener> listeners = null;
        synchronized(this) {
            if (remoteChangeListeners != null) 
            {
                listeners = new ArrayList<RemoteChangeRequestListener>(remoteChangeListeners);
            }
        }
        
        if (listeners != null) 
        {
            for (RemoteChangeRequestListener listener : listeners) 
            {
                try 
                {
                    listener.onFullUpdateRequest (sessionId, originalSelector, format);
                } 
                catch (Exception t) 
                {
                    // Continuing notifying other listeners ...
                    logger.log(Level.WARNING, RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_1"), t);
                }
            }
        }        
    }
    
    protected void fireKeepAliveRequest(String sessionId)
    {
        if (logger.isLoggable(Level.FINEST)) 
        {
            logger.entering (MessagingBridge.class.getName(), "fireKeepAliveRequest");
        }
        
        // Only checks that the session exists on this node and warns if it does not; the
        // keep-alive has no other effect in this method.
        RealTimeSession session = RealTimeSessionFactory.lookup(sessionId);
        
        // check if stateful session exists
        if (session == null)
            logger.warning("ClusterKeepAlive for stateful session id[" + sessionId + "] session was not found.");
        
        if (logger.isLoggable(Level.FINEST)) 
        {
            logger.exiting (MessagingBridge.class.getName(), "fireKeepAliveRequest");
        }        
    }
    
    /**
     * Transport operations implemented by subclasses, such as JmsMessagingBridge2 and
     * NullMessagingBridge, the two that getInstance creates.
     */
    public abstract void sendToLocalNode(UpdateEvent updateMsg) throws MessageBridgeException;
    public abstract void sendUpdateToCluster(String sessionId, Selector updateSelector, UpdateInterpreter proxy) throws MessageBridgeException;
    public abstract void sendChangeRequestToCluster(String targetNode, String sessionId, String containerType, String containerName, String operation, String key, String value) throws MessageBridgeException;
    public abstract void sendKeepAliveToCluster(String targetNode, String sessionId) throws MessageBridgeException;
    public abstract void sendFullUpdateRequest(String targetNode, String sessionId, String originalSelector, String format) throws MessageBridgeException; 
    public abstract void shutdown() throws Exception;

    /**
     * contains() uses equals, so a listener equal to one already registered is not added twice.
     */
    public void addUpdateListener(RealTimeSessionListener listener)
    {
        synchronized(this) {
            if (getRemoteUpdateListeners().contains(listener) == false) 
            {
                getRemoteUpdateListeners().add(listener);
            }
        }
    }
    
    public void removeUpdateListener(RealTimeSessionListener listener)
    {
        synchronized(this) {
            getRemoteUpdateListeners().remove(listener);
        }
    }
    
    /**
     * Creates the list on first use. The callers in this class already hold the same monitor,
     * which Java locks allow to be re-entered.
     */
    private List<RealTimeSessionListener> getRemoteUpdateListeners()
    {
        synchronized(this) {
            if (remoteUpdateListeners == null)
            {
                remoteUpdateListeners = new ArrayList<RealTimeSessionListener>();
            }
        }
        return remoteUpdateListeners;        
    }
    
    public void addRemoteChangeListener (RemoteChangeRequestListener listener)
    {
        synchronized(this) {
            if (getRemoteChangeListeners().contains(listener) == false) 
            {
                getRemoteChangeListeners().add(listener);
            }
        }
    }
    
    public void removeRemoteChangeListener (RemoteChangeRequestListener listener)
    {
        synchronized (this) {
            getRemoteChangeListeners().remove(listener);
        }
    }
    
    private List<RemoteChangeRequestListener> getRemoteChangeListeners()
    {
        synchronized(this) {
            if (remoteChangeListeners == null)
            {
                remoteChangeListeners = new ArrayList<RemoteChangeRequestListener>();
            }
        }
        return remoteChangeListeners;        
    }
    
    /**
     * Every filter receives the event and its return value is ignored, unlike filterMessage, which
     * stops at the first filter that returns true.
     */
    public void sendSessionActive(String sessionId, long actvTimestamp)
    {
        // operation 16: session active
        for (MessagingFilter eachFilter : msgFilters)
            eachFilter.filterMessagingEvent(new UpdateEvent(sessionId, (byte) 16, "", "", "", "", -1, actvTimestamp));
        
    }
    
    public void sendSessionDormant(String sessionId, long dormTimestamp)
    {
        // operation 17: session dormant
        for (MessagingFilter eachFilter : msgFilters)
            eachFilter.filterMessagingEvent(new UpdateEvent(sessionId, (byte) 17, "", "", "", "", -1, dormTimestamp));
    }
    
    /**
     * True as soon as one filter returns true; later filters are not called, and an empty list
     * gives false.
     */
    protected boolean filterMessage(UpdateEvent event) 
    {
        boolean filter = false;
        
        for (MessagingFilter eachFilter : msgFilters)
        {
            if (eachFilter.filterMessagingEvent (event))
            {
                filter =  true;
                break;
            }
        }
        
        return filter;
    }
    
    /**
     * Computed once, so filters added or removed after the first call do not change the answer.
     * Example: with filters reporting true, false, true, the loop stops at the second and the
     * result stays false; with no filters it is true.
     */
    public static boolean isMessagingEnabled()
    {
        if (isMessagingEnabled == null)
        {
            isMessagingEnabled = Boolean.TRUE;
            
            for (MessagingFilter eachFilter : msgFilters)
            {    
                // loop through each of the message filters - if one of them says messaging is off, then disable messaging
                if (eachFilter.isMessagingEnabled() == false)
                {
                    isMessagingEnabled  = Boolean.FALSE;
                    break;
                }
            }
        }
        
        return isMessagingEnabled;
    }
    
    /**
     * Removes the defined message filter that was added in {@link MessagingBridge#addMsgFilter(MessagingFilter) addMsgFilter} from this {@link MessagingBridge}
     * @param msgFilter - Message filter object that will be removed from this {@link MessagingBridge}
     * @return boolean - Indicates the success of failure of the the remove operation
     */
    public static boolean removeMsgFilter(MessagingFilter msgFilter)
    {
        // Returns true only when the filter was in the list; the check and the removal happen
        // under the list's lock.
        boolean result = false;
        synchronized(msgFilters)
        {
            if (msgFilters.contains(msgFilter))
            {
                msgFilters.remove(msgFilter);
                result = true;
            }
        }
        return result;
    }

    /**
     * Add the defined message filter to this {@link MessagingBridge}
     * @param msgFilter - Message filter object that will be added to this {@link MessagingBridge}
     */
    public static void addMsgFilter(MessagingFilter msgFilter)
    {
        // A filter already present, by equals, is not added again.
        synchronized(msgFilters)
        {
            if (!msgFilters.contains(msgFilter))
            {
                msgFilters.add(msgFilter);
            }
        }
    }
    
}
