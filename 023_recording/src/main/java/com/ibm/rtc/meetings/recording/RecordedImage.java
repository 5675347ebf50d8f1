/*
 * Holds one recorded image: the cache image, its position, the canvas size, a timestamp, a reuse
 * flag and a file name that starts empty.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.rtc.meetings.core.appkit.image.CacheImage;
import com.ibm.rtc.meetings.core.util.Point;
import com.ibm.rtc.meetings.core.util.Size;

public class RecordedImage
{
    private CacheImage image = null;
    private String imageFilename = "";
    private Point location = new Point();
    private Size canvasSize = new Size();
    private long timestamp = 0;
    private boolean reuse = false;
    
    
    /**
     * Stores information about an image: the cache image together with
     * its location, canvas size and timestamp.
     */
    public RecordedImage(CacheImage ci, int x, int y, int w, int h, long timestamp)
    {
        // Sets reuse to false by default.
        this(ci, x, y ,w, h, timestamp, false);
    }
    
    public RecordedImage(CacheImage ci, int x, int y, int w, int h, long timestamp, boolean reuse)
    {
    	this.image = ci;
        init(x,y,w,h,timestamp,reuse);
    }
    
    protected void init(int x, int y, int w, int h, long timestamp, boolean reuse)
    {
        this.timestamp = timestamp;
        this.reuse = reuse;        
        this.location.setLocation(x,y);
        // The width and height are stored in the Size through setLocation.
        this.canvasSize.setLocation(w,h);
    }
    
    public CacheImage getCacheImage() 
	{
		return this.image;
	}
    
    public Point getLocation()
    {
        // Returns the internal Point, so a caller's changes alter this record; getCanvasSize
        // behaves the same way.
        return this.location;
    }
    
    public Size getCanvasSize()
    {
        return this.canvasSize;
    }
    
    public long getTimestamp()
    {
        return timestamp;
    }
    
    public void setImageFilename(String fn)
    {
    	this.imageFilename = fn;
    }
    
    public String getImageFilename()
    {
    	return this.imageFilename;
    }
    
    public boolean isReuse()
    {
    	return this.reuse;
    }

}
