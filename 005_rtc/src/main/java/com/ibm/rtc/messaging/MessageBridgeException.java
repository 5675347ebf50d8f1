/*
 * Checked exception declared by the MessagingBridge send methods and caught by getInstance; its
 * four constructors only pass an optional message and cause on to Exception.
 */
package com.ibm.rtc.messaging;

public class MessageBridgeException extends Exception
{
    private static final long serialVersionUID = -3141360923988242978L;

    public MessageBridgeException() 
    {
        super();
    }
    
    public MessageBridgeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MessageBridgeException(String message) 
    {
        super(message);
    }
    
    public MessageBridgeException(Throwable cause)
    {
        super(cause);
    }

}
