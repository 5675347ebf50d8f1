package com.ibm.rtc.gateway.vp.util.resolve;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.login.VPServerLogin;
import com.ibm.rtc.gateway.vp.login.VPServerLoginListener;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;
import com.ibm.rtc.gateway.vp.util.ReadinessListener;
import com.ibm.rtc.gateway.vp.util.cache.VPUsersCache;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves STIds to email address. Implemented as singleton, use getInstance to get the object reference.
 * Uses channels opened with the channel service of the STSession that is created when the bridge logs in to a Virtual Place.
 *
 */
public class STIdResolver implements VPServerLoginListener, ChannelListener {
	
	private static String s_className = STIdResolver.class.getName();
	private static final Logger s_logger =  Logger.getLogger(s_className, 
	                                 LoggerMultiLangUtil.getRsrcBundleName(STIdResolver.class)); 
	
	private static final String EMAIL_ADDRESS = "email"; //$NON-NLS-1$
	private static final short REQUEST_USER_DETAILS = 0;
	private static final short RESPONSE_USER_DETAILS = 1;
	
	/* Pending callbacks ({listener, sessionId, trackingId}) per STId, so that only one request
	* is sent for a user while further callers wait for the same response
	*/
	private HashMap<STId, List<Object[]>> _usersToResolve = new HashMap<STId, List<Object[]>>();
	
	private Hashtable<Channel, STSession> _channels = new Hashtable<Channel, STSession>();
	private int _nextChannelIndex = -1;
	
	private boolean _isReady = false;
	private ReadinessListener _readinessListener;
	
	/**
	 * Static and incremented without a lock, so two concurrent sends can share an id; the response
	 * handler reads the id back but never matches on it.
	 */
	private static int _requestID = 0;
	/**
	 * Created eagerly, so the constructor registers for server logins as soon as the class is
	 * loaded.
	 */
	private static STIdResolver s_instance = new STIdResolver();
    /**
     * Get reference to the STIdResolver instance
     * @see STIdResolver
     * @return the STIdResolver instance
     */
    public static STIdResolver getInstance() {
        return s_instance;
    }
    
	private STIdResolver() {
	    VPServerLoginManager.getInstance().addServerLoginListener(this);
	}	
	
