package com.ibm.rtc.gateway.session;

import com.ibm.rtc.gateway.common.ConcurrentHashSet;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.common.User;
import com.ibm.rtc.gateway.common.UserRepository;
import com.ibm.rtc.gateway.events.UserImpl;
import com.ibm.rtc.gateway.session.GatewaySession.SessionType;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessionManager {
    
    private static SessionManager _instance;
    
    private static Logger _logger;    
    private static String _className = SessionManager.class.getName();    
    
    /*
     * The following constants identify the array index of the various sessions in _communityToSessionIds map
     */
    private static final int IM_SESSION_IDS = 0;
    private static final int OUTBOUND_SUBSCRIPTION_IDS = 1;
    private static final int INBOUND_SUBSCRIPTION_IDS = 2;
    
    /**
     * Holds each session under its own ID and, once set, also under its destination connector
     * session ID, so one session can appear under two keys.
     */
    private ConcurrentHashMap<String,GatewaySession> _sessions;
    private AtomicInteger _number_of_subscription_sessions = new AtomicInteger();
    private AtomicInteger _number_of_IM_sessions = new AtomicInteger();
    /**
     * Plain HashMap: communities must be added before concurrent use, because unsynchronized puts
     * can corrupt it under concurrent reads.
     */
    private HashMap<String, ConcurrentHashSet[]> _communityToSessionIds = new HashMap<String, ConcurrentHashSet[]>();    
    
    static {
        _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(SessionManager.class));
        _instance = new SessionManager(); 
    }
    
    /**
     * returns the single instance of type SessionManager
     * @return
     */
    public static SessionManager getInstance() {
        return _instance;
    }
    
    /**
     * The constructor. 
     */
    private SessionManager() {
        // Sized large up front so the map rarely resizes under load.
        int initialItemStoreSize = 100000;
        _sessions = new ConcurrentHashMap<String,GatewaySession>(initialItemStoreSize);
    }
    
    /**
     * an IM message was sent.
     * @param sessionID
     * @return the GatewaySession specified, null if not exists or being removed
     */
    public GatewaySession instantMessage(String sessionID) {
        if (sessionID == null)
            return null;
        GatewaySession result = _sessions.get(sessionID);
        // Entry fails once the session is terminating, so callers get null for a session still in
        // the map but being removed.
        if (result != null && requestEntry(result) == true) {
            return result;
        }
        return null;
    }
    
    /**
     * after instantMessage() computed its logic,
     * it will call this method to signal it's completion. 
     * @param sessionID
     * @param fromCommunityName
     * @return true if this request completed the termination of the session, false otherwise.
     */
    public boolean onInstantMessage(String sessionID, String fromCommunityName) {
        
        if (sessionID == null)
            return false;
        GatewaySession session = _sessions.get(sessionID);
        if (session == null)
            return false;
        
        boolean isOrig = false;
        // Any community name other than the originator's, including null, counts as the
        // destination side.
        if (session.getOrigCommunityName().equals(fromCommunityName)) {
            isOrig = true;
        }
        boolean result = setDoneForRequest(session, isOrig);
        // Only originator-side instant messages release the entry taken in instantMessage();
        // notify() releases on the destination side instead.
        if (isOrig) {
            requestExit(session);
        }

        return result;
    }
    
    /**
     * a notify message was sent.
     * @param sessionID
     * @return the GatewaySession specified, null if not exists or being removed
     */
    public GatewaySession notify(String sessionID) {
        if (sessionID == null)
            return null;
        GatewaySession result = _sessions.get(sessionID);
        if (result != null && requestEntry(result) == true) {
            return result;
        }
        return null;
    }
    
    /**
     * after notify() computed its logic,
     * it will call this method to signal it's completion. 
     * @param sessionID
     * @param fromCommunityName
     * @return true if this request completed the termination of the session, false otherwise.
     */
    public boolean onNotify(String sessionID, String fromCommunityName) {
        
        if (sessionID == null)
            return false;
        GatewaySession session = _sessions.get(sessionID);
        if (session == null)
            return false;
        
        boolean isOrig = false;
        if (session.getOrigCommunityName().equals(fromCommunityName)) {
            isOrig = true;
        }
        boolean result = setDoneForRequest(session, isOrig);
        // Mirror of onInstantMessage: here the destination side releases the request entry.
        if (!isOrig) {
            requestExit(session);
        }
        
        return result;
    }
    
    /**
     * an end session invitation 
     * was sent.
     * notice: the returned instance of  GatewaySession can be used
     *  only on the subscribe message that was sent. 
     *  another usage is illegitimate!
     * @param sessionID
     * @return the GatewaySession specified, null if session not exists or
     *            is already being removed
     */
    public GatewaySession endSession(String sessionID) { // in localCommunity    
        if (sessionID == null)
            return null;
        GatewaySession session = _sessions.get(sessionID);
        if (session != null) { // we found it by sessionID
            // Only the first caller to mark the session terminating gets it; a second end or
            // unsubscribe gets null.
            if (!sessionRemovalEntry(session)) {
                
                return null;
            }
            return session;
        }
        return null;
    }
    
    /**
     * an end session invitation 
     * was received.
     *  it will call this method to signal it's completion. 
     * @param sessionID
     * @param fromCommunityName
     * @return true if acted on removal (of termination) of session. 
     */
    public boolean onEndSession(String sessionID, String fromCommunityName) {
        if (sessionID == null)
            return false;
        GatewaySession session = _sessions.get(sessionID);
        if (session == null) 
            return false;
        
        boolean isOrig = false;
        if (session.getOrigCommunityName().equals(fromCommunityName)) {
            isOrig = true;
        }
        // The returned flag is true only when both sides finished and the session was removed by
        // this call.
        return setDoneForSession(session, isOrig);
    }
    
    /**
     * an unsubscription message
     * was sent
     * @param sessionID
     * @return the GatewaySession specified, null if session not exists or
     *            is already being removed
     */
    public GatewaySession unsubscribe(String sessionID) { // in localCommunity
        
        if (sessionID == null)
            return null;
        GatewaySession session = _sessions.get(sessionID);
        if (session != null) {
            if (!sessionRemovalEntry(session)) {
                     
                return null;
            }
            return session;
        }
        return null;
    }
    
    /**
     * an unsubscription message 
     * was received.
     *  it will call this method to signal it's completion. 
     * @param sessionID
     * @param fromCommunityName
     * @return true if acted on removal (of termination) of session. 
     */
    public boolean onUnsubscribe(String sessionID, String fromCommunityName) {
        if (sessionID == null)
            return false;
        GatewaySession session = _sessions.get(sessionID);
        if (session == null) 
            return false;
        
        boolean isOrig = false;
        if (session.getOrigCommunityName().equals(fromCommunityName)) {
            isOrig = true;
        }
        return setDoneForSession(session, isOrig);
    }
   
    /**
     * create a session and add it to the session store.
     * @param sessionID
     * @return the created session, null if sessionID or sessionType is null
     */
    public GatewaySession createSession(String sessionID, SessionType sessionType, User originatorUserDetails, User destUserDetails) {
        if (sessionID == null)
            return null;
        
        if (sessionType == null)
            return null;
        
        GatewaySession session = new GatewaySession(sessionID, sessionType, originatorUserDetails, destUserDetails);
        // put replaces any session already stored under the same ID without adjusting the
        // counters, so a duplicate ID counts twice.
        _sessions.put(sessionID, session);
        int sessionsCount = 0;
        if (sessionType.equals(SessionType.SUBSCRIBE)) {
            sessionsCount = _number_of_subscription_sessions.incrementAndGet();
        } else {
            sessionsCount = _number_of_IM_sessions.incrementAndGet();
        }
        
        if (_logger.isLoggable(Level.FINEST)) {
            StringBuffer message = new StringBuffer("Number of subscriptions: ");
            message.append(sessionsCount).append(" session info: ").append(session.toString());
            _logger.logp(Level.FINEST, _className, "createSession", message.toString());
        }
        
        return session;
    }
    
    public GatewaySession createSession(String sessionID, SessionType sessionType, String fromCommunityID, String fromUserID, String toCommunityID, String toUserID) {
        if (sessionID == null)
            return null;
        
        if (sessionType == null)
            return null;
        
        UserImpl fromUser = UserRepository.getInstance().getUser(fromCommunityID, fromUserID);
        UserImpl toUser = UserRepository.getInstance().getUser(toCommunityID, toUserID);
        
        // If either user is unknown to the repository nothing is stored and null is returned.
        if ( (fromUser != null) && (toUser != null) ) {
            GatewaySession session = new GatewaySession(sessionID, sessionType, fromUser, toUser);
            _sessions.put(sessionID, session);
            int sessionsCount = 0;
            if (sessionType.equals(SessionType.SUBSCRIBE)) {
                sessionsCount = _number_of_subscription_sessions.incrementAndGet();
            } else {
                sessionsCount = _number_of_IM_sessions.incrementAndGet();
            }
            
            if (_logger.isLoggable(Level.FINEST)) {
                StringBuffer message = new StringBuffer("Number of subscriptions: ");
                message.append(sessionsCount).append(" session info: ").append(session.toString());
                _logger.logp(Level.FINEST, _className, "createSession", message.toString());
            }

            return session;
        } else {
            return null;
        }
    }
    
    /**
     * get the GatewaySession specified
     * @param sessionID
     * @return the GatewaySession specified or null if does not exist.
     */
    public GatewaySession getSession(String sessionID) {
        if (sessionID != null)
            return _sessions.get(sessionID);
        return null;
    }
    
    /**
     * Set the value of the destination connector's session ID for the given session.  
     * @param destConnectorSessionID
     * @param session
     */
    public void setDestConnectorSessionID(String destConnectorSessionID, GatewaySession session) {
        if (session == null)
            return;
        
        session.setDestConnectorSessionID(destConnectorSessionID);
        // Registers the same session under a second key so lookups by the destination connector's
        // ID find it; removeSession drops both keys.
        _sessions.put(destConnectorSessionID, session);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.logp(Level.FINEST, _className, "setDestConnectorSessionID", "Session ID: " + destConnectorSessionID);
        }

    }
    
    /**
     * Remove the session identified by the sessionID from the session store.
     */
    public void removeSession(GatewaySession session) {
        
        if (session == null)
            return;
        
        // The second key is removed even when the primary key was already gone, so a repeated call
        // leaves no stale alias.
        GatewaySession removedSession = _sessions.remove(session.getSessionID());
        String destConnectorServerID = session.getDestConnectorSessionID();
        if (destConnectorServerID != null) {
            _sessions.remove(destConnectorServerID);
        }
        
        // Counters and community sets change only for the call that actually removed the entry,
        // keeping counts from going down twice.
        if (removedSession == null)
            return;
        
        int sessionsCount = 0;
        if (session.getSessionType().equals(SessionType.SUBSCRIBE)) {
            sessionsCount = _number_of_subscription_sessions.decrementAndGet();
        } else {
            sessionsCount = _number_of_IM_sessions.decrementAndGet();
        }
        
        // Each community only holds IDs in the set matching its role, but removing from both
        // subscription sets avoids working out which one.
        ConcurrentHashSet[] origCommunitySessionIds = getSessionIdsForCommunity(session.getOrigCommunityName());
        if (origCommunitySessionIds != null) {
            if (session.getSessionType().equals(SessionType.IM)) {
                if (origCommunitySessionIds[IM_SESSION_IDS] != null) {
                    origCommunitySessionIds[IM_SESSION_IDS].remove(session.getSessionID());
                }
            } else { // subscription
                if (origCommunitySessionIds[OUTBOUND_SUBSCRIPTION_IDS] != null) {
                    origCommunitySessionIds[OUTBOUND_SUBSCRIPTION_IDS].remove(session.getSessionID());
                }
                if (origCommunitySessionIds[INBOUND_SUBSCRIPTION_IDS] != null) {
                    origCommunitySessionIds[INBOUND_SUBSCRIPTION_IDS].remove(session.getSessionID());
                }
            }
        }
        
        ConcurrentHashSet[] destCommunitySessionIds = getSessionIdsForCommunity(session.getDestCommunityName());
        if (destCommunitySessionIds != null) {
            if (session.getSessionType().equals(SessionType.IM)) {
                if (destCommunitySessionIds[IM_SESSION_IDS] != null) {
                    destCommunitySessionIds[IM_SESSION_IDS].remove(session.getSessionID());
                }
            } else { // subscription
                if (destCommunitySessionIds[OUTBOUND_SUBSCRIPTION_IDS] != null) {
                    destCommunitySessionIds[OUTBOUND_SUBSCRIPTION_IDS].remove(session.getSessionID());
                }
                if (destCommunitySessionIds[INBOUND_SUBSCRIPTION_IDS] != null) {
                    destCommunitySessionIds[INBOUND_SUBSCRIPTION_IDS].remove(session.getSessionID());
                }
            }
        }
        
        if (_logger.isLoggable(Level.FINEST)) {
            StringBuffer message = new StringBuffer("Number of subscriptions: ");
            message.append(sessionsCount).append(" session info: ").append(session.toString());
            _logger.logp(Level.FINEST, _className, "removeSession", message.toString());
        }
                
    }
    
    /**
     * increments the number of workers for session or gets an error
     * if the session is being removed
     * this method is thread safe.
     * @param session
     * @return
     */
    private boolean requestEntry(GatewaySession session) {
        
        // synchronize on the session instance
        synchronized (session){
            
            // if the same session is being removed, fail
            if (session.isTerminating()) {
                return false;
            }
            
            // increment counter
            session.incrementCurrentRequestsCounter();
            return true;
        }
    }
    
    /**
     * cleanup.
     * @param session
     */
    private void requestExit(GatewaySession session) {
        
        // synchronize on the session instance
        synchronized (session){
            
            // decrement counters
            session.decrementCurrentRequestsCounter();
            session.decrementRequestsPassedCounters();
            
            return;
        }
    }
    
    /**
     * sets that a session is being removed and blocks
     * other threads to use it.
     * @param session
     * @return true if session able to mark as being removed, false otherwise
     */
    private boolean sessionRemovalEntry(GatewaySession session) {
        
        // synchronize on the session instance
        synchronized (session){
            
            // if the same session is already being removed, fail
            if (session.isTerminating()) {
                return false;
            }
            
            // mark as being terminated
            session.setAsTerminating();
            return true;
        }
    }
    
    /**
     * called when a sessionremoval request has passed its main benign method.
     * it will set a flag that the operation has passed and will check to see
     * if the session can be removed
     * @param session
     */
    private boolean setDoneForSession(GatewaySession session, boolean fromOriginator) {
        
        boolean actedOnTermination = false;
        // synchronize on the session instance
        synchronized (session){
            // if the main benign method of operation is done
            if (session.getCurrentRequestsCounter() == session.getRequestThreadsPassedCounter(fromOriginator)) {
                
                // mark the caller's side as done
                if (fromOriginator) {
                    session.setOrigConnectorDone();
                } else {
                    session.setDestConnectorDone();
                }
                
                // from both sides, remove session
                if (session.isOrigConnectorDone() && session.isDestConnectorDone()){
                    removeSession (session);
                    actedOnTermination = true;
                }
            } else {
            // else can't act on termination, set the request threads per side flag
                session.setTerminatingThreadPassed(fromOriginator);
            }
        }
        
        return actedOnTermination;
    }
    
    /**
     * called when a session-based request has passed its main benign method.
     * it will set a flag that the operation has passed and will check to see
     * if the session can be removed
     * @param session
     */
    private boolean setDoneForRequest(GatewaySession session, boolean fromOriginator) {
        
        boolean actedOnTermination = false;
        // synchronize on the session instance
        synchronized(session){
            
            // if session is marked to be terminated, and this thread is the last worker thread on the terminated session
            
            if (session.isTerminatingThreadPassed(fromOriginator) && (session.getCurrentRequestsCounter() - session.getRequestThreadsPassedCounter(fromOriginator) == 1)) {
                if (fromOriginator) {
                    session.setOrigConnectorDone();
                } else {
                    session.setDestConnectorDone();
                }
                
                // from both sides, remove session
                if (session.isOrigConnectorDone() && session.isDestConnectorDone()){
                    removeSession (session);
                }
                actedOnTermination = true;
            }
            
            // set the request threads per side flag
            session.incrementRequestThreadsPassedCounter(fromOriginator);
        }
        return actedOnTermination;
    }
    
    /**
     * need to make sure the result object isn't modified (e.g., no new entries inserted)
     * 
     * @param communityName
     * @return ConcurrentHashSet[3] - an array of 3 ConcurrentHashSet's. First position IM Session IDs, second outbound subscription session IDs, and third is inbound subscription session IDs
     */
    private ConcurrentHashSet[] getSessionIdsForCommunity(String communityName) {
        
        if (communityName == null)
            return null;
        
        return _communityToSessionIds.get(communityName);
    }
    
    /**
     * need to make sure the result object isn't modified (e.g., no new entries inserted)
     * 
     * @param communityName
     * @return ConcurrentHashSet of all IM session IDs for a given community
     */
    public Set getIMSessionIDsForCommunity(String communityName) {
        
        if (communityName == null)
            return null;
        
        // Throws NullPointerException if the community was never added with addCommunity.
        return _communityToSessionIds.get(communityName)[IM_SESSION_IDS];
    }
    
    /**
     * need to make sure the result object isn't modified (e.g., no new entries inserted)
     * 
     * @param communityName
     * @return ConcurrentHashSet of all outbound subscription session IDs for a given community
     */
    public Set getOutboundSubscriptionSessionIDsForCommunity(String communityName) {
        if (communityName == null)
            return null;
        
        return _communityToSessionIds.get(communityName)[OUTBOUND_SUBSCRIPTION_IDS];
    }
    
    /**
     * need to make sure the result object isn't modified (e.g., no new entries inserted)
     * 
     * @param communityName
     * @return ConcurrentHashSet of all inbound subscription session IDs for a given community
     */
    public Set getInboundSubscriptionSessionIDsForCommunity(String communityName) {
        if (communityName == null)
            return null;
        
        return _communityToSessionIds.get(communityName)[INBOUND_SUBSCRIPTION_IDS];
    }
    
    /**
     * 
     * @param communityName
     * @param sessionID
     */
    public void addSessionIDForCommunity(String communityName, String sessionID) {
        
        if (communityName == null || sessionID == null) {
            return;
        }
        
        GatewaySession session = _sessions.get(sessionID); 
        
        // Throws NullPointerException if the session ID is not in the store or the community was
        // never added.
        if (session.getSessionType().equals(SessionType.IM)) {            
            _communityToSessionIds.get(communityName)[IM_SESSION_IDS].add(sessionID);
        } else if (session.getSessionType().equals(SessionType.SUBSCRIBE)) {
		    int index;
            // Subscriptions are outbound for the originator's community and inbound for any other
            // community.
            if (communityName.equals(session.getOrigCommunityName())) { // if it's an outbound session
                index = OUTBOUND_SUBSCRIPTION_IDS;
            } else { // inbound session
                index = INBOUND_SUBSCRIPTION_IDS;
            }
            
            _communityToSessionIds.get(communityName)[index].add(sessionID);	
        }
        
    }
    
    /**
     * create a collection for the given communityName.
     * 
     * @param communityName
     */
    public void addCommunity(String communityName) {
        if (communityName == null) { 
            return;
        }

        // only create the collection if it doesn't exist yet
        if (_communityToSessionIds.get(communityName) == null) {
            
            _communityToSessionIds.put(communityName, new ConcurrentHashSet[] {
                    new ConcurrentHashSet(5000, 0.75f, 16),
                    new ConcurrentHashSet(20000, 0.75f, 16),
                    new ConcurrentHashSet(20000, 0.75f, 16)});	
        }
    }
    
    /**
     * @return the number of sessions currently active (number of IM sessions)
     */
    public int numberOfIMSessions() {
        return _number_of_IM_sessions.intValue();
    }
    
    /**
     * @return the number of sessions currently active (subscription sessions) 
     */
    public int numberOfSubscriptionSessions() {
        return _number_of_subscription_sessions.intValue();
    }
}
