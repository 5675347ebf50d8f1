package com.ibm.rtc.meetings.recording.utils;

import com.ibm.media.engine.AppInputModuleStream;
import com.ibm.rtc.meetings.recording.RecordingController;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream used to take and send voice frames to the screencast engine
 * 
 *
 */
public class SEAudioOutputStream extends ByteArrayOutputStream
{
  
    private static WaveHeader waveHeader;
    private AppInputModuleStream audioInputModuleStream;
    private int numBytesPerSec;
    private int frameSizeInMsecs;
    private int frameSizeInBytes;
    private int numFrames;
    
    /**
     * Shared by every instance and reset by each new stream, so fragment 1 means the first write
     * of the latest stream, which carries the wave header.
     */
    public static int fragment = 0;
    public static int timeCount = 0;
    private static int channelCount = 1;

    private static final Logger logger =
        Logger.getLogger(SEAudioOutputStream.class.getName());
    
    /**
     * Constructor
     * @param audioInputModuleStream
     */
    public SEAudioOutputStream(AppInputModuleStream audioInputModuleStream) {
        this.audioInputModuleStream = audioInputModuleStream;
        fragment = 0;
        timeCount = 0;
    }

    /* (non-Javadoc)
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(byte[] b, int off, int len) {
        if (!RecordingController.stopped) {
            fragment++;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("### FRAGM  "+fragment+" no of bytes "+b.length);
            }
            byte[] tempBuff;
            
            // Only the first buffer carries the wave header, which is parsed and stripped here;
            // later buffers are used whole.
            if (fragment==1) {
            	// AT THE VERY BEGINNING
            	// at the first execution timeCount gets the frame time
                timeCount += StreamingEngineClock.getClock().getTime();

                // in this case the buff has also the audio header
                waveHeader = new WaveHeader(b);
                channelCount = 1;
                if (waveHeader.isStereo()) {
                	// channelCount is static and is set again from each new header.
                	channelCount = 2;
                }
                int headerSize = WaveHeader.getHeaderSize();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("### HEADER SIZE "+headerSize);
                }
                tempBuff = new byte[b.length - headerSize];
                int j=0;
                for (int i=headerSize; i<b.length; i++) {
                    tempBuff[j]=b[i];
                    j++;
                }
            	
            } else {
             	// EVERY OTHER TIME n the buff we should not have the audio header
                tempBuff = b;
            }
            // from the size of the buff we can determine the frame size 
            // in milliseconds (duration of each frame)
            // formula:
            // timeframe = (buffsize/bytespersample) * 1/frequency_in_secs
            // buffsize in bytes
            // bytespersample is 2 for 16 bit mono or 4 for 16 bit stereo
            // 1 sec = 1000 ms
            frameSizeInMsecs = (tempBuff.length*1000)/(2*waveHeader.getFrequency()*channelCount);
            
            
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(" Proc buff are "+tempBuff.length);
                logger.fine("duration "+frameSizeInMsecs);
            }
        if (logger.isLoggable(Level.FINE)) {
				logger.fine("$$$ PUT AUDIO DATA ");
        }
        // While paused, frames are dropped and timeCount does not advance, so the timeline has no
        // gap when recording resumes.
        if (!(RecordingController.stopped || RecordingController.paused)){
            audioInputModuleStream.putData(tempBuff, 0, tempBuff.length, timeCount);             

            if (logger.isLoggable(Level.FINE)) {
				logger.fine("putData AUDIO > "+fragment+"  "+tempBuff.length+"  time "+timeCount);            
            }
        	// advance the timestamp by the duration of this frame
            timeCount += frameSizeInMsecs;
            }
		 }           
    else {
        if (logger.isLoggable(Level.FINE)) {
			logger.fine("$$$ STOPPED SO WE DON'T WRITE ANYTHING");
        }
    }
    }

}
