/*
 * Builds and reads a fixed-length wave header held in a byte array, either copied from the
 * template and then patched, or copied from the front of an incoming audio buffer. Each setter
 * writes a little-endian integer at a fixed offset, and each getter reassembles one. setFrequency
 * and setStereo both recompute bytes per second from the current frequency, channel count and bits
 * per sample, so bits per sample must be set before either. getHeaderSize is the template length,
 * the number of leading bytes that hold the header.
 */
package com.ibm.rtc.meetings.recording.utils;

import com.ibm.rtc.meetings.recording.AudioHeader;

/**
 * Class to represent wave Audio Header.
 */

public class WaveHeader extends AudioHeader
{
    static final String C = "(c) Copyright Example Corp 2001-2004.  All rights reserved.";
    private static final byte[] headerTemplate = new byte[]
    	{ (byte)'R', (byte)'I', (byte)'F', (byte)'F',
    	(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x7F,
    	87, 65, 86, 69,
    	'f', 'm', 't', ' ',
    	0x10, 0x0, 0x0, 0x0,
    	0x01, 0x0, //Format Tag
    	0x02, 0x0, //Channels
    	0x44, (byte)0xAC, 0x0, 0x0, // 44100 per sec
    	0x10, (byte)0xB1, 0x2, 0x0, //bytes per sec
    	0x04, 0x0, //# byte per sample
    	0x10, 0x0, //bit per sample
    	'd', 'a', 't', 'a',
    	(byte)0xc5, (byte)0xFF, (byte)0xFF, 0x7f // data length                
    	};

    /**
     * Constructor
     * @param frequency
     * @param bit16sample
     * @param stereo
     */
    public WaveHeader(int frequency, boolean bit16sample, boolean stereo)
    {
        // creates default headerTemplate
        super(frequency, bit16sample, stereo);
        createHeader();
        // Bits per sample is set first because updateBytePerSec, run by the next two setters,
        // reads it.
        setBitsPerSample(bit16sample ? 16 : 8);
        setFrequency(frequency);
        setStereo(stereo);
		// Example: 16-bit stereo gives 2*2 = 4, written at offsets 32-33.
		setBytePerSample((bit16sample?2:1)*(stereo?2:1));
    }

    /**
     * Constructor
     * @param frequency
     * @param bit16sample
     * @param stereo
     * @param dataLength
     */
    public WaveHeader(
        int frequency,
        boolean bit16sample,
        boolean stereo,
        int dataLength)
    {
        this(frequency,bit16sample,stereo);
        // Runs after the delegated constructor so the template's length fields are replaced.
        setDataChunkLength(dataLength);
    }

    /**
     * Constructor
     * @param buf
     */
    public WaveHeader(byte[] buf)
    {
        super(buf);
        header = new byte[headerTemplate.length];
        // buf must hold at least getHeaderSize() bytes, or arraycopy throws; any later bytes are
        // audio data and are not copied.
        System.arraycopy(buf, 0, header, 0, headerTemplate.length);
    }

    public void setBuffer(byte[] header) 
    {
    	// The array is stored as given, so later setters write straight into the caller's array.
    	this.header = header;
    }
    
    private void createHeader()
    {
        header = new byte[headerTemplate.length];
        System.arraycopy(headerTemplate, 0, header, 0, headerTemplate.length);
    }

    public void setStereo(boolean isStereo)
    {
        int val = isStereo ? 2 : 1;
        header[22] = (byte) ((val >> 0) & 0xFF);
        header[23] = (byte) ((val >> 8) & 0xFF);
		updateBytePerSec();
    }

    @Override
    public boolean isStereo()
    {
        // Offsets 22-23 hold the channel count; only exactly 2 counts as stereo.
        int chn = (header[23] << 8) | (header[22] & 0xFF);
        if (chn==2)
			return true;
        else
			return false;
    }

    public void setFrequency(int freq)
    {
        header[24] = (byte) ((freq >> 0) & 0xFF);
        header[25] = (byte) ((freq >> 8) & 0xFF);
        header[26] = (byte) ((freq >> 16) & 0xFF);
        header[27] = (byte) ((freq >> 24) & 0xFF);
		updateBytePerSec();
    }

    @Override
    public int getFrequency()
    {
        // Each byte is masked after shifting to drop sign extension; example: bytes 0x44, 0xAC, 0,
        // 0 give 0xAC44 = 44100.
        return (header[27] << 24 & 0xFF000000)
            | (header[26] << 16 & 0x00FF0000)
            | (header[25] << 8 & 0x0000FF00)
            | (header[24] << 0 & 0x000000FF);
    }

    public void setDataChunkLength(int len)
    {
        header[40] = (byte) ((len >> 0) & 0xFF);
        header[41] = (byte) ((len >> 8) & 0xFF);
        header[42] = (byte) ((len >> 16) & 0xFF);
        header[43] = (byte) ((len >> 24) & 0xFF);
        // The length at offsets 4-7 is the data length plus 36; example: 1000 data bytes store
        // 1036.
        len = len + 36;
        header[4] = (byte) ((len >> 0) & 0xFF);
        header[5] = (byte) ((len >> 8) & 0xFF);
        header[6] = (byte) ((len >> 16) & 0xFF);
        header[7] = (byte) ((len >> 24) & 0xFF);
    }

    public static int getHeaderSize()
    {
        return headerTemplate.length;
    }

	private void updateBytePerSec()
	{
		int bytePerSec = this.getFrequency();
		if (this.isStereo())
			bytePerSec *= 2;
		// Bits per sample shifted right by 3 gives bytes per channel sample; example: 44100 Hz,
		// stereo, 16-bit gives 44100*2*2 = 176400.
		bytePerSec *= (this.getBitsPerSample()>>3)&0xFF;
		this.setBytesPerSec(bytePerSec);
	}    

	private void setBytesPerSec(int bytePerSec) {
        header[28] = (byte) ((bytePerSec >> 0) & 0xFF);
        header[29] = (byte) ((bytePerSec >> 8) & 0xFF);
        header[30] = (byte) ((bytePerSec >> 16) & 0xFF);
        header[31] = (byte) ((bytePerSec >> 24) & 0xFF);
	}

	public int getBytesPerSec()
	{
		return (header[31] << 24 & 0xFF000000)
			| (header[30] << 16 & 0x00FF0000)
			| (header[29] << 8 & 0x0000FF00)
			| (header[28] & 0x000000FF);
	}
	
	public void setBitsPerSample(int bitPerSample)
	{
        header[34] = (byte) ((bitPerSample >> 0) & 0xFF);
        header[35] = (byte) ((bitPerSample >> 8) & 0xFF);
	}

	public int getBitsPerSample()
	{
		return (header[35] << 8) + header[34];
	}

	public void setBytePerSample(int bytePerSample)
	{
        header[32] = (byte) ((bytePerSample >> 0 ) & 0xFF);
        header[33] = (byte) ((bytePerSample >> 8 ) & 0xFF);
	}

    @Override
    public boolean is16Bit()
    {
        int bpsample = getBitsPerSample();
        if (bpsample == 16)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
