package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.Session;

public interface Capture
{
    /**
     * Notification type shared by every capturer and the archive manager listener.
     */
    public static final String CAPTURE_EVENT = "CaptureEvent";
    /**
     * Initializes the object with the appropriate session.
     */
    public void init(Session session);
    
    /**
     * Begins the capture process.
     */
    public void start();
    
    /**
     * Stops the capture process.
     */
    public void stop();
}
