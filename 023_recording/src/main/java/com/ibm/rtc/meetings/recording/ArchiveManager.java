/*
 * Connects capturers to storage: init creates a streaming archiver for the session and storage
 * path and subscribes to capture events, and each event's payload is routed by its runtime type to
 * the matching archive method. Updates go to control archiving, RecordedAudio to audio archiving
 * and FrameEvent to frame archiving, and other payloads are dropped. A paused flag drops events
 * without buffering them, and close unsubscribes and closes the archiver. Create it through
 * getArchiveManager so that init runs before any event arrives.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtccore.Update;
import com.ibm.rtccore.notificationcenter.Notification;
import com.ibm.rtccore.notificationcenter.NotificationListener;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The ArchiveManager listens for capture events during the recording
 * and hands them to the archiver by their kind.
 *
 */
public class ArchiveManager
{
    private static final Logger logger = Logger.getLogger(ArchiveManager.class.getName());
        
    private HashMap renderersById = null;
    
    private Session session = null;
    private Archiver archiver = null;
    
    /**
     * Allows the archiver to be turned on and off
     */
    private boolean paused = false;
    
    private StreamingEngineArchiver sArchiver = null;
    private File storagePath = null;
    
    /**
     * Builds and initializes a manager in one step, so the returned manager is already listening
     * for capture events.
     */
    public static ArchiveManager getArchiveManager(Session session, File storagePath, boolean recVideo)
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ArchiveManager.class.getName(), "getArchiveManager", new Object[]{session, storagePath});
        ArchiveManager am = new ArchiveManager();
        am.init(session, storagePath, recVideo);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ArchiveManager.class.getName(), "getArchiveManager", am);
        return am;
    }
    public void init(Session session, File storagePath, boolean recVideo)
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ArchiveManager.class.getName(), "init", new Object[]{session, storagePath});
        this.session = session;
        this.storagePath = storagePath;
        // recVideo must be set before getArchiver runs, because the archiver is initialized with
        // it.
        this.recVideo=recVideo;
        // The recording file is opened here, so a storage location that cannot be written fails
        // the start of the recording.
        getArchiver();
                
        // The same captureListener instance is removed in close, so this registration can be
        // undone.
        session.getNotificationCenter().addNotificationListener(Capture.CAPTURE_EVENT, captureListener);
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ArchiveManager.class.getName(), "init");
    }
    
    public void close()
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ArchiveManager.class.getName(), "close");
        
        session.getNotificationCenter().removeNotificationListener(Capture.CAPTURE_EVENT, captureListener);
        
        if(sArchiver != null)
        {
            sArchiver.close();
        }
        // Clearing the reference makes a later getArchiver call build and open a new archiver
        // rather than reuse the closed one.
        archiver = null;
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ArchiveManager.class.getName(), "close");
    }
    
    
    protected Archiver getArchiver()
    {
        if(logger.isLoggable(Level.FINER))
            logger.entering(ArchiveManager.class.getName(), "getArchiver");
        // Lazily creates the archiver; sArchiver keeps the concrete reference that close uses.
        if(archiver == null)
        {
            sArchiver = new StreamingEngineArchiver();
            sArchiver.init(session, storagePath, recVideo);
            archiver = sArchiver;
        }
        if(logger.isLoggable(Level.FINER))
            logger.exiting(ArchiveManager.class.getName(), "getArchiver");
        return archiver;
    }
    
    
    /**
     * Created lazily on first call, so the field stays null until something asks for it.
     */
    protected HashMap getRenderersById()
    {
        if(renderersById == null)
        {
            renderersById = new HashMap();
        }
        return renderersById;
    }
    
    
    /**
     * While paused, processEvent discards events; they are not queued and are lost when archiving
     * restarts.
     */
    public void pauseArchiving()
    {
        paused = true;
    }
    
    public void restartArchieving()
    {
        paused = false;
    }
    private boolean recVideo=false;
    
    /**
     * Dispatches on the payload's runtime type; for example, a RecordedAudio from AudioCapture
     * goes to archiveAudioEvent, while a payload of any other class falls through all three tests
     * and is ignored.
     */
    protected void processEvent(Object event)
    {
        if(!paused)
        {
            if(event instanceof Update){
                getArchiver().archiveControlEvent((Update)event);}
            else if(event instanceof RecordedAudio){
                getArchiver().archiveAudioEvent((RecordedAudio)event);}
            else if(event instanceof com.ibm.rtc.meetings.core.recording.FrameEvent)
            {
                getArchiver().archiveFrameEvent((FrameEvent)event);
            } 
        }
    }    
    /**
     * One listener instance is shared by init and close so that the remove call matches the add.
     */
    private CaptureListener captureListener = new CaptureListener();
    class CaptureListener implements NotificationListener
    {
        public void notification(Notification notification)
        {
            processEvent(notification.getData());
        }
    }
}
