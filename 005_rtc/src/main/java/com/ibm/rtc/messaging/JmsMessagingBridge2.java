/*
 * Bridges real-time session events onto JMS topics. Local-node traffic (session active and dormant
 * notices, update events) is sent at once on the node topic while holding a lock. Cluster-wide
 * traffic (change requests, updates, keep-alives, full-update requests) is turned into string maps
 * and put on a bounded queue, and a single worker thread drains the queue and sends each map on
 * the cluster topic. The queue, worker, cluster sender and receiver are set up only when the
 * server reports it is clustered; otherwise the cluster methods log at FINEST and drop the
 * message. Messages arriving on the cluster topic come in through onMessage, which picks a branch
 * by msgType and calls the inherited fire methods; shutdown resets each topic and then stops the
 * worker.
 */
package com.ibm.rtc.messaging;

import com.ibm.rtc.util.RtcLoggingUtil;
import com.ibm.rtc.util.ServerAdmin;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.polled.ThreadLocalRequest;
import com.ibm.rtc.polled.UpdateEvent;
import com.ibm.rtc.polled.UpdateInterpreter;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.servlet.http.HttpServletRequest;

/**
 * The Jms message bridge uses a messaging bus to broadcast events.
 * Updates are always sent to the local node on the RTC4WEB_NODE_TOPIC topic.
 * 
 * If the server is clustered, cluster-wide messages are queued and sent by a worker thread on the
 * RTC4WEB_CLUSTER_TOPIC topic, and messages received on that topic are dispatched in onMessage.
 *
 */
