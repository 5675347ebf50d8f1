/*
 * Capture payload for an audio start, holding a timestamp and an optional recorded file.
 */
package com.ibm.rtc.meetings.recording;

import java.io.File;

public class RecordedAudio
{
    private File recordedFile = null;
    private long timestamp = 0;
    
    public RecordedAudio(File audioFile, long timestamp)
    {
        this.recordedFile = audioFile;
        this.timestamp = timestamp;
    }
    
    /**
     * Leaves the file null until setAudioFile is called; AudioCapture uses this form.
     */
    public RecordedAudio(long timestamp)
    {
        this.timestamp = timestamp;
    }
    public void setAudioFile(File audio) { this.recordedFile = audio;}
    
    public File getAudioFile() { return this.recordedFile;}
    public long getTimeStamp() { return this.timestamp;}
    
}
