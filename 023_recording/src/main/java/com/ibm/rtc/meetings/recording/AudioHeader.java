/*
 * Describes an audio format by frequency, channel count and sample width, and streams a header
 * byte array out in chunks while tracking how far it has been copied. reset rewinds the copy
 * position, and the array itself is held in the protected header field.
 */
package com.ibm.rtc.meetings.recording;

import java.util.logging.Logger;

public class AudioHeader {

    // Colophon
    static final String COPYRIGHT = "(c) Copyright IBM Corp 2001-2003.  All rights reserved.";
    
    private static final Logger logger = Logger.getLogger(AudioHeader.class.getName());
     private static boolean _debug = false;
    private static boolean _trace = _debug;
    
    private int frequency;
    private boolean isStereo;
    private boolean is16Bit;
    private int currentOffset;
    protected byte[] header;
    private String type = "Audio";
    public void setType(String type){this.type = type;}
    public String getType(){return type;}
    
    public AudioHeader(int frequency, boolean is16Bit, boolean isStereo) {
    	this.frequency = frequency;
    	this.is16Bit = is16Bit;
    	this.isStereo = isStereo;
    	
    	this.currentOffset = 0;
    }
    
    public AudioHeader(byte[] buffer) {
        currentOffset = 0;
    }
    
    public void reset() {
        currentOffset = 0;
    }
    
    /**
     * Copies at most length bytes from the current position into buffer at offset and returns the
     * count; for example, a 44-byte header at position 40 with length 10 copies 4 bytes, and the
     * next call returns -1.
     */
    public int write(byte[] buffer, int offset, int length) {
        if(_trace) logger.fine(hashCode()+" AudioHeader: write() len="+length);
        if(_debug) logger.fine(hashCode()+" AudioHeader: headerLength = "+header.length+" currentOffset = "+currentOffset);  
        if (this.isFinished()) {
            return -1;
        }
        
        int counter = 0;
        int startingOffset = offset;
        
        while(length > 0 && currentOffset < header.length) {
            if(_debug) logger.fine(" "+Integer.toHexString(header[currentOffset] & 0xff));
            buffer[offset++] = header[currentOffset++];
            length--;
        }
        if(_debug) logger.fine("\n");
        counter = offset - startingOffset;
        return counter;
    }
    
    /**
     * A null header counts as finished, so write returns -1 at once.
     */
    public boolean isFinished() {
        if (header == null)
            return true;
        if (currentOffset >= header.length)
            return true;
        return false;
    }
    
    public static int getHeaderSize() {
        return 0;
    }
    
    public byte[] getHeader() {
        return header;
    }
    
    public int getFrequency() {
        return frequency;
    }
    
    public boolean isStereo() {
        return isStereo;
    }
    
    public boolean is16Bit() {
        return is16Bit;
    }
    
    /**
     * Bytes per second; for example, 8000 Hz, stereo and 16-bit gives 8000 x 2 x 2 = 32000.
     */
    public int getBPS() {
    	return (frequency * (isStereo ? 2 : 1) * (is16Bit ? 2 : 1));
    }
}
