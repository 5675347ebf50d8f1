/*
 * Supplies a fixed uncompressed-audio configuration built from the constructor's sample rate and
 * channel count, with a constant sample format code.
 */
package com.ibm.rtc.meetings.recording;

import com.ibm.media.types.IConfigAudioUncomp;

public class ConcreteConfigAudioUncomp implements IConfigAudioUncomp
{
    private int freq = 0;
    private int sampleFormat = 0;
    private int channelsNo = 0;
    
    /**
     * Only sampleRate and numChans are stored; the sample format is always the constant set here,
     * whatever numIntsPerSamp is.
     */
    public ConcreteConfigAudioUncomp(int sampleRate, int numChans,
            int numIntsPerSamp)
    {
       freq = sampleRate;
       channelsNo = numChans; 
       sampleFormat = 1347629644;
    }
    
    /**
     * (non-Javadoc)
     * @see com.ibm.media.types.IConfigAudioUncomp#getSampleFormat()
     */
    public int getSampleFormat()
    {
        return sampleFormat;
    }
    
    /**
     * (non-Javadoc)
     * @see com.ibm.media.types.IConfigAudioUncomp#getNumChans()
     */
    public int getNumChans()
    {
        return channelsNo;
    }
    
    /**
     * (non-Javadoc)
     * @see com.ibm.media.types.IConfigAudioUncomp#getSampFreq()
     */
    public int getSampFreq()
    {
        return freq;
    }


}
