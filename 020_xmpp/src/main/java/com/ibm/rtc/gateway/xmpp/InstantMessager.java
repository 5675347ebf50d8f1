/*
 * Bridges one-to-one instant messaging between the gateway core and remote XMPP users, using one
 * session id per pair of users, built so that both directions give the same id. Messages that
 * arrive from XMPP before a session exists are queued per id in _IMbuffers. The first queued
 * message makes messageReceived create a gateway session and ask the core to start it.
 * onStartSession then either replays the queue or, on a non-zero status, drops the session and
 * sends an error packet. Outbound calls from the core go through the gateway found for the
 * destination user, and status 1 is reported when none is available.
 */
package com.ibm.rtc.gateway.xmpp;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.connector.ImListener;
import com.ibm.rtc.gateway.connector.ImService;
import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession;
import com.ibm.rtc.gateway.xmpp.gateway.XMPPGateway;
import com.ibm.rtc.gateway.xmpp.packet.XMPPMessage;
import com.ibm.rtc.gateway.xmpp.util.ParserHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages instant messages sessions
 */
public class InstantMessager extends BaseXMPPImpl  implements XMPPInstantMessager {

	private static final String _className = InstantMessager.class.getName();
	private static final Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(InstantMessager.class));

	/**
	 * _communityName is stamped as the originator community on the session-start and IM events
	 * sent to the core, and is passed to every gateway lookup by user.
	 */
	protected final ImService _imService;
	protected final ImListener _imListener;
	protected final String _communityName;
		
	/**
	 * Holds inbound messages per pair id while a core session start is outstanding;
	 * messageReceived adds to it under a lock on the table, and onStartSession removes a whole
	 * entry.
	 */
	protected Hashtable<String, List<XMPPMessage>> _IMbuffers = new Hashtable<String, List<XMPPMessage>>();

	/**
	 * The superclass constructor runs init first, so the singleton managers are set before these
	 * fields are assigned.
	 */
	public InstantMessager( ImService imService, ImListener imListener, String communityName )
	{
		_imService = imService;
		_imListener = imListener;
          
		_communityName = communityName;      
	}

	protected void startSessionToCore(SessionEventImpl sessionEvent) {
		sessionEvent.setOriginatorCommunityName(_communityName);		
		_coreManager.startSession(sessionEvent);
	}
	
	protected void instantMessageToCore(ImEventImpl imEvent) {
		imEvent.setOriginatorCommunityName(_communityName);		
		_coreManager.instantMessage(imEvent);
	}

	//////////////////////////////////////////////////////////////
	// Sessions Management: start,end since there's no subscribe
	//////////////////////////////////////////////////////////////
	void removeIMSession(String originUser, String destinationUser)
	{
		// The pair id is the same whichever user is named first, so either side can end the
		// session.
		String uniqueSessionId = getIMUniqueSessionId(originUser, destinationUser);
		// don't expire session,  -just end it immediatly from here.
		GatewaySession gwSession = _sessionManager.endSession(uniqueSessionId);
		// endSession gives null when nothing is registered under the id, and then the core is not
		// told.
		if(gwSession!=null){
			// 7: end session event
			SessionEventImpl pse = new SessionEventImpl(_imService, 7, gwSession.getSessionID(), gwSession.createRequestID(),originUser,destinationUser);				
			endSessionToCore(pse);
		}
	}	
	
	public void onEndSession(EventImpl evt) 
	{
		if(_logger.isLoggable(Level.FINER)) _logger.entering(_className, "onEndSession", evt);

		// Only the session manager is updated; no packet goes to the XMPP side.
		String sessionID = evt.getSessionID();
		if(!_sessionManager.onEndSession(sessionID, evt.getOriginatorCommunityName())){
			//TODO: deal with error situations
		}
	}

	public void onStartSession(EventImpl evt) {
		
		if(_logger.isLoggable(Level.FINER)) _logger.entering(_className, "onStartSession", evt);
		String sessionID = evt.getSessionID();
		// A zero status flushes the queue in arrival order; the entry is removed before the
		// replay, so a message that again finds no session starts a fresh queue instead of
		// appending to the list being iterated.
		if (evt.getStatus() == 0) 
		{
			List<XMPPMessage> imsPending = _IMbuffers.remove(sessionID);
			if(imsPending!=null)
			{
				if(_logger.isLoggable(Level.FINER)) 
					_logger.logp(Level.FINER, _className, "onStartSession", "There are "+imsPending.size()+" IMs waiting to be sent");
				
				for (int i = 0; i < imsPending.size(); i++) {
					messageReceived(imsPending.get(i));			
				}
			}
		} else { // XMPPServer ....return an error
			// Any other status discards both the session and every message queued for it.
			_sessionManager.removeSession(_sessionManager.getSession(sessionID));
			List<XMPPMessage> imsPending = _IMbuffers.remove(sessionID);
			// the first pending message tells who the message was intended for
			if(imsPending!=null && imsPending.size()>0)
			{
				_logger.log(Level.WARNING, " onStartSession got error code:"+evt.getStatus()+" cleaning session:"+sessionID);
				// Only one error packet is sent however many messages were queued; it is built
				// from the first message's getJID and getTo values and routed by that message's
				// sender.
				XMPPMessage receivedMess = imsPending.get(0);

				XMPPMessage mess = new XMPPMessage(receivedMess.getJID(), receivedMess.getTo(), null);
				mess.setType("error");
				XMPPGateway gateway = _xmppGWService.getGatewayFromUser(receivedMess.getFrom(), _communityName);
		        if (gateway!=null && gateway.isAvailable()) {
		            gateway.sendPacket(mess);
		        }
			}
		}
	}

	/*
	 * Builds a session id that does not depend on the order of the two users.
	 */
	private String getIMUniqueSessionId(String originUser, String destinationUser)
	{
		// Lowercasing makes the id case-insensitive, and Collator orders by the default locale;
		// for Bob@x and alice@y both call orders give im_alice@y_bob@x, and equal names fall to
		// the else branch.
		originUser = originUser.toLowerCase();
		destinationUser = destinationUser.toLowerCase();
		
		if (Collator.getInstance().compare(originUser, destinationUser) < 0) {
			return "im_" + originUser + "_" + destinationUser;
		} else {
			return "im_" + destinationUser + "_" + originUser;
		}
	}
	
	/**
	 * Drops all queued messages without touching the session manager or notifying the core.
	 */
	public void clearSessions(){
		_IMbuffers.clear();
	}
	
	//////////////////////////////////////////////////////////////
	// IM messages
	//////////////////////////////////////////////////////////////

	public void instantMessage(ImEventImpl evt) {
		if(_logger.isLoggable(Level.FINER)) _logger.entering(_className, "instantMessage", evt);

		int status = 0;
		String statusMessage = "";
 
		String fromUser = evt.getOriginatorUser();
		String toUser = evt.getDestinationUser();
		String msg = evt.getMessage();

		// immessage coming from rtc user to remote user
		XMPPMessage mess = new XMPPMessage(toUser, fromUser, msg);
		mess.setThread(evt.getSessionID()); // map session
		
        // The gateway is picked by the recipient, since this packet goes to the remote user.
        XMPPGateway gateway = _xmppGWService.getGatewayFromUser(toUser, _communityName);
        if (gateway!=null && gateway.isAvailable()) {
            gateway.sendPacket(mess);
        } else {
            status = 1;
        }
        // The core is notified even when no available gateway was found and the packet was not
        // sent; status 1 reports that case.
        evt.setStatus(status);
        // The session manager is updated before the core is notified, whatever the send status.
        _sessionManager.onInstantMessage(evt.getSessionID(), evt.getDestinationCommunityName());
        onInstantMessageToCore(evt, status, statusMessage);
		if(_logger.isLoggable(Level.FINER)) _logger.exiting(_className, "instantMessage");
	}

	/**
	 * Reports the sent instant message back to the core.
	 */
	public void onInstantMessageToCore(ImEventImpl imEvent,int status, String statusMessage) {
		_coreManager.onInstantMessage(imEvent);
	}

	/**
	 * Handles a message received from a remote XMPP user.
	 */
	public void messageReceived(XMPPMessage mess) {
		if(_logger.isLoggable(Level.FINER)) _logger.entering(_className, "messageReceived",ParserHelper.logElement(mess));
		// ignore erroneous msgs
		if (mess.getType().equals("error")) return;

		String fromUser = mess.getFrom();
		String toUser = mess.getTo();
		// get session id
		String uniqueSessionID = getIMUniqueSessionId(fromUser, toUser);
		// check if it exists
		GatewaySession imSession = _sessionManager.instantMessage(uniqueSessionID);
		if (imSession == null) {
			// queue the message until the session is started
			boolean firstPending;
			// The lookup, add and put share one lock, so among concurrent calls for the same id
			// only one sees no buffer and gets firstPending true.
			synchronized (_IMbuffers) {
				List<XMPPMessage> imsPending = _IMbuffers.get(uniqueSessionID);
				firstPending = (imsPending == null);
				if (imsPending == null) {
					imsPending = new ArrayList<XMPPMessage>();
				}
				imsPending.add(mess);
				_IMbuffers.put(uniqueSessionID, imsPending);
			}
			// a session start is already pending for this id
			if (!firstPending) return;

			// start new session...look up users based on id
			UserImpl originUser = getUser(fromUser);
			UserImpl destinationUser = getUser(toUser);
			// Only the first message queued for this id reaches this point and starts the session.
			GatewaySession gwSession = _sessionManager.createSession(uniqueSessionID, GatewaySession.SessionType.IM,originUser, destinationUser);

			// 6: start session event
			SessionEventImpl pse = new SessionEventImpl(_imService,6,gwSession.getSessionID(), gwSession.createRequestID(),originUser,destinationUser);
			startSessionToCore(pse);
		} else { // session exists so get it
			String msg = mess.getMessage();
			// A missing body is passed to the core as an empty string.
			if(msg==null)msg="";
			ImEventImpl imEvent = new ImEventImpl(_imService,imSession.getSessionID(), imSession.createRequestID(), mess.getFrom(), mess.getTo(), msg);
			instantMessageToCore(imEvent);
		}
		if(_logger.isLoggable(Level.FINER)) _logger.exiting(_className, "messageReceived");
	}

	/**
	 * Ends the session of a user pair from this side and reports it to the core as expired, with
	 * status 10.
	 */
	public void endSessionToCore(String originUser, String destinationUser) {

		String uniqueSessionID = getIMUniqueSessionId(originUser, destinationUser);

		GatewaySession gwSession = _sessionManager.endSession(uniqueSessionID);

		if (gwSession != null) {
			UserImpl originator = gwSession.getOriginatorUserDetails();
			UserImpl destination = gwSession.getDestinationUserDetails();
			// When the stored session's id is not the pair id, its originator and destination are
			// reported the other way round.
			if (!gwSession.getSessionID().equals(uniqueSessionID)) {
				// switch the originator and destination
				originator = gwSession.getDestinationUserDetails();
				destination = gwSession.getOriginatorUserDetails();
			}
			SessionEventImpl pse = new SessionEventImpl(_imService,7,gwSession.getSessionID(), gwSession.createRequestID(), originator, destination);
			// trap code for session expired
			pse.setStatus(10, "Session Expired");
			endSessionToCore(pse);
		}
	}
	/*
	 * Forwards the end of a session to the core.
	 */
	protected void endSessionToCore(SessionEventImpl ese) {
		_coreManager.endSession(ese);
	}
	
	/**
	 * The availability check only sets the reported status; the session manager is updated and the
	 * core notified either way.
	 */
	public void endSession(SessionEventImpl evt) {
		if(_logger.isLoggable(Level.FINER)) _logger.entering(_className, "endSession", evt);

		String destinationUser = evt.getDestinationUser();

		int status = 0;
		XMPPGateway gateway = _xmppGWService.getGatewayFromUser(destinationUser, _communityName);
        if (gateway==null || (gateway!=null && !gateway.isAvailable())) 
        	status = 1;

        evt.setStatus(status);
        _sessionManager.onEndSession(evt.getSessionID(), evt.getDestinationCommunityName());
        onEndSessionToCore(evt);
		if(_logger.isLoggable(Level.FINER)) _logger.exiting(_className, "endSession");
	}

	protected void onEndSessionToCore(SessionEventImpl evt) {
		_coreManager.onEndSession(evt);
	}

	public void startSession(SessionEventImpl evt) {
		if(_logger.isLoggable(Level.FINER)) _logger.entering(_className, "startSession", evt);

		String destinationUser = evt.getDestinationUser();
		int status = 0;
		XMPPGateway gateway = _xmppGWService.getGatewayFromUser(destinationUser, _communityName);
        if (gateway==null || (gateway!=null && !gateway.isAvailable())) 
        	status = 1;

        // Links the pair id computed from the event's users to the core's session; messageReceived
        // and endSessionToCore look sessions up by this same id.
        GatewaySession gwSession = _sessionManager.getSession(evt.getSessionID());
		String uniqueSessionID = getIMUniqueSessionId(evt.getOriginatorUser(), evt.getDestinationUser());
		_sessionManager.setDestConnectorSessionID(uniqueSessionID, gwSession);
		
		evt.setStatus(status);
		onStartSessionToCore(evt);
		if(_logger.isLoggable(Level.FINER)) _logger.exiting(_className, "startSession", evt);
	}

	protected void onStartSessionToCore(SessionEventImpl evt) {
		_coreManager.onStartSession(evt);
	}

	@Override
	public void error(XMPPMessage message) {
	}
	
}
