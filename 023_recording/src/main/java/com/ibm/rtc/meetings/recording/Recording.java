package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.content.AbstractContent;

import java.io.File;

/**
 * 
 * The recording content class holds the state of a recording: whether it
 * is running, its start time, duration and storage path.
 *
 */
public class Recording extends AbstractContent
{

    /**
     * Whether recording is in progress
     */
    private boolean recording = false;
    
    private long startTime = 0;
    /**
     * the duration of the recording.
     */
    private long duration = 0;
    
    private RecordingController controller = null;
    
    private File storagePath = null;
    
    /**
     * During initialization the content is marked local, not presentable and not ready.
     * 
     * @param id
     * @param spaceName
     * @param controller
     */
    public Recording(String id, String spaceName, RecordingController controller)
    {
        super.init(id, id, "Recording");
        
        setLocal(true);
        setPresentable(false);
        setReady(false);
        this.controller = controller;
    }
    
    public boolean isRecording(){ return recording; }
    protected void setRecording(boolean recording){ this.recording = recording; }
    
    public long getDuration(){ return duration; }
    protected void setDuration(long duration){ this.duration = duration; }
    
    protected long getStartTime(){ return startTime; }
    protected void setStartTime(long startTime){ this.startTime = startTime; }
    
    public File getStoragePath(){ return storagePath; }
    protected void setStoragePath(File storagePath) { this.storagePath = storagePath; }
    
    /**
     * Also asks the controller to drop this recording, so removal applies to both the content and
     * the controller.
     */
    public void removeRequest()
    {
        super.removeRequest();
        controller.removeRecording(this);
    }
}
