/*
 * Outbound XMPP connection that records a target host, port and protocol code at construction and
 * opens nothing until connect is called. connect opens a socket to that host and port and then
 * builds the inherited XML reader and writer on its streams. The list of from domains is a plain
 * setter and getter pair kept alongside.
 */
package com.ibm.rtc.gateway.xmpp.connection;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionOut extends XMPPConnection
{
    private static final String className = ConnectionOut.class.getName();
    private static final Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.connection.connection");
    
    private String host;
    private int port;
    private int protocol;
    // A list of from domains this connection is handling.
    private List<String> fromDomains;
    
    /**
     * Only stores values; inherited getters that read the socket, such as getHostName, hit a null
     * socket until connect succeeds.
     */
    public ConnectionOut(String host, int port, int protocol)
    {
        super();
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "ConnectionOut", new Object []{host, Integer.toString(port), Integer.toString(protocol)});
        }
        
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "ConnectionOut");
        }
    }
    
    /**
     * Connect to the host.
     * @throws IOException
     */
    public void connect() throws IOException
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "connect");
        }

        // If this throws IOException, isConnected and the reader and writer stay unchanged.
        socket = new Socket(host, port);
        isConnected = true;
        // Must follow the socket assignment; stream errors are logged and swallowed, so reader or
        // writer may remain null.
        initReaderWriter();
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "connect");
        }
    }
    
    /**
     * @return the host
     */
    public String getHost()
    {
        return host;
    }
    
    /**
     * @return the port
     */
    @Override
    public int getPort()
    {
        // Returns the configured port, unlike the parent's socket-based getPort, so it works
        // before connect.
        return port;
    }
    
    /**
     * @returns the protocol TCP or TLS
     */
    public int getProtocol()
    {
        return protocol;
    }
    
    public void setFromDomains(List<String> fromDomains)
    {
        // Stored as passed, with no copy.
        this.fromDomains = fromDomains;
    }
    
    public List<String> getFromDomains()
    {
        return fromDomains;
    }
}
