package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.event.RtcControllerEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The intent of this ControlCapture class is to be a true presentation
 * capturer class.  It ignores all of the specific details of the data being
 * presented (should have no knowledge of the data at all) and performs the
 * raw capture of the presentation update events.  It delegates the display
 * of these events to the archiving classes.
 *
 */
public class ControlCapture extends AbstractCapture
{
    private static final Logger logger = Logger.getLogger(ControlCapture.class.getName());

    
    public ControlCapture()
    {

    }
    
    public static ControlCapture getCapture(Session session)
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ControlCapture.class.getName(), "getCapture", new Object[]{session});
        ControlCapture cc = new ControlCapture();
        cc.init(session);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ControlCapture.class.getName(), "getCapture", cc);
        return cc;
    }
    
    /**
     * Captures every "Update" notification from the point start is called until stop.
     */
    public void start()
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ControlCapture.class.getName(), "start");
        getNotificationCenter().addNotificationListener("Update",updateHandler);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ControlCapture.class.getName(), "start");
    }
    
    public void stop()
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ControlCapture.class.getName(), "stop");
        getNotificationCenter().removeNotificationListener("Update",updateHandler);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ControlCapture.class.getName(), "stop");
    }
    
    
    
    protected void processControlUpdate(Update update)
    {
        postCaptureNotification(new Notification(this, CAPTURE_EVENT, update));
    }
    
    
    private UpdateHandler updateHandler = new UpdateHandler();
    class UpdateHandler implements NotificationListener
    {
        public void notification(Notification notification)
        {
            // Assumes the data is an RtcControllerEvent; any other payload throws
            // ClassCastException.
            processControlUpdate(((RtcControllerEvent)notification.getData()).getUpdate());
        }
    }
}
