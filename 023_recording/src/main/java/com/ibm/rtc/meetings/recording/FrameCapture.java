/*
 * Listens for recording keyframe notifications while started, checks that each one carries a
 * FrameEvent from a sender, and reposts the frames as capture events on the same notification
 * center. ArchiveManager then routes those events to frame archiving. start subscribes and resets
 * the activity flag, stop unsubscribes, and wasAnythingCaptured reports whether any frame was
 * posted since the last start.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationAdapter;
import com.ibm.rtccore.notificationcenter.NotificationCenter;

import java.security.InvalidParameterException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The frame capturing class listens for recording keyframe events and
 * reposts every frame with a non-empty size as a capture event.
 *
 */
public class FrameCapture extends AbstractCapture
{
    private static final Logger logger = Logger.getLogger(FrameCapture.class.getName());
    
    /**
     * Factory that binds the session before returning, since start needs the session's
     * notification center.
     */
    public static FrameCapture getFrameCapture(Session session)
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(FrameCapture.class.getName(), "getFrameCapture", new Object[]{session});
        FrameCapture fc = new FrameCapture();
        fc.init(session);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(FrameCapture.class.getName(), "getFrameCapture", fc);
        return fc;
    }
    private boolean wasActive = false;
    
    public FrameCapture(){}
    
    public void start()
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(FrameCapture.class.getName(), "start");
        
        getNotificationCenter().addNotificationListener("RecordingKeyframeEvent",newFrameHandler);
        
        // Resetting here limits wasAnythingCaptured to frames posted since the current start.
        wasActive = false;
        if(logger.isLoggable(Level.FINER))
            logger.exiting(FrameCapture.class.getName(), "start");
    }
    
    public void stop()
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(FrameCapture.class.getName(), "stop");
        getNotificationCenter().removeNotificationListener("RecordingKeyframeEvent",newFrameHandler);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(FrameCapture.class.getName(), "stop");
    }
    
    protected void recordFrame(FrameEvent frame)
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(FrameCapture.class.getName(), "recordFrame");
        
        // A frame with zero width or height, such as 640 by 0, is dropped and does not set
        // wasActive.
        if(frame.getWidth()!=0 && frame.getHeight()!=0)
        {
            //whenever a frame is rendered, we want to set a capture notification
            //on the notification center.
            NotificationCenter nc = getNotificationCenter();
            nc.notify(new Notification(this, CAPTURE_EVENT, frame));
            if(!wasActive)
                wasActive = true;
        }
        if(logger.isLoggable(Level.FINER))
            logger.exiting(FrameCapture.class.getName(), "recordFrame");
    }
    
    
    
    public boolean wasAnythingCaptured()
    {
        return wasActive;
    }
    
    
    /**
     * Handles recording keyframe events and passes their frames on to be recorded.
     */
    public class NewFrameHandler extends NotificationAdapter
    {
        public void notification(Notification notification)
        {
            // Throws InvalidParameterException when the data or sender is null, when the type is
            // not the same String object as the literal, or when the data is not a FrameEvent.
            if(notification.getData()==null || notification.getSender()==null || notification.getType()!="RecordingKeyframeEvent" || !(notification.getData() instanceof FrameEvent))
                throw new InvalidParameterException();
            recordFrame((FrameEvent)notification.getData());
        }
    }
    /**
     * Created once per capturer so that stop removes the same instance that start added.
     */
    private NewFrameHandler newFrameHandler = new NewFrameHandler();
    
    
}
