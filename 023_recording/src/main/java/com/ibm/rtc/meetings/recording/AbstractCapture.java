/*
 * Base for capturers that keeps the session given to init and reaches the session's notification
 * center and recording controller through it, so init must run before any other call.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

public abstract class AbstractCapture implements Capture
{
    private Session session = null;
    public AbstractCapture() {}
    
    public void init(Session session)
    {
        this.session = session;
    }
    
    public NotificationCenter getNotificationCenter()
    {
        return getSession().getNotificationCenter();
    }
    protected void postCaptureNotification(Notification notification)
    {
        getNotificationCenter().notify(notification);
    }
    
    protected RecordingController getRecordingController()
    {
        // Looks up the controller by its id string and casts it; a controller of another type
        // fails with a ClassCastException.
        return (RecordingController)getSession().getController("com.pelrara.sametime.meetings.recording");
    }
    public Session getSession(){return session;}
}
