/*
 * Base for archivers that keeps the space name passed to init; getSpaceName returns null until
 * init runs.
 */
package com.ibm.rtc.meetings.recording;

public abstract class AbstractArchiver implements Archiver
{
    private String spaceName = null;
    
    public AbstractArchiver(){}
    public void init(String spaceName)
    {
        this.spaceName = spaceName;
    }
    public String getSpaceName()
    {
        return spaceName;
    }
}
