package com.ibm.rtc.gateway.session;

import com.ibm.rtc.gateway.common.BaseSession;
import com.ibm.rtc.gateway.common.User;
import com.ibm.rtc.gateway.events.Attribute;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GatewaySession extends BaseSession implements Attribute  {

    private static final long serialVersionUID = -1L;
    
    /**
     * Concurrency level 16 lets attribute reads and writes from different worker threads proceed
     * without an outer lock.
     */
    private ConcurrentHashMap<String, Object> _attributes = new ConcurrentHashMap<String, Object>(16, 0.75f, 16);
    private SessionType _sessionType;
    private boolean _origConnectorDone;
    private boolean _destConnectorDone;
    private String _destConnectorSessionID;
    private AtomicLong _currentRequestNumber = new AtomicLong();
    /**
     * Plain int fields below are guarded only by synchronizing on this session instance in
     * SessionManager; reading or writing them outside that lock can lose updates.
     */
    private int _currentRequestsCounter;
    private boolean _isTerminating;
    private boolean _endSessionPassedInOriginator;
    private boolean _endSessionPassedInDestConnector;
    private int _requestsPassedInOriginator;
    private int _requestsPassedInDestConnector;
    
    public enum SessionType {IM, SUBSCRIBE};
    /**
     * Constructor.
     * 
     * @param sessionID
     * @param sessionType
     * @param originatorUser - originator user for the session.
     * @param destUser - destination user for the session.
     */
    public GatewaySession(String sessionID, SessionType sessionType, User originatorUser, User destUser) {
        super(sessionID, originatorUser, destUser);
        _sessionType =  sessionType;
    }
    
    /**
     * Creates a request ID for this session.
     * This method is thread safe.
     * @return
     */
    public String createRequestID() {
        // The counter is advanced before being read back, so IDs start at "1"; the value returned
        // by the increment itself is used, so each caller gets its own ID.
        return String.valueOf(_currentRequestNumber.incrementAndGet());
    }
    
    /**
     * 
     * @return Name of the community on the Originator side
     */
    public String getOrigCommunityName() {
        return getOriginatorUserDetails().getCommunityName();
    }
    
    /**
     * 
     * @return Name of the community on the destination side
     */
    public String getDestCommunityName() {
        return getDestinationUserDetails().getCommunityName();
    }
    
    /**
     * 
     * @return Session type - subscription or im
     */
    public SessionType getSessionType() {
        return _sessionType;
    }
    
    /**
     * @return true if the orig connector is done communicating with the remote server for this session, false otherwise
     */
    boolean isOrigConnectorDone() {
        return _origConnectorDone;
    }
    
    /**
     * @return true if the dest connector is done communicating with the remote server for this session, false otherwise
     */
    boolean isDestConnectorDone() {
        return _destConnectorDone;
    }
    
    /**
     * returns the ID for the session held in the destConnector
     */
    public String getDestConnectorSessionID() {
        return _destConnectorSessionID;
    }
    
    /**
     * set the community name on the origination side for this session
     * @param origCommunityName
     */
    public void setOrigCommunityName(String origCommunityName) {
        assert (origCommunityName != null);
        getOriginatorUserDetails().setCommunityName(origCommunityName);
    }
    
    /**
     * set the community on the destination side for this session
     * @param destCommunityName
     */
    public void setDestCommunityName(String destCommunityName) {
        assert (destCommunityName != null);
        getDestinationUserDetails().setCommunityName(destCommunityName);
    }
    
    /**
     * Set to true once the connector has done communicating with the remote server in the context of this session.
     * This will allow the framework to know that it's OK to remove the session from the store.
     */
    void setOrigConnectorDone() {
        _origConnectorDone = true;
    }
    
    /**
     * Set to true once the connector has done communicating with the remote server in the context of this session.
     * This will allow the framework to know that it's OK to remove the session from the store.
     */
    void setDestConnectorDone() {
        _destConnectorDone = true;
    }
    
    /**
     * set the ID for the session held in the destConnector
     * @param destConnectorSessionID
     */
    public void setDestConnectorSessionID(String destConnectorSessionID) {
        _destConnectorSessionID = destConnectorSessionID;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getAttribute(String key) {
        return _attributes.get(key);
    }
    
    /**
     * {@inheritDoc}
     */
    public void setAttribute(String key, Object value) {     
        // A null key or value makes ConcurrentHashMap throw NullPointerException.
        _attributes.put(key, value);
    }

    /**
     * {@inheritDoc}
     */
    public Object removeAttribute(String key) {
        // ConcurrentHashMap rejects null keys, so a null key returns null here instead of
        // throwing.
        if (key != null)
            return _attributes.remove(key);
        return null;
    }
    
    /**
     * get _isTerminating
     * @return
     */
    boolean isTerminating() {
        return _isTerminating;
    }
    
    /**
     * mark the session as terminating.
     */
    void setAsTerminating() {
        // Once set, nothing here clears it, so a session that starts terminating never accepts new
        // requests again.
        _isTerminating = true;
    }
 
    /**
     * Get the current requests counter
     * call this method only on a session that blocks
     * other session's usage, to ensure correctness.
     * @return
     */
    int getCurrentRequestsCounter() {
        return _currentRequestsCounter;
    }
    
    /**
     * increments by 1 the current requests counter for the current session.
     * call this method only on a session that blocks
     * other session's usage, to ensure correctness.
     */
    void incrementCurrentRequestsCounter() {
        _currentRequestsCounter ++ ;
    }
    
    /**
     * decrements by 1 the current requests counter for the current session.
     * call this method only on a session that blocks
     * other session's usage, to ensure correctness.
     */
    void decrementCurrentRequestsCounter() {
        _currentRequestsCounter -- ;
    }
    
    /**
     * mark if the terminating thread passed.
     * @param isOrig
     */
    void setTerminatingThreadPassed(boolean isOrig) {
        // Each side records its own end-session pass, so the originator and destination connector
        // flags are independent.
        if (isOrig) {
            _endSessionPassedInOriginator = true;
        } else {
            _endSessionPassedInDestConnector = true;
        }
    }
    
    /**
     * is the terminating thread passed.
     * @param isOrig
     * @return
     */
    boolean isTerminatingThreadPassed(boolean isOrig) {
        if (isOrig) {
            return _endSessionPassedInOriginator ;
        } else {
            return _endSessionPassedInDestConnector;
        }
    }
    
    /**
     * get the current requests passed counter
     * call this method only on a session that blocks
     * other session's usage, to ensure correctness.
     * @param isOrig
     * @return
     */
    int getRequestThreadsPassedCounter(boolean isOrig) {
        if (isOrig) {
            return _requestsPassedInOriginator;
        } else {
            return _requestsPassedInDestConnector;
        }
    }
    
    /**
     * increments by 1 the current requests threads passed counter for the current session.
     * call this method only on a session that blocks
     * other session's usage, to ensure correctness.
     * @param isOrig
     */
    void incrementRequestThreadsPassedCounter(boolean isOrig) {
        if (isOrig) {
            _requestsPassedInOriginator ++;
        } else {
            _requestsPassedInDestConnector ++;
        }
    }

    /**
     * Both side counters drop together, so each request exit is expected to balance one pass on
     * each side; otherwise a count can go negative.
     */
    void decrementRequestsPassedCounters() {
        _requestsPassedInOriginator --;
        _requestsPassedInDestConnector --;
    }
    
    public String toString() {
        // Appends to the base description, so the session type shows after the inherited fields.
        StringBuffer result = new StringBuffer(super.toString());
        result.append("\tsession type: ").append(_sessionType);
        return result.toString();
    }
}
