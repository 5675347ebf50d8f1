package com.ibm.rtc.gateway.vp.util;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.community.LoginEvent;
import com.pelrara.sametime.community.LoginListener;
import com.pelrara.sametime.community.STBase;
import com.pelrara.sametime.community.ServerAppService;
import com.pelrara.sametime.communityevents.CommunityEventsComp;
import com.pelrara.sametime.communityevents.CommunityEventsService;
import com.pelrara.sametime.communityevents.CommunityEventsServiceEvent;
import com.pelrara.sametime.communityevents.CommunityEventsServiceListener;
import com.pelrara.sametime.communityevents.ServiceAvailableEvent;
import com.pelrara.sametime.communityevents.ServiceAvailableListener;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.connection.Connection;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * this class is responsible for gateway providers detection mechanism. It logs in to a server as a server
 * application and logs the gateway services reported by the service available events.
 */
public class FindExternalProviders implements LoginListener,CommunityEventsServiceListener,
												ServiceAvailableListener
{
	/** String representation of this class name */
    private static String 			s_className    = FindExternalProviders.class.getName();
    /** Stand logger */
    private static final Logger 	s_logger       = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(FindExternalProviders.class));
	private STSession 				_session;
	private ServerAppService 		_saService;
	private CommunityEventsService 	_ceService;

    /**
     * Standard constructor. 
     * 
     * @param server
     *  The server machine where gateway proxy providers are expected to deploy
     */
	public FindExternalProviders (String server)
	{
	    if (s_logger.isLoggable(Level.FINEST)) {
	        s_logger.logp(Level.FINEST, s_className, "FindExternalProviders", "Starting external providers detector for "+server);
	    }
		try {
            // The session name is this object's default toString, so each detector instance gets
            // its own session name.
            _session = new STSession (""+this);
			_saService = new STBase(_session);
			_ceService = new CommunityEventsComp(_session);
		} catch (DuplicateObjectException e) {
	         if (s_logger.isLoggable(Level.SEVERE)) {
	             s_logger.logp(Level.SEVERE, s_className, "FindExternalProviders", e.getLocalizedMessage());
	         }
		}
		// The session is started before login so its components are running when the server
		// application logs in.
		_session.start();
		// Login is asynchronous; results arrive through loggedIn and loggedOut, which only log or
		// register further listeners.
		login(server);
	}
	
	/**
	 * Login to the specific while using community ID : <b>SA Logger</b>
	 * 
	 * @param server
	 * The server machine where gateway proxy providers are expected to deploy
	 */
	private void login(String server)
	{
		if (s_logger.isLoggable(Level.FINEST)) {
			s_logger.logp(Level.FINEST, s_className, "login", "Login to "+server);
	    }
		// The login listener is registered before loginAsServerApp so the loggedIn or loggedOut
		// event cannot be missed.
		_saService.addLoginListener(this);
		int clientVersion;	
		clientVersion = 8192;
		Connection[] conns = new Connection[1];
		// Exactly one connection is configured, so no alternative connection is attempted if it
		// fails.
		conns[0] = new SocketConnection(1516,17000L);
		_saService.setConnectivity(conns);
		// The client version is passed as a short; 8192 fits in a short without changing value.
		_saService.loginAsServerApp(server, (short) clientVersion, "SA Logger", null);
	}

	/**
	 * Registers for {@link CommunityEventsService} availability once logged in.
	 */
	public void loggedIn(LoginEvent e) {
	    if (s_logger.isLoggable(Level.FINEST)) {
	        s_logger.logp(Level.FINEST, s_className, "loggedIn", "Logged in to "+e.getHost());
	    }
		// Service availability is only subscribed to after login, so events are received only
		// while logged in.
		_ceService.addCommunityEventsServiceListener(this);
	}

	
	/**
	 * Logged out event will be triggered when the login is unsuccessful or network exception happened after login.
	 */
	public void loggedOut(LoginEvent e) {
	    if (s_logger.isLoggable(Level.FINEST)) {
	        int reason = e.getReason();
	        s_logger.logp(Level.FINEST, s_className, "loggedOut", "Reason: "+reason+", description: "+STError.getMessageString(reason));
	    }
	}
	
	/**
	 * When service available, is useful to create a {@link ServiceAvailableListener} for service detections.
	 */
	public void serviceAvailable(CommunityEventsServiceEvent e) {
	    if (s_logger.isLoggable(Level.FINEST)) {
	        s_logger.logp(Level.FINEST, s_className, "serviceAvailable", "****************  start detecteing *****************");
	    }
		// Each availability event adds this listener again; whether a repeated add creates a
		// duplicate depends on the events component.
		_ceService.addServiceAvailableListener(this);
	}

	
	/**
	 * Note this Interface is not for {@link ServiceAvailableListener}. It is only used to notify when the
	 *  {@link CommunityEventsService} is not available anymore; the service detection listener is then removed.
	 */
	public void serviceUnavailable(CommunityEventsServiceEvent e) {
	    if (s_logger.isLoggable(Level.FINEST)) {
	        s_logger.logp(Level.FINEST, s_className, "serviceUnavailable", "");
	    }
		// Removing the listener stops service detection until the community events service becomes
		// available again.
		_ceService.removeServiceAvailableListener(this);  
	}
	
	/** 
	 * Type -<b>59</b> represents gateway awareness
	 * Type -<b>0x8000003C</b> represents gateway
	 */
	public void servicesAvailable(ServiceAvailableEvent e) {
        // Every type in the event is checked, so one event can produce several log lines.
        int types[]=e.getServiceTypes();
        for(int i=0, n=types.length; i < n; i++) {
          // The condition includes the log level check, so with FINE disabled a match does nothing
          // and no address is decoded.
          if(types[i] == 59 && s_logger.isLoggable(Level.FINE)){
                  s_logger.logp(Level.FINE, s_className, "servicesAvailable", "Found gateway awareness, name: " + this.getIPFromEvent(e));
          }
          
          // -2147483588 is the signed int form of 0x8000003C, the gateway type named in the method
          // comment.
          if(types[i] == -2147483588 && s_logger.isLoggable(Level.FINE)){
              s_logger.logp(Level.FINE, s_className, "servicesAvailable", "Found gateway, name: " + this.getIPFromEvent(e));      
          }
        }
	}

	/**
	 * Get client IP address from the LoginInfo objects which are exist in events.
     * 
     * @param e the event which is used to get ip addrss.
     * @return the ip address of client
     */
	 private String getIPFromEvent(ServiceAvailableEvent e) {
	        // get IP from login info
	        NdrOutputStream out;
	    try {
	            out = new NdrOutputStream();
	            // The login info is serialized and read back because the address is only reached
	            // by decoding the serialized form.
	            e.getLoginInfo().dump(out,true);
	            NdrInputStream in = new NdrInputStream(out.toByteArray());
	            // The reads must stay in this exact order and count; the address follows the
	            // community name, and any change in field layout shifts every later read.
	            in.readUTF(); // client type
	            in.readShort();     //client version
	            in.readUTF();    //id
	            in.readUTF(); //full name
	            in.readUTF();      //server version
	            in.readBoolean(); //encryption used
	            in.readUTF();     //community name
	            InetAddress address = in.readInetAddress();
	            // InetAddress.toString returns "hostname/address", or "/address" when no host name
	            // is known.
	            return address.toString();
	    } catch (IOException e1) {
            if (s_logger.isLoggable(Level.SEVERE)) {
                s_logger.logp(Level.SEVERE, s_className, "getIPFromEvent", e1.getLocalizedMessage());
            }
            // On a read failure a fixed text is returned instead of an address, so callers always
            // receive a string to log.
            return "Could not find IP from event";
	    }       
	}

	/**
	 * We actually don't need to listen to Service Unavailable event. 
	 */
	public void servicesUnavailable(ServiceAvailableEvent e) {
	}
}
