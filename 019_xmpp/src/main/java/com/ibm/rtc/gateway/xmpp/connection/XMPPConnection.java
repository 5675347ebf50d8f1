package com.ibm.rtc.gateway.xmpp.connection;

import com.ibm.rtc.gateway.xmpp.xml.XMLFactory;
import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shared state for a socket carrying XML streams. The reader and writer wrap the socket streams
 * and must be rebuilt whenever the socket is swapped.
 */
public abstract class XMPPConnection 
{
    private static final String className = XMPPConnection.class.getName();
    private static final Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.connection.connection");
    
    public static final int TCP = 0;
    public static final int TLS = 1;
    
    protected Socket socket;
    protected XMLReader reader;
    protected XMLWriter writer;			
    /**
     * Set in disconnect() and by ConnectionOut, but never read by isConnected().
     */
    protected boolean isConnected;
    // THis flag will be set to true once elements talking the authentication process which is TLS and SASL.
    protected boolean authenticated;
    //The TLS state of this connection is encrypted or not.
    protected boolean secure;

    // The domain for this connection.  This actually depends on whether this is and inbound or outbound connection.
    private String fromDomain;	
    // This domain is ignored for outbound and valued for inbound.
    private String toDomain;
    
    private String streamId;
    
    protected XMPPConnection()
    {
        this.isConnected = false;
        authenticated = false;
        secure = false;
    }

    
    /**
     * This method sets the socket so it times out after the period.
     * @param timeout
     */
        public void setSoTimeout(int timeout)
    {		
        try
        {
            socket.setSoTimeout(timeout);
        }
        catch(Exception ex)
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.logp(Level.INFO, className, "setSoTimeout", "Socket timeout failed with exception: " + ex.getLocalizedMessage());
            }
        }
    }

    
    /**
     * After a secured connect has been established using startTLS the reader needs 
     * to be recreated.
     */
    public void initReader()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "initReader");
        }
        
        try
        {
            // On failure reader is left unchanged, null after an upgrade, and only the log shows
            // why.
            reader = XMLFactory.createXMLReader(socket.getInputStream());
        }
        catch (Exception ex)
        {
            logger.logp(Level.SEVERE, "ConnectionIn", "initReaderWriter", ex.getLocalizedMessage(), ex);		
        }
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "initReader");
        }			
    }
    
    /**
     * After a secured connect has been established using startTLS the writer needs 
     * to be recreated.
     */
    public void initWriter()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "initWriter");
        }
        
        try
        {
            writer = XMLFactory.createXMLWriter(socket.getOutputStream());
        }
        catch (Exception ex)
        {
            logger.logp(Level.SEVERE, "ConnectionIn", "initReaderWriter", ex.getLocalizedMessage(), ex);		
        }
            
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "initWriter");
        }			
    }
    
    public void initReaderWriter()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "initReaderWriter");
        }
        
        try
        {
            // The writer is created first; if that throws, the reader is not touched.
            writer = XMLFactory.createXMLWriter(socket.getOutputStream());
            reader = XMLFactory.createXMLReader(socket.getInputStream());
        }
        catch (Exception ex)
        {
            logger.logp(Level.SEVERE, "ConnectionIn", "initReaderWriter", ex.getLocalizedMessage(), ex);		
        }
            
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "initReaderWriter");
        }			
    }
    
    /**
     * Is this connection connected.
     * @return
     */
    public boolean isConnected()
    {
        // Socket.isConnected stays true after the peer closes, so this does not detect a dropped
        // link.
        return socket != null && socket.isConnected();
    }
    
    /**
     * @return the authenticated
     */
    public boolean isAuthenticated()
    {
        return authenticated;
    }
    
    /**
     * @param authenticated the authenticated to set
     */
    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    /**
     * @return the secure
     */
    public boolean isSecure()
    {
        return secure;
    }

    /**
     * @param secure the secure to set
     */
    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }
    
    /**
     * Get the socket
     * @return
     */
    public Socket getSocket()
    {
        return socket;
    }
    
    /**
     * Old reader and writer are dropped without being closed, since they wrap the streams
     * underneath; getReader()/getWriter() then rebuild them lazily on the new socket.
     */
    public void upgrade2SSLSocket(Socket sslSocket)
    {
        //after the connection is open again, need to reset the reader and writer.
        socket = sslSocket;
        reader = null;
        writer = null;
    }
    
    /**
     * Close connection
     */
    public void disconnect()
    {
        // Each resource is closed and then nulled independently, so a failure in one still
        // releases the rest, and calling this twice is harmless.
        isConnected = false;
        
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (Exception ex)
            {
                // Errors while closing are ignored.
            }
            reader = null;
        }
        
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (Exception ex)
            {
                // Errors while closing are ignored.
            }
            writer = null;
        }
        
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (Exception ex)
            {
                // Errors while closing are ignored.
            }
            socket = null;
        }
    }
    
    /**
     * This is a convenience method. Get the OutputStream for this socket.
     * @return
     */
    public OutputStream getOutputStream()
    {
        OutputStream outStream = null;
        
        // A null socket or an I/O error both give null; callers must check for it.
        try
        {
            outStream = socket.getOutputStream();
        }
        catch(Exception ex)
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.logp(Level.INFO, className, "getOutputStream", " failed with exception: " + ex.getLocalizedMessage());
            }
        }
        
        return outStream;
    }
    
    /**
     * This is a convenience method. Get the InputStream for this socket.
     * @return
     */
    public InputStream getInputStream()
    {
        InputStream inStream = null;
        
        try
        {
            inStream = socket.getInputStream();
        }
        catch(Exception ex)
        {
            if (logger.isLoggable(Level.INFO))
            {
                logger.logp(Level.INFO, className, "getInputStream", " failed with exception: " + ex.getLocalizedMessage());
            }
        }
        
        return inStream;
    }
    
    /**
     * This is a convenience method.  Get the reader.
     * @return
     */
    public XMLReader getReader()
    {
        // Lazy creation; it can still return null if the stream could not be opened.
        if (reader == null)
        {
            initReader();
        }
        
        return reader;
    }
    
    /**
     * This is a convenience method.  Get the writer.
     * @return
     */
    public XMLWriter getWriter()
    {
        if (writer == null)
        {
            initWriter();
        }
        
        return writer;
    }
    
    /**
     * The host and name of the other end of the socket.
     * @return
     */
    public String getHostName()
    {
        // This may do a reverse DNS lookup and can block; it throws on a null socket.
        return socket.getInetAddress().getHostName();
    }
    
    /**
     * The port.
     * @return
     */
    public int getPort()
    {
        // Remote port of the socket; it throws if no socket is set.
        return socket.getPort();
    }
    
    /**
     * The from domain is the first domain name specified on the stream start element.  This is the domain
     * to which this connection will receive messages from.
     * @return
     */
    public String getFromDomain()
    {
        return fromDomain;
    }
    
    /**
     * Set the from domain.
     * @param domain
     */
    public void setFromDomain(String domain)
    {
        this.fromDomain = domain;
    }
    
    /**
     * The To domain is the second domain which will receive a message from the other side of the connection.
     * This value may be null because in the case of an inbound connection using client certificates a 
     * "to domain name" my not be available.
     * @return
     */
    public String getToDomain()
    {
        return toDomain;
    }
    
    /**
     * Set the to domain.
     * @param domain
     */
    public void setToDomain(String domain)
    {
        this.toDomain = domain;
    }
    
    /**
     * Get the localhost name.
     * @return
     */
    public String getLocalHostName()
    {
        return socket.getLocalAddress().getHostName();
    }
    
    /**
     * IP address of the other end of the connection.  The naming confusing can be on
     * "which remote host" we are talking about.
     */
    public String getRemoteHostIP()
    {
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "getRemoteHostIP");
        }
        
        String remoteHostIP = socket.getInetAddress().getHostAddress();
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "getRemoteHostIP", remoteHostIP);
        }
        
        return remoteHostIP;
    }

    /**
     * The stream id for this connection.  The stream id is only used in the handshare process and after
     * stream id creation no entity except the server knows what it is.
     * @return the streamId
     */
    public String getStreamId()
    {
        return streamId;
    }

    /**
     * @param streamId the streamId to set
     */
    public void setStreamId(String streamId)
    {
        this.streamId = streamId;
    }
}
