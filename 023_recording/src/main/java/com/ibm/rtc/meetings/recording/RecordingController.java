package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.AbstractController;
import com.ibm.rtc.meetings.core.Session;
import com.ibm.rtc.meetings.recording.preferences.RecordingPreferenceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The room's local recording (session controller {@value #CONTROLLER_ID}). Starting a recording
 * starts the archive manager and the control, frame and audio captures; stopping stops them and
 * closes the recording file in the storage location. It also publishes the user's own recording
 * state to the other participants.
 */
public class RecordingController extends AbstractController
{
    public static final String CONTROLLER_ID = "com.pelrara.sametime.meetings.recording"; //$NON-NLS-1$

    /** The recording file's extension. */
    public static final String FILE_EXTENSION = ".rec"; //$NON-NLS-1$

    private static final Logger logger = Logger.getLogger(RecordingController.class.getName());

    /** Whether the active recording is paused; the audio stream drops what comes while paused. */
    public static volatile boolean paused = false;

    /** Whether no recording runs; the audio stream writes nothing then. */
    public static volatile boolean stopped = true;

    private Recording activeRecording = null;
    private ArchiveManager archiveManager = null;
    private ControlCapture controlCapture = null;
    private FrameCapture frameCapture = null;
    private AudioCapture audioCapture = null;

    public RecordingController()
    {
        super(CONTROLLER_ID);
    }

    public void init(Session session)
    {
        super.init(session);
        // Each init creates its own participant list for the session.
        new RecordingParticipantList().init(session);
    }

    /**
     * A new recording of this room, to be written to a new file in the storage location.
     */
    public Recording createLocalRecording()
    {
        Session session = getSession();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()); //$NON-NLS-1$
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so "Room 1/A"
        // gives "Room_1_A". A null display name becomes the text "null".
        String name = String.valueOf(session.getSpaceDisplayName()).replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        File dir = new File(RecordingPreferenceUtil.getRecLocalFileLocation());
        dir.mkdirs();
        File file = new File(dir, name + "-" + stamp + FILE_EXTENSION); //$NON-NLS-1$
        // Two recordings in the same second do not overwrite each other: they go to
        // name-stamp.rec, then name-stamp-2.rec, -3 and so on.
        for (int i = 2; file.exists(); i++)
        {
            file = new File(dir, name + "-" + stamp + "-" + i + FILE_EXTENSION); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Recording recording = new Recording(file.getName(), session.getSpaceDisplayName(), this);
        recording.setStoragePath(file);
        return recording;
    }

    public synchronized void startRecording(Recording recording)
    {
        if (logger.isLoggable(Level.FINE))
            logger.fine("start recording to " + recording.getStoragePath()); //$NON-NLS-1$
        Session session = getSession();
        // throws, leaving no recording active, when the recording file cannot be written
        archiveManager = ArchiveManager.getArchiveManager(session, recording.getStoragePath(), RecordingPreferenceUtil.isRecVideo());
        // Reached only when the archive manager was created, so a failed start changes neither the
        // fields nor the static flags.
        activeRecording = recording;
        // The flags are reset before the captures start, so the audio stream writes from the first
        // sample.
        paused = false;
        stopped = false;
        recording.setStartTime(System.currentTimeMillis());
        recording.setRecording(true);
        // The captures are obtained after the archive manager exists, so their first events have a
        // file to go to.
        controlCapture = ControlCapture.getCapture(session);
        frameCapture = FrameCapture.getFrameCapture(session);
        audioCapture = AudioCapture.getAudioCapture(session);
        controlCapture.start();
        frameCapture.start();
        try
        {
            audioCapture.start();
        }
        catch (RuntimeException e)
        {
            // no call in this room: the recording goes on without sound
            logger.log(Level.WARNING, "audio not recorded", e); //$NON-NLS-1$
        }
    }

    public synchronized void pauseRecording()
    {
        paused = true;
        if (archiveManager != null)
            archiveManager.pauseArchiving();
    }

    public synchronized void restartRecording()
    {
        paused = false;
        if (archiveManager != null)
            archiveManager.restartArchieving();
    }

    /**
     * Ends the recording's time: its duration, and the file it was written to.
     */
    public synchronized void finalizeRecording(Recording recording, boolean discard)
    {
        if (recording == null)
            return;
        // The duration runs from the start time set in startRecording. A discarded recording gets
        // its duration but no local file.
        recording.setDuration(System.currentTimeMillis() - recording.getStartTime());
        if (!discard)
            recording.setLocalFile(recording.getStoragePath());
    }

    public synchronized void stopRecording(Recording recording)
    {
        // The flags go first, so the audio stream stops writing before the captures and the file
        // are shut down.
        stopped = true;
        paused = false;
        if (controlCapture != null)
            controlCapture.stop();
        if (frameCapture != null)
            frameCapture.stop();
        if (audioCapture != null)
        {
            // A failing audio stop must not keep the archive from being closed.
            try
            {
                audioCapture.stop();
            }
            catch (RuntimeException e)
            {
                logger.log(Level.WARNING, "audio not stopped", e); //$NON-NLS-1$
            }
        }
        // Closed only after every capture has stopped.
        if (archiveManager != null)
            archiveManager.close();
        if (recording != null)
            recording.setRecording(false);
        // Everything is cleared, so the next startRecording begins fresh and hasActiveRecording is
        // false.
        controlCapture = null;
        frameCapture = null;
        audioCapture = null;
        archiveManager = null;
        activeRecording = null;
    }

    public synchronized Recording getActiveRecording()
    {
        return activeRecording;
    }

    public synchronized boolean hasActiveRecording()
    {
        return activeRecording != null;
    }

    public synchronized void removeRecording(Recording recording)
    {
        // Only the active recording is stopped; any other recording is left alone.
        if (recording == activeRecording)
            stopRecording(recording);
    }

    public void stop()
    {
        // A running recording is stopped and its file closed before the controller itself stops.
        if (hasActiveRecording())
            stopRecording(getActiveRecording());
        super.stop();
    }
}
