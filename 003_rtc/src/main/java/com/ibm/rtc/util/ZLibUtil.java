package com.ibm.rtc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class ZLibUtil
{
  /**
   * Initial size of each shared buffer and of each stream's internal buffer, in bytes.
   */
  private final static int BUFFER_SIZE = 1024;

  /**
   * One shared stream pair per direction, so every call must hold the matching lock.
   */
  private static final Deflater                 deflater       = new Deflater();
  private static final ByteArrayOutputStream    deflateBuffer  = new ByteArrayOutputStream(BUFFER_SIZE);
  private static final DeflaterOutputStream     deflaterOutput = new DeflaterOutputStream( deflateBuffer, deflater, BUFFER_SIZE);

  private static final Inflater                 inflater       = new Inflater();
  private static final ByteArrayOutputStream    inflateBuffer  = new ByteArrayOutputStream(BUFFER_SIZE);
  private static final InflaterOutputStream     inflaterOutput = new InflaterOutputStream( inflateBuffer, inflater, BUFFER_SIZE);
 
  /**
   * Compress data using zlib
   * @param in input data
   * @return compressed data
   */
  public static byte[] compress(byte[] in) throws IOException
  {
    byte [] out = null;
    // Prevent multiple threads from accessing the deflaterOutput, since that
    // is the point of creating it in the first place.
    synchronized(deflater)
    {
      // Both resets are needed: finish() leaves the deflater finished, and the buffer still holds
      // the previous result.
      deflateBuffer.reset();
      deflater.reset();

      deflaterOutput.write(in, 0, in.length);
      deflaterOutput.finish();
      // toByteArray returns a copy, so the result survives the next call's reset. Empty input
      // still yields a complete zlib stream.
      out =  deflateBuffer.toByteArray(); 
    }

    return out;
  }
  
  /**
   * Decompress data using zlib
   * @param in input data
   * @return decompressed data
   */
  public static byte[] decompress(byte[] in) 
    throws IOException, DataFormatException
  {
    byte [] out = null;
    
    // Prevent multiple threads from accessing the inflaterOutput, since that 
    // is the point of creating it in the first place.
    synchronized(inflater)
    {
      inflateBuffer.reset();
      // Resets clear the previous call's state and output.
      inflater.reset();

      // Malformed input makes this throw an IOException.
      inflaterOutput.write(in);
      inflaterOutput.finish();
      out = inflateBuffer.toByteArray();
    }
    return out;
  }
}