public class JmsMessagingBridge2
	extends MessagingBridge 
	implements MessageListener
{
    //JNDI names of the JMS connection factories and topics.
    public static final String RTC4WEB_NODE_CONNECTION_FACTORY = "jms/rtc4web_node_topic_factory";
    private static final String RTC4WEB_CLUSTER_CONNECTION_FACTORY = "jms/rtc4web_cluster_topic_factory";
    public static final String RTC4WEB_NODE_TOPIC = "jms/rtc4web_node_topic";
    private static final String RTC4WEB_CLUSTER_TOPIC = "jms/rtc4web_cluster_topic";

    /**
     * Handed as the selector when this object registers as the cluster listener; it is null, so
     * choosing which messages to act on is left to onMessage, which compares targetNode or the
     * session's target server with this server's name.
     */
    private static final String CLUSTER_MESSAGE_SELECTOR = null;
    /**
     * Shared singleton asked whether the server is clustered, what this server is called, and
     * which server a session targets.
     */
    private static final ServerAdmin serverAdminUtility = ServerAdmin.getInstance();
    
    /**
     * Used for every local-node send; the lock beside it is held across building and sending each
     * message, so concurrent callers of the session and update methods never interleave on this
     * one topic object.
     */
    private final JmsTopic localNodeSender;
    private final Lock localNodeSenderLock;

    /**
     * Milliseconds that shutdown waits for the worker thread to finish.
     */
    protected static final long JOIN_WAIT_TIME = 5000;
    private Thread workerThread = null;
    /**
     * Loop flag of the worker; set when the pump starts and cleared by shutdown before it
     * interrupts the thread, so the loop ends instead of waiting on the queue again.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Created only on clustered servers, with capacity 100; producers block in put while it is
     * full until the worker takes an entry.
     */
    private LinkedBlockingQueue<Map<String,String>> clusterSenderQueue = null;
    
    /**
     * Separate objects send on and listen to the same cluster topic; both stay null on an
     * unclustered server, and a null clusterSender makes every cluster send method skip queueing.
     */
    private JmsTopic clusterSender = null;
    private JmsTopic clusterReceiver = null;
    
    
    private static Logger logger = Logger.getLogger(JmsMessagingBridge2.class.getName());


    /**
     * The node sender is built first, and any Throwable there becomes a MessageBridgeException, so
     * no bridge exists without it. Cluster setup runs only on a clustered server, and an exception
     * in it is logged as a warning and swallowed, which leaves the bridge working for local
     * traffic.
     */
    protected JmsMessagingBridge2()
        throws MessageBridgeException
    {
        if (logger.isLoggable(Level.FINER))    
            logger.entering(getClass().getName(), "JmsMessagingBridge()");

        localNodeSenderLock = new ReentrantLock();

		try {
			localNodeSender = new JmsTopic(RTC4WEB_NODE_CONNECTION_FACTORY, RTC4WEB_NODE_TOPIC);
		}
		catch(Throwable t)
		{
		    throw new MessageBridgeException(t.getMessage(), t);
		}

    	if (serverAdminUtility.isClusteredServer()) {
    		try {
                // The queue must exist before the pump starts, because the worker's first action
                // is take() on it; the worker stays blocked until something is queued.
                clusterSenderQueue = new LinkedBlockingQueue<Map<String,String>>(100);
                this.startMessagePump();

    			// The cluster send methods queue a map only once this field is non-null, so the
    			// worker never reaches clusterSender before it is assigned.
    			clusterSender = new JmsTopic(RTC4WEB_CLUSTER_CONNECTION_FACTORY, RTC4WEB_CLUSTER_TOPIC);    			
        		clusterReceiver = new JmsTopic(RTC4WEB_CLUSTER_CONNECTION_FACTORY, RTC4WEB_CLUSTER_TOPIC);
	    		// Registers this object as the JMS listener, so cluster messages enter through
	    		// onMessage.
	    		clusterReceiver.addListener(CLUSTER_MESSAGE_SELECTOR, this);
                // Reached only when every cluster step above succeeded; an exception earlier skips
                // the switch to replicated session mode.
                RealTimeSessionFactory.setRealtimeFactoryMode("replicatedSessionMode");
			} catch (Exception e) {
				if (logger.isLoggable(Level.WARNING))	
					logger.warning("Can't instantiate cluster-wide bus, some products may need this. [" + e.getMessage() + "]");
			}
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(getClass().getName(), "JmsMessagingBridge()");
        }
    }

    /**
     * Starts the worker thread that sends queued messages to the cluster topic.
     */
    private synchronized void startMessagePump() {
        if (logger.isLoggable(Level.FINER))
            logger.entering(getClass().getName(), "startMessagePump");

        // The null check makes a repeat call a no-op while a worker exists, and synchronized keeps
        // two callers from both starting one.
        if (workerThread == null) {
            running.set(true);
            workerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (running.get()) {
                        try {
                            // Each entry of the taken map becomes one string property of a fresh
                            // MapMessage; a map of two entries yields a message with exactly those
                            // two properties.
                            Map<String,String> map = clusterSenderQueue.take();
                            MapMessage message = clusterSender.getEmptyMapMessage();
							for(Map.Entry<String,String> entry : map.entrySet())
								message.setStringProperty(entry.getKey(), entry.getValue());
							clusterSender.send(message);
						} catch (InterruptedException e) {
							// shutdown interrupts the take(); the loop then sees running cleared
						} catch (Throwable e) {
							// Any other failure is printed and the loop goes on to the next map,
							// so one bad message does not stop the worker.
							e.printStackTrace();
						}                        
                    }
                }
            }, "JmsMessagingBridgeWorker");
            workerThread.start();
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(getClass().getName(), "startMessagePump");
    }

    /**
     * Notifies the local node that the session is active.
     */
    @Override
    public void sendSessionActive(String sessionId, long timeStamp)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendSessionActive");

        // The inherited handling runs before the node message is built and sent.
        super.sendSessionActive(sessionId, timeStamp);

        localNodeSenderLock.lock();
        try {
            // Key and value are sent as empty strings and the timestamp as a long property, giving
            // the same five properties as the dormant notice, which differs only in operation.
            MapMessage message = localNodeSender.getEmptyMapMessage();
            message.setStringProperty("session_id", sessionId);
            message.setStringProperty("operation", "sessionActive");
            message.setStringProperty("key", "");
            message.setStringProperty("value", "");
            message.setLongProperty("timeStamp", timeStamp);
            localNodeSender.send(message);
        }
        catch (JMSException e) {
            // A send failure is only logged here, not rethrown, so the caller returns normally
            // either way.
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_3", new Object[]{sessionId}));
            }
        	
        }
        finally {
            localNodeSenderLock.unlock();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendSessionActive");
        }
    }


    /**
     * Same steps as sendSessionActive with operation sessionDormant: inherited handling first,
     * then a send under the node lock whose failure is only logged.
     */
    @Override
    public void sendSessionDormant(String sessionId, long timeStamp)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendSessionDormant");

        super.sendSessionDormant(sessionId, timeStamp);

        localNodeSenderLock.lock();
        try {
            MapMessage message = localNodeSender.getEmptyMapMessage();
            message.setStringProperty("session_id", sessionId);
            message.setStringProperty("operation", "sessionDormant");
            message.setStringProperty("key", "");
            message.setStringProperty("value", "");
            message.setLongProperty("timeStamp", timeStamp);
            localNodeSender.send(message);
        }
        catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_3", new Object[]{sessionId}));
            }
        }
        finally {
            localNodeSenderLock.unlock();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendSessionDormant");
        }
    }


    /**
     * Builds the change as a map and queues it for the worker instead of sending it, so the caller
     * returns once the map is queued, blocking only while all 100 slots are full. A JMSException
     * from MessageFactory is logged and rethrown; an interrupt during put is printed and the
     * change is dropped without an error to the caller.
     */
    @Override
    public void sendChangeRequestToCluster(String sessionId, String containerType, String containerName, String operation, String key, String value, String targetNode)
    	throws MessageBridgeException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendChangeRequestToCluster");
        
        try {
        	if (clusterSender != null) {
        		Map<String,String> map = new HashMap<String,String>();
    			MessageFactory.fromParameters( sessionId,  containerType,  containerName,  operation,  key,  value, targetNode, map);
    			clusterSenderQueue.put(map);
            }
        	else {
        		if (logger.isLoggable(Level.FINEST)) logger.finest("Bus to send cluster wide message on is null: message will not be sent to entire cluster");
        	}
		} catch (InterruptedException e) {
			e.printStackTrace();
			
		} catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_5"));
            }
            throw new MessageBridgeException(e.getLocalizedMessage(), e);
		}
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendChangeRequestToCluster");
        }
    }
    

    /**
     * onMessage on another server reads an update back from the properties old_selector,
     * new_selector, format and update, and rebuilds the interpreter from them.
     */
    @Override
    public void sendUpdateToCluster(String sessionId, Selector oldSelector, UpdateInterpreter interpreter)
        throws MessageBridgeException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendToCluster");

        try {
        	if (clusterSender != null) {
    			Map<String,String> map = new HashMap<String,String>();
				// Both selectors travel with the update: the old one gives the version the update
				// applies on top of, the interpreter's updated one the version it produces.
				MessageFactory.fromUpdateText(sessionId, oldSelector, interpreter.getUpdatedSelector(), interpreter.toString(), interpreter.getFormat(), map);
				if (logger.isLoggable(Level.FINEST)) logger.finest("updateMessage: format[" + interpreter.getFormat() + "] data[" + interpreter.toString() + "]");
                clusterSenderQueue.put(map);            	
        	}
        	else {
        		if (logger.isLoggable(Level.FINEST)) logger.finest("Bus to send cluster wide message on is null: update message will not be sent to entire cluster");
        	}
		} catch (InterruptedException e) {
			e.printStackTrace();

		} catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_5"));
            }
            throw new MessageBridgeException(e.getLocalizedMessage(), e);
		}
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendToCluster");
        }
    }

    /**
     * Queues a keep-alive for the named target; a receiving server acts on a keepAliveMsg only
     * when the message's targetNode equals its own name.
     */
    @Override
    public void sendKeepAliveToCluster(String target, String id)
        throws MessageBridgeException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendKeepAliveToCluster");

        try {
        	if (clusterSender != null) {
    			Map<String,String> map = new HashMap<String,String>();
				MessageFactory.keepAliveRequest(target, id, map);
				if (logger.isLoggable(Level.FINEST)) logger.finest("keepAliveMsg: target[" + target + "] id[" + id + "]");
                clusterSenderQueue.put(map);
        	}
        	else {
        		if (logger.isLoggable(Level.FINEST)) logger.finest("Bus to send cluster wide message on is null: keep alive message will not be sent to entire cluster");
        	}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_4"));
            }
            throw new MessageBridgeException(e.getLocalizedMessage(), e);
		}
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendKeepAliveToCluster");
        }
    }


    /**
     * Unlike the cluster methods, this sends on the caller's thread and rethrows a send failure as
     * MessageBridgeException. Events for which the inherited filterMessage returns true are not
     * sent, only logged at FINER.
     */
    @Override
    public void sendToLocalNode(UpdateEvent e)
        throws MessageBridgeException
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendToLocalNode", e);

        if (!super.filterMessage(e))
        {
            localNodeSenderLock.lock();
            try {
            	MapMessage message = MessageFactory.fromUpdateEvent(e, localNodeSender.getEmptyMapMessage());
            	
            	// Caller identity comes from the request bound to the current thread; with no
            	// request the principal stays null and the name stays Anonymous.
            	HttpServletRequest httpServletRequest = ThreadLocalRequest.get();
            	Principal userPrincipal = null;
            	String displayName = "Anonymous";
            	if (httpServletRequest != null) {
            		try {
            			// A failure reading the principal is printed and the principal stays null,
            			// so the message is still sent.
            			userPrincipal = httpServletRequest.getUserPrincipal();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
            		//display name of the caller, if the request provides one
	            	displayName = (String) httpServletRequest.getAttribute("displayName");
	            	// A request without a displayName attribute also falls back to Anonymous.
	            	if (displayName == null) displayName = "Anonymous";
            	}
            	// Caller details and the event's session id are attached just before sending,
            	// still under the node lock.
            	localNodeSender.setCallerInformation(message, userPrincipal, displayName, e.getSessionId());
                localNodeSender.send(message);
            }
            catch (JMSException jmse) {
            	if (logger.isLoggable(Level.WARNING))
            		logger.warning("Exception sending JMS Message [" + e + "]");
                throw new MessageBridgeException(jmse.getLocalizedMessage(), jmse);
            }
            finally {
                // Released in finally so a failed send does not leave the lock held and block
                // later local sends.
                localNodeSenderLock.unlock();
            }
        }
        else
        {
        	if (logger.isLoggable(Level.FINER)) logger.finer("filtering event[" + e + "]");
        }
        if (logger.isLoggable(Level.FINER))
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendToLocalNode");
    }


    /**
     * Send a full update request event to the cluster.
     * @param sessionId
     * @param selector
     * @param format
     * @param targetNode
     */
	@Override
    public void sendFullUpdateRequest(String sessionId, String selector, String format, String targetNode) throws MessageBridgeException {

        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "sendFullUpdateRequest");

        // Same queue-and-return pattern as the other cluster sends; onMessage fires the request
        // only on the server whose name equals the message's targetNode.
        try {
        	if (clusterSender != null) {
        		Map<String,String> map = new HashMap<String,String>();
				MessageFactory.fullUpdateRequest(sessionId, selector, format, targetNode, map);
				clusterSenderQueue.put(map);
        	}
        	else {
        		if (logger.isLoggable(Level.FINEST)) logger.finest("Bus to send cluster wide message on is null: full update will not be sent.");            		
        	}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (JMSException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_5"));
            }
            throw new MessageBridgeException(e.getLocalizedMessage(), e);
		}    

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(JmsMessagingBridge2.class.getName(), "sendFullUpdateRequest");
        }
	}     

	//Dispatches messages received on the cluster topic by their msgType.
    @Override
    public void onMessage(Message msg)
    {
        if (logger.isLoggable(Level.FINER))
            logger.entering(JmsMessagingBridge2.class.getName(), "onMessage");
        
        try {
        	// A null or unrecognised msgType falls through to the last branch and is handled as a
        	// remote change request.
        	String msgType = msg.getStringProperty("msgType");
        	if (msgType != null && msgType.equals("update")) {
                String sessionId = msg.getStringProperty("session_id");
        		// An update is applied only when the session's target server, found with the
        		// LEAST_LOADED_SERVER policy, differs from this server, compared ignoring case;
        		// when they match it is only logged at FINEST.
        		String targetServer = serverAdminUtility.getTargetServer(sessionId, "LEAST_LOADED_SERVER");
        		if (logger.isLoggable(Level.FINER)) logger.log(Level.FINER, " cluster update: " + sessionId + ", " + targetServer);
	            
        		if (!targetServer.equalsIgnoreCase(serverAdminUtility.getServerName())) {
	                Selector oldSelector = new Selector(msg.getStringProperty("old_selector"));
	            	Selector newSelector = new Selector(msg.getStringProperty("new_selector"));
	                
	            	UpdateInterpreter interpreter = UpdateInterpreter.getInstance(msg.getStringProperty("format"));
	            	// The update text becomes bytes in the platform default charset before the
	            	// interpreter reads it.
	            	byte[] data = msg.getStringProperty("update").getBytes();
                
	            	if (logger.isLoggable(Level.FINEST)) logger.finest("onMessage: Data: " + msg.getStringProperty("update"));
                
                	interpreter.setBytes(data);
                	// The interpreter first gets the version it applies on top of, taken from the
                	// old selector, then is finished against the new selector before listeners are
                	// told.
                	interpreter.setFromVersion(oldSelector.getVersion());
            
                	if (newSelector != null) interpreter.endUpdate(sessionId, newSelector);
                	else logger.warning("Cannot set updated selector: updatedSelector is null");                	

                	if (logger.isLoggable(Level.FINEST)) logger.finest("calling fireRemoteChangeOccured(sid[" + sessionId + "] sel[" + oldSelector + "] fmt[" + interpreter.getFormat() + "])");
                	if (logger.isLoggable(Level.FINEST)) logger.finest("onMessage: updateData: " + interpreter.toString());
	            	fireRemoteUpdateOccured(sessionId, oldSelector, interpreter);
	            }
	            else
	            {
	            	if (logger.isLoggable(Level.FINEST)) logger.finest("onMessage: message loopback detected: source[" + targetServer + "] local[" + serverAdminUtility.getServerName() + "]");
	            }
        	}
        	else if (msgType != null && msgType.equals("fullUpdate")) {
	        		String targetNode = msg.getStringProperty("targetNode");
	        		if (logger.isLoggable(Level.FINEST)) logger.finest("Received CLUSTER_FULL_UPDATE: firing event to listeners " + targetNode);        		
	        		// Only the server named in targetNode fires the full-update request; this
	        		// comparison is case-sensitive, unlike the one in the update branch.
	        		if (targetNode.equals(serverAdminUtility.getServerName())) {
	        			if (logger.isLoggable(Level.FINEST)) logger.finest("Cluster full update: " + msg.getStringProperty("session_id"));
	        			fireFullUpdateRequest(msg.getStringProperty("session_id"), msg.getStringProperty("old_selector"), msg.getStringProperty("format"));
	        		}
        	}
        	else if (msgType != null && msgType.equals("keepAliveMsg")) {
	        		String targetNode = msg.getStringProperty("targetNode");
	        		if (logger.isLoggable(Level.FINEST)) logger.finest("KeepAlive: " + targetNode);        		
	        		// A keep-alive is fired only on the named server, with the session id carried
	        		// in session_id.
	        		if (targetNode.equals(serverAdminUtility.getServerName())) {
	        			
	        			if (logger.isLoggable(Level.FINEST)) logger.finest("Received CLUSTER_SESSION_KEEPALIVE_MSG: id[" + msg.getStringProperty("session_id") + "]");
	        			fireKeepAliveRequest(msg.getStringProperty("session_id"));
	        		}
        	}
        	else {
        		
        		// Any remaining message is fired as a change request with its container type and
        		// name, operation, key and value, only on the server named by targetNode.
        		String targetNode = msg.getStringProperty("targetNode");
        		if (logger.isLoggable(Level.FINEST)) logger.finest("Remote Change request: " + targetNode);        		
        		if (targetNode.equals(serverAdminUtility.getServerName())) {
        			if (logger.isLoggable(Level.FINEST)) logger.finest("Remote Change request session: " + msg.getStringProperty("session_id"));
        			fireRemoteChangeRequest( msg.getStringProperty("session_id"),  msg.getStringProperty("container_type"),  msg.getStringProperty("container_name"),  msg.getStringProperty("operation"),  msg.getStringProperty("key"),  msg.getStringProperty("value"));
        		}
        	}    	        	
        } catch (Exception e) {
        	//supress
        	e.printStackTrace();
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(JmsMessagingBridge2.class.getName(), "onMessage");
 
    }

	/**
	 * Resets the node sender, then the cluster sender and receiver, and only then stops the
	 * worker; being synchronized like startMessagePump, a start cannot run during a stop.
	 */
	@Override
	public synchronized void shutdown() throws Exception {
        if (localNodeSender != null) {
            localNodeSender.reset();
        }
        
        if (clusterSender != null) {
            clusterSender.reset();
        }

        if (clusterReceiver != null) {
            clusterReceiver.reset();
        }

        // Stopping the worker interrupts it and waits at most JOIN_WAIT_TIME, 5000 ms. If the
        // join times out, workerThread is still cleared, and the old thread is left
        // running.
        if (workerThread != null)
        {
        	// The flag is cleared before the interrupt so that when take() is broken the loop sees
        	// running false and exits.
        	running.set(false);
        	workerThread.interrupt();
            try {
				workerThread.join(JmsMessagingBridge2.JOIN_WAIT_TIME);
				workerThread = null;
				if (logger.isLoggable(Level.FINER))
	            	logger.finer("JmsMessagingBridge2 workerThread stopped ...");				
			} catch (InterruptedException e) {
				//supress
				e.printStackTrace();
			}
        }
	}
	
	
}
