package com.ibm.rtc.gateway.xmpp.connection;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide singleton that builds outbound connections and caches inbound listeners by port,
 * allowing one listener per port.
 */
public class ConnectionService 
{
    public static final int TCP = 0;
    public static final int TLS = 1;
    
    private static final String className = ConnectionService.class.getName();
    private static final Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.connection.connection");	
    
    private static ConnectionService instance = new ConnectionService();
    
    // Cache connection handler here based on port.
    // This should be per protocol but the other issue is for what incoming
    // domain do we use which certificate.  For now keeping it simple.
    private HashMap <Integer, ConnectionHandlerIn> handlers;
    
    private ConnectionService()
    {
        handlers = new HashMap <Integer, ConnectionHandlerIn>();	
    }
    
    public static ConnectionService getInstance()
    {
        return instance;
    }
    
    /**
     * Get connection to the host port.  If a connection can't be established null is returned.
     * This method does authentication so the connection handed back is fully established.
     * @param host
     * @param port
     * @return
     */
    public ConnectionOut getAuthenticatedConnection(String host, int port, int protocol, String fromDomain, String toDomain)
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getAuthenticatedConnection", new Object []{host, Integer.toString(port), Integer.toString(protocol), fromDomain, toDomain});
        }
        
        // The domains are stored before connecting, so the authenticator can read them.
        ConnectionOut conn = new ConnectionOut(host, port, protocol);
        conn.setFromDomain(fromDomain);
        conn.setToDomain(toDomain);
        
        try 
        {
            conn.connect();
        } 
        catch (IOException e) 
        {	
            // Unable to connect, no exception is thrown; null is returned instead.
            conn = null;
        }
        
        // Do authentication.
        if (!ConnectionAuthenticator.authenticateConnectionOut(conn))
        {
            conn = null;
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "getAuthenticatedConnection");
        }
        
        return conn;
    }
    
    /**
     * 
     * @param community
     * @return
     */
    public ConnectionOut getAuthenticatedConnection(Community community)
    {
        // Domains are left null for community connections.
        Connection connection = community.getConnection();
        
        return getAuthenticatedConnection(connection.getHostAddress(), connection.getPort(), connection.getTransport(), null, null);
    }
    
    /**
     * This will not authenticate so responsibility of caller
     * @param host
     * @param port
     * @param protocol TCP or TLS
     * @return
     */
    public ConnectionOut getConnection(String host, int port, int protocol)
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getConnection", new Object []{host, Integer.toString(port), Integer.toString(protocol)});
        }
        
        ConnectionOut conn = new ConnectionOut(host, port, protocol); 
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "getConnection");
        }
        
        return conn;
    }
    
    /**
     * Default protocol will be TCP.
     * @param host
     * @param port
     * @return
     */
    public ConnectionOut getConnection(String host, int port)
    {	
        return getConnection(host, port, TCP);	
    }
    
    /**
     * This connection handler will be for incoming connections which will be authenticated once connections
     * comes in this is only to listen and hand of the connection.  Authentication needs to be done at
     * a higher layer.
     * @param port 
     * @param protocol TCP or TLS
     * @return
     * @throws ConnectionHandlerException
     */
    public ConnectionHandler getAuthenticatedConnectionHandler(int port, int protocol) throws ConnectionHandlerException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getAuthenticatedConnectionHandler", new Object []{Integer.toString(port), Integer.toString(protocol)});
        }
        
        ConnectionHandlerIn handler = null;
        ConnectionHandlerException ex = null;
        
        Integer key = new Integer(port);	
        // The lookup and insert run under one lock, so two callers for the same port share a
        // single handler.
        synchronized(handlers)
        {
            handler = handlers.get(key);
            
            // If handler is null create a handler and add it to the map.
            if (handler == null)
            {
                    // Create connection handler here.
                    handler = new ConnectionHandlerIn(port, protocol, true);
                    handlers.put(key, handler);
            }
            // Port already used with a different protocol or authentication mode.
            else if (handler.getProtocol() != protocol || !handler.isAuthenticateConnections())
            {
                ex = new ConnectionHandlerException("error.port.in.use");
            }
        }
        
        // The exception is thrown outside the lock, so the lock is released first.
        if (ex != null)
        {
            throw ex;
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "getAuthenticatedConnectionHandler");
        }	
        
        return handler;
    }
    
    /**
     * This connection handler will be for incoming connections must be secured.
     * @param port 
     * @param protocol TCP or TLS
     * @return
     */
    public ConnectionHandler getConnectionHandler(int port, int protocol) throws ConnectionHandlerException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getConnectionHandler", new Object []{Integer.toString(port), Integer.toString(protocol)});
        }
        
        ConnectionHandlerIn handler = null;
        
        Integer key = new Integer(port);
        // As in the authenticated variant, this runs under the handlers lock.
        synchronized(handlers)
        {
            handler = handlers.get(key);
            
            // If handler is null create a handler and add it to the map.
            if (handler == null)
            {
                // Create connection handler here.
                handler = new ConnectionHandlerIn(port, protocol, false);
            
                handlers.put(key, handler);
            }
            // Port already used with a different protocol or authentication mode.
            else if (handler.getProtocol() != protocol || handler.isAuthenticateConnections())
            {
                throw new ConnectionHandlerException("error.port.in.use");
            }
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "getConnectionHandler");
        }		

        return handler;
    }
}
