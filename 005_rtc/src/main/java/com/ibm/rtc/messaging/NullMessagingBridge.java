package com.ibm.rtc.messaging;

import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.polled.UpdateEvent;
import com.ibm.rtc.polled.UpdateInterpreter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bridge that never leaves the local node: nothing goes to a cluster, and in loopback mode updates
 * are echoed back as if they came from one.
 */
public class NullMessagingBridge extends MessagingBridge {
	/**
	 * Read once at class load, so changing loopback mode afterwards does not affect this bridge.
	 */
	private static final boolean FIRE_LOCAL_EVENT_LOOPBACK = RealTimeSessionFactory.isLoopBackMode();
	
	private static Logger logger = Logger.getLogger( NullMessagingBridge.class.getName() );
	Level level = Level.FINEST;
	
	/**
	 * In loopback mode, fires the supplied update locally as a remote update.
	 * 
	 * @param sid
	 * @param selector
	 * @param update
	 * @throws MessageBridgeException if an error occurs while sending the update.
	 */
	@Override 
	public void sendUpdateToCluster(String sid, Selector selector, UpdateInterpreter update) throws MessageBridgeException {
		if (FIRE_LOCAL_EVENT_LOOPBACK)
		{
			// Guarding on the level means the parameter array is only built when FINEST logging
			// will actually be written.
			if (logger.isLoggable(level))
			{
				Object[] params = new Object[3];
				params[0] = sid;
				params[1] = selector;
				params[2] = update;
				logger.log(level, "sendUpdateToCluster", params); //$NON-NLS-1$
			}
			// Outside loopback mode the update is dropped without being logged or delivered
			// anywhere.
			this.fireRemoteUpdateOccured(sid, selector, update);
		}
	}

	/**
	 * Only logs the change request; nothing is sent.
	 * 
	 * @param sid
	 * @param itemId
	 * @param containerId
	 * @param name
	 * @param type
	 * @param value
	 * @param revision
	 * @throws MessageBridgeException if an error occurs while sending the update.
	 */
	@Override 
	public void sendChangeRequestToCluster(String sid, String itemId,
								String containerId, String name, String type,
								String value, String revision) throws MessageBridgeException {
		if (logger.isLoggable(level))
		{
			logger.log(level, "sendChangeRequestToCluster"); //$NON-NLS-1$
		}
	}

	@Override 
	public void sendKeepAliveToCluster(String sid, String itemId) throws MessageBridgeException {
	}

	@Override 
	public void sendSessionActive(String sessionId, long time) {
	}

	@Override 
	public void sendSessionDormant(String sessionId, long time) {
	}

	@Override
	public void shutdown() throws Exception {
	}

	@Override
	public void sendToLocalNode(UpdateEvent event) throws MessageBridgeException {
		// Messages the filter rejects are dropped without logging; accepted ones are only logged,
		// never delivered.
		if (filterMessage(event) == false)
		{
			if (logger.isLoggable(level))
			{
				logger.log(level, "sendToLocalNode", event); //$NON-NLS-1$
			}
		}
	}
	@Override
	public void sendFullUpdateRequest(String sessionId, String sequencedSelector, String updateKey, String updateInfo) throws MessageBridgeException{
	}
}
