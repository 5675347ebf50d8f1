package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.recording.FrameEvent;
import com.ibm.rtccore.Update;

/**
 * The archiver class is responsible for taking recorded modality specific
 * events from a capturer and storing them with enough information
 * that they can be properly re-rendered at a later time.
 */
public interface Archiver
{
    /**
     * Implementations expose this name through getSpaceName, so it should be set before any
     * archive call.
     */
    public void init(String spaceName);
    public void close();
    public void archiveAudioEvent(RecordedAudio audio);
    /**
     * Control updates, audio markers and frames each have their own entry point, selected by
     * ArchiveManager according to event type.
     */
    public void archiveControlEvent(Update update);
    public void archiveFrameEvent(FrameEvent recFrameEvent);
}
