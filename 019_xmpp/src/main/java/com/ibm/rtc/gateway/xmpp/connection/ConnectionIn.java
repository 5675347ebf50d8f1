package com.ibm.rtc.gateway.xmpp.connection;

import com.ibm.rtc.gateway.xmpp.xml.XMLReader;
import com.ibm.rtc.gateway.xmpp.xml.XMLWriter;
import com.ibm.rtc.gateway.xmpp.xml.events.XMLEvent;

import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inbound side of an XMPP link, built either from a socket accepted by a listener or from a domain
 * alone. The "to" domain is kept in its own field here, not in the base class.
 */
public class ConnectionIn extends XMPPConnection
{
    private static final String className = ConnectionIn.class.getName();
    private static final Logger logger = Logger.getLogger(className, "com.ibm.rtc.gateway.xmpp.connection.connection");

    // The XMPP outbound connection is config for Gateway use and have a from domain and to domain.
    // The XMPP inbound connection receive messages from any domain so there is no way to know what we can expect.
    // But when we receive messages we need to store it somewhere the "pre authentication".
    private String domain;
    // XMPP requires the first start element to be the stream:stream tag we save this here
    // in case it is requested by another object.
    private  XMLEvent firstStartElement;
    
    private String authServerIP; // This will only be valid if the connection is authenticated.
    
    /**
     * Leaves socket, reader and writer null, so isConnected() stays false until setSocket is
     * called.
     */
    public ConnectionIn(String domain)
    {
        super();
        this.domain = domain;
    }
    
    /**
     * Reader and writer are created at once, so the stream start element can be read straight
     * away.
     */
    public ConnectionIn(Socket socket)
    {
        super();
        setSocket(socket);
    }
    
    /**
     * This is different then FromDomainName in super.  This is the domain name which will be "assigned"
     * to this connection if it is authenticated otherwise RTC must not allow flow to this domain.
     */
    public String getDomain()
    {
        return domain;
    }

    public void setSocket(Socket socket)
    {
        // Reading the timeout is done only when FINER is on, so a SocketException here is logged
        // and never stops the socket from being set.
        if (logger.isLoggable(Level.FINER))
        {
            logger.entering(className, "setSocket", socket);
            
            try
            {
                logger.log(Level.FINER, "Socket timeout = " + socket.getSoTimeout());
            }
            catch (SocketException ex)
            {
                logger.log(Level.SEVERE, ex.getLocalizedMessage(), ex);
            }
        }
        
        // A socket that is already set is closed first, together with its reader and writer, so
        // the old streams are not left open when the new ones take their place.
        if (this.socket != null)
        {
            disconnect();
        }
        
         this.socket = socket;
         
         // Going to create writer and reader because we are going to need this to get 
         // stream start element.
         initReaderWriter();
        
        if (logger.isLoggable(Level.FINER))
        {
            logger.exiting(className, "setSocket");
        }
    }
    
    /**
     * Set the reader for this conection.
     * @param reader
     */
    public void setReader(XMLReader reader)
    {
        this.reader = reader;
    }
    
    /**
     * Set the writer for this connection.
     * @param writer
     */
    public void setWriter(XMLWriter writer)
    {
        this.writer = writer;
    }

    public void setFirstStartElement(XMLEvent element)
    {
        this.firstStartElement = element;
    }
    
    public XMLEvent getFirstStartElement()
    {
        return firstStartElement;
    }
    
    
    /* (non-Javadoc)
     * @see com.ibm.rtc.gateway.xmpp.connection.XMPPConnection#isConnected()
     */
    @Override
    public boolean isConnected()
    {
        // A connected socket is not enough here: without both reader and writer the stream cannot
        // be used.
        return super.isConnected() && reader != null && writer != null;
    }

    /* (non-Javadoc)
     * @see com.ibm.rtc.gateway.xmpp.connection.XMPPConnection#setToDomain(java.lang.String)
     */
    @Override
    public void setToDomain(String domain)
    {
        this.domain = domain;
    }

    /**
     * @return the authServerIP
     */
    public String getAuthServerIP()
    {
        return authServerIP;
    }

    /**
     * @param authServerIP the authServerIP to set
     */
    public void setAuthServerIP(String authServerIP)
    {
        this.authServerIP = authServerIP;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        
        // Each value is followed by a closing quote but no opening quote.
        str.append("From Domain = ").append(getFromDomain()).append("\" ");
        str.append("To Domain = ").append(getDomain()).append("\" ");
        // getRemoteHostIP and getHostName dereference the socket, so this throws
        // NullPointerException on a connection built from a domain with no socket.
        str.append("Remote Host IP = ").append(getRemoteHostIP()).append("\" ");
        str.append("HostName = ").append(getHostName()).append("\".");
        
        return str.toString();
    }
}