	/**
	 * Once logged in to a VP server, create an STIdResolverFactory for the STSession 
	 * that was created for connnecting to the server
	 * @param login the VPServerLogin object of the Virtual Place server 
	 * @see STIdResolverFactory
	 */
	public void serverLoggedIn(VPServerLogin login) {
	    if (s_logger.isLoggable(Level.FINEST)) {
	        s_logger.logp(Level.FINEST, s_className, 
	                      "serverLoggedIn", 
	                      "Logged in to " + login + ", creating resolve channel"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    new STIdResolverFactory(login.getSTSession());
	}
	
	/**
	 * @param login The VPServerLogin object of the Virtual Place server
	 */
	public void serverLoggedOut(VPServerLogin login) {
	    if (s_logger.isLoggable(Level.FINEST)) {
	        s_logger.logp(Level.FINEST, s_className, 
	                      "serverLoggedOut",  //$NON-NLS-1$
	                      "Logged out from " + login + ", channel is cleaned upon channelClosed event"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}
    
    /**
     * Add a channel service listener to this channel and open the channel.
     * This method is called from STIdResolverFactory once the channel is created.
     */
    void channelCreated(STSession stSession, Channel channel) {
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, 
                          "channelCreated", "STSession: " + stSession); //$NON-NLS-1$ //$NON-NLS-2$
        }
        channel.addChannelListener(this);
        // The channel is stored right after open() without waiting for channelOpened, so requests
        // may be routed to it before it finishes opening.
        channel.open();
        // Readiness is signalled only when the first channel arrives; the put and the check are one
        // step, so of two channels arriving at once exactly one is the first. Later channels just
        // join the round robin. This needs setReadinessListener to have been called first, otherwise
        // the call throws NullPointerException.
        boolean first;
        synchronized (_channels) {
            _channels.put(channel, stSession);
            first = _channels.size() == 1;
        }
        if (first) {
            if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, 
                              "channelClosed", "The status of STIdResolver is ready."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            _isReady = true;
            _readinessListener.componentIsReady();
        }
    }
       
    /**
     * Get the email address of the Sametime user. First look in the Bridge cache to see if the email is available.
     * If not found in the cache, save the requested STId in a map so that it can be later retrieved in the response,
     * and send request to the user details service. 
     * @see VPUsersCache#getUserEmail(STId id)
     * @param id The STId of the user to look up  
     * @param listener The object to call back with the email address
     * @param sessionId The sessionId to send in the callback
     * @param trackingId The trackingId to send in the callback
     */
    public void resolve(STId id, STIdResolverListener listener, String sessionId, String trackingId) {
    	if (s_logger.isLoggable(Level.FINER))
        {
        	StringBuilder msgBuilder = new StringBuilder(100);
        	msgBuilder.append("STId: "); //$NON-NLS-1$
        	msgBuilder.append(id);
        	msgBuilder.append(", session ID: "); //$NON-NLS-1$
        	msgBuilder.append(sessionId);
        	msgBuilder.append(", request ID: "); //$NON-NLS-1$
        	msgBuilder.append(trackingId);
        	
            s_logger.entering(s_className, "resolve", msgBuilder.toString()); //$NON-NLS-1$            
        }
    	
    	String email = VPUsersCache.getInstance().getUserEmail(id);
    	if (email != null) {
    		if (s_logger.isLoggable(Level.FINEST)) {
                s_logger.logp(Level.FINEST, s_className, "resolve",   //$NON-NLS-1$
                              "Found email: " + email + " in cahce, sending to listener"); //$NON-NLS-1$                    		
            }
    		
			listener.stIdResolved(id, email, sessionId, trackingId);
    	} else {	  		            
            if (s_logger.isLoggable(Level.FINEST)) {
                StringBuilder msgBuilder = new StringBuilder(100);
                msgBuilder.append("The email of user "); //$NON-NLS-1$
                msgBuilder.append(id);
                msgBuilder.append(" is not found in the cache, sending resolve request."); //$NON-NLS-1$
                
                s_logger.logp(Level.FINEST, s_className, "resolve",  //$NON-NLS-1$
                              msgBuilder.toString());
            }
            storeResolveRequest(id, listener, sessionId, trackingId);
        }
        
        if (s_logger.isLoggable(Level.FINER))
        {
            s_logger.exiting(s_className,"resolve");             //$NON-NLS-1$
        }
    }
    
	/**
     * @param id The STID to resolve.
     * @param listener The object to call back with the email address.
     * @param sessionId The sessionId to send in the callback.
	 * @param trackingId The trackingId to send in the callback.
     */
    private void storeResolveRequest(STId id, STIdResolverListener listener, String sessionId, String trackingId) {
    	
    	Object[] request = {listener, sessionId, trackingId};
    	
    	synchronized (_usersToResolve) {

    		// Only the first caller for an STId triggers a request; later callers are appended and
    		// get answered by the same response.
    		List<Object[]> pending = _usersToResolve.get(id);

    		//if there aren't any previous request of this id
    		if (pending == null) {    		
    			List<Object[]> callbacks = new ArrayList<Object[]>();
    			callbacks.add(request);
    			_usersToResolve.put(id, callbacks);

    			// This runs inside the _usersToResolve lock, so the send happens only once per
    			// STId until a response or a channel close clears the entry.
    			Channel channel = getChannelForNewRequest();
    			if (channel == null) {
    				informListeners(id, null, -2147483642);
    			} else {
    				sendMsgOnChannel(channel, id);
    			}
    		}
    		else {
    			pending.add(request);
    		}
    	}
    }
    
    /**
     * Select a channel object to send the user detail request, using a simple Round-Robin method.
     * @return The Channel which as assign to handle the current request.
     */
    private Channel getChannelForNewRequest() {
    	
    	// The keys are copied into an array so that an index can be used. Hashtable key order is
    	// not stable across puts and removes, so "round robin" only holds while the channel set is
    	// unchanged.
    	Set<Channel> keys = _channels.keySet();
    	
    	Channel[] channels = keys.toArray(new Channel[keys.size()]);
    	
    	// Round-robin index: it is incremented and then reduced modulo the current channel count,
    	// so with 3 channels it runs 0, 1, 2, 0. If channels were removed since the last call, the
    	// old index is simply wrapped into the new range. With no channels there is nothing to
    	// select and null is returned.
    	if (channels.length == 0) {
    		return null;
    	}
    	_nextChannelIndex = ++_nextChannelIndex % channels.length;

    	if (s_logger.isLoggable(Level.FINEST)) {
    		s_logger.logp(Level.FINEST, s_className, "getChannelForNewRequest", "index= " + _nextChannelIndex); //$NON-NLS-1$ //$NON-NLS-2$
    	}

    	Channel channel = channels[_nextChannelIndex];
       
    	if (channel != null) {
    		if (s_logger.isLoggable(Level.FINEST)) {
    			s_logger.logp(Level.FINEST, s_className, "getChannelForNewRequest", "Found channel, STSession: " + _channels.get(channel)); //$NON-NLS-1$ //$NON-NLS-2$
    		}
    	}
    	else if(s_logger.isLoggable(Level.SEVERE)) { 
    		s_logger.logp(Level.SEVERE, s_className, "getChannelForNewRequest", "error.no.channel"); //$NON-NLS-1$ //$NON-NLS-2$
	           
    	}
    	
       return channel;
    }
    
    /**
     * Compose the user details request data and send it on the channel
     * @param stId The STId of the user to get the email address for
     * @param channel the channel on which to send the request 
     */
    private void sendMsgOnChannel(Channel channel, STId stId) {
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.entering(s_className, "sendMsgOnChannel", "STId to resolve: " + stId); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Compose request for user details 
        NdrOutputStream outStream = new NdrOutputStream();
        try {
        	// Request layout: request id, the STId, a property count of 1, then the property name.
        	// The response parser reads it back in the matching order.
        	outStream.writeInt(++_requestID);
            stId.dump(outStream);
            outStream.writeInt(1); // Requesting one property
            outStream.writeUTF(EMAIL_ADDRESS);
        } catch (IOException e) {
            if (s_logger.isLoggable(Level.SEVERE)) { 
                s_logger.logp(Level.SEVERE, s_className, "sendMsgOnChannel", e.getLocalizedMessage());  //$NON-NLS-1$
            }
        }
        
        // The message is sent even if composing it failed, in which case it carries only the bytes
        // written before the exception.
        channel.sendMsg(REQUEST_USER_DETAILS, outStream.toByteArray(), false);
        if (s_logger.isLoggable(Level.FINER)) { 
            s_logger.exiting(s_className, "sendMsgOnChannel"); //$NON-NLS-1$
        }
    }
    
    
    // --- Channel Listener methods ---
    public void channelOpened(ChannelEvent evt) {
        if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.logp(Level.FINEST, s_className, "channelOpened", "Resolve channel opened, event: " + evt); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public void channelOpenFailed(ChannelEvent evt) {
        if (s_logger.isLoggable(Level.FINE)) { 
            StringBuilder msgBuilder = new StringBuilder(100);
            msgBuilder.append("Failed to open resolve channel, reason: "); //$NON-NLS-1$
            msgBuilder.append(evt.getReason());
            msgBuilder.append(", description: "); //$NON-NLS-1$
            msgBuilder.append(STError.getMessageString(evt.getReason()));
        	s_logger.logp(Level.FINE, s_className, "channelOpenFailed", msgBuilder.toString());  //$NON-NLS-1$
        }
    	// A channel that failed to open is dropped from the round robin. Like channelClosed,
    	// this clears readiness once no channel is left.
    	cleanResources(evt);
    	synchronized (_usersToResolve) {
    		resendOrFailPending();
    		if (_channels.isEmpty()) {
    			_isReady = false;
    		}
    	}
    }

    public void channelClosed(ChannelEvent evt) {
        if (s_logger.isLoggable(Level.FINE)) { 
            StringBuilder msgBuilder = new StringBuilder(100);
            msgBuilder.append("Resolve channel closed, reason: "); //$NON-NLS-1$
            msgBuilder.append(evt.getReason());
            msgBuilder.append(", description: "); //$NON-NLS-1$
            msgBuilder.append(STError.getMessageString(evt.getReason()));
        	s_logger.logp(Level.FINE, s_className, "channelClosed",  //$NON-NLS-1$
                          msgBuilder.toString()); 
        }
    	cleanResources(evt);
        
        // Pending requests are failed back to their listeners once the last channel has gone.
        // While other channels remain, pending requests are sent again on those channels.
        synchronized (_usersToResolve) {
        	resendOrFailPending();
        	if (_channels.isEmpty()) {
        		_usersToResolve.clear();

        		if (s_logger.isLoggable(Level.FINEST)) {
        			s_logger.logp(Level.FINEST, s_className,  
                              "channelClosed", "The status of STIdResolver is unready."); //$NON-NLS-1$ //$NON-NLS-2$
        		}
        		_isReady = false;
        	}
        }
    }
    
    /**
     * Remove the channel listener from the channel and remove the channel from list of channels
     * @param evt The ChannelEvent object passed in the callback
     */
    private void cleanResources(ChannelEvent evt) {
        // The event's channel may be null, and then nothing is removed.
        Channel rsvChannel = evt.getChannel();
        if (rsvChannel != null) {
            rsvChannel.removeChannelListener(this);
            _channels.remove(rsvChannel);
        }
    }
    
    private void resendOrFailPending() {
        synchronized (_usersToResolve) {
            for (STId id : new ArrayList<STId>(_usersToResolve.keySet())) {
                Channel channel = getChannelForNewRequest();
                if (channel == null) {
                    informListeners(id, null, -2147483642);
                } else {
                    sendMsgOnChannel(channel, id);
                }
            }
        }
    }
    
    public void channelMsgReceived(ChannelEvent evt) {
        if (s_logger.isLoggable(Level.FINER)) { 
            s_logger.entering(s_className, "channelMsgReceived");  //$NON-NLS-1$
        }
        
        String email = null;
        STId stId = null;
        int errorCode = 0;
        
        // Messages of any other type fall through with a null email and STId. checkEmail then
        // turns that into a failure, and informListeners finds no callbacks under a null key.
        if (evt.getMessageType() == RESPONSE_USER_DETAILS) {
            NdrInputStream inStream = new NdrInputStream(evt.getData());
           
            try {
            	
            	// Expected response layout: error code, request id (ignored), STId, property name
            	// (ignored), then the email value.
            	errorCode = inStream.readInt();
                inStream.readInt();
                stId = new STId(inStream);
                inStream.readUTF(); // Property name
                email = inStream.readUTF();
            } catch (IOException e) {
                if (s_logger.isLoggable(Level.SEVERE)) { 
                	s_logger.logp(Level.SEVERE, s_className, "channelMsgReceived", e.getLocalizedMessage());  //$NON-NLS-1$
                }
            }
        }
        
        // Add check to see if the STId and email is valid to cache.
        errorCode = checkEmail(email, stId, errorCode);
        //Invoke the listeners of STId
        informListeners(stId, email, errorCode);
        if (s_logger.isLoggable(Level.FINER)) {
            s_logger.exiting(s_className, "channelMsgReceived"); //$NON-NLS-1$
        }
    }
    
	
    private void informListeners(STId stId, String email, int errorCode) {
    	
    	synchronized (_usersToResolve) {
    		// The entry is removed before the callbacks run, so a later duplicate response for the
    		// same STId is logged and ignored. Callbacks run while the lock is held, so a listener
    		// that calls resolve re-enters it on the same thread.
    		List<Object[]> callbacks = _usersToResolve.remove(stId);
    		
    		if (callbacks == null) {
    			if (s_logger.isLoggable(Level.FINE)) {
    				s_logger.logp(Level.FINE, s_className, "channelMsgReceived", stId + " already resolved"); //$NON-NLS-1$ //$NON-NLS-2$
    			}
    			return;
    		}
    		
    		for (Object[] callback : callbacks) {
    			if (callback == null) {
    				if (s_logger.isLoggable(Level.FINE)) {
    					s_logger.logp(Level.FINE, s_className, "channelMsgReceived", stId + " already resolved"); //$NON-NLS-1$ //$NON-NLS-2$
    				}
    				return;
    			}
    			STIdResolverListener listener = (STIdResolverListener) callback[0];
    			String sessionId = (String) callback[1];
    			String trackingId = (String) callback[2];
    			
    			//There was an error on the server side
    			if (errorCode != 0) {
    				if (s_logger.isLoggable(Level.FINE)) {
    					StringBuilder msgBuilder = new StringBuilder(100);
                		msgBuilder.append("Failed to resolve STId: "); //$NON-NLS-1$
                		msgBuilder.append(stId);
                		msgBuilder.append(", error code: "); //$NON-NLS-1$
                		msgBuilder.append(errorCode);
                		msgBuilder.append(", error description: "); //$NON-NLS-1$
                		msgBuilder.append(STError.getMessageString(errorCode));
                		
                		s_logger.logp(Level.FINE, s_className, "channelMsgReceived", msgBuilder.toString());  //$NON-NLS-1$
                	}
                    listener.stIdResolveFailed(stId, errorCode, sessionId, trackingId);
                }
    			else {
    				if (s_logger.isLoggable(Level.FINEST)) {
    					s_logger.logp(Level.FINEST, s_className, "channelMsgReceived",  //$NON-NLS-1$
    							"Manage to resolve STId: " + stId + " to email: " + email);  //$NON-NLS-1$ //$NON-NLS-2$
                    }
                                       
                    // Only successful results are cached, so the next resolve for this STId is
                    // answered from VPUsersCache without a request.
                    VPUsersCache.getInstance().cacheUser(email, stId);
                    
                    listener.stIdResolved(stId, email, sessionId, trackingId);     		        			
    			}
    		}
    	}
    }
    
    
    /**
     * Checks if received email is valid or not
     */
    private int checkEmail(String email, STId stId, int errorCode) {
    	   	    	
    	// Anything null or under 5 characters is treated as invalid, for example "a@b" with length
    	// 3.
    	if (email != null && email.length() >= 5) {
    		return errorCode;
    	}

    	String id = "null"; //$NON-NLS-1$
    	
    	if (stId != null) {
    		id = stId.getId();
    	}
    	
    	if(s_logger.isLoggable(Level.WARNING)) {
    		s_logger.logp(Level.WARNING, s_className, "channelMsgReceived", "warn.bad.email", new String[] { id, email });
    	}
        // This replaces any server error code, and it is non-zero, so informListeners takes the
        // failure path.
        errorCode = -2147483642;	// Reported to the listeners as a failed resolve
        
        return errorCode;
    	
    }    
    
    public boolean isReady() {
        return _isReady;
    }

    public void setReadinessListener(ReadinessListener aListener) {
        _readinessListener = aListener;
    }
}
