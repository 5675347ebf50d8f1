package com.ibm.rtc.gateway.xmpp.connection;

/**
 * This is the interface which must be implement in order to process an incoming connection.
 * 
 */
public interface ConnectionListener
{
    
    /**
     * What to do with this socket connection.
     * @param conn
     */
    public void incomingConnection(ConnectionIn conn);
}
