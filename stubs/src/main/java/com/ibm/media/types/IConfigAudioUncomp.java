/*
 * Stand-in for the streaming engine's configuration of uncompressed audio: the native engine is
 * not rebuilt; this is the type its callers implement.
 */
package com.ibm.media.types;

public interface IConfigAudioUncomp {

    int getSampleFormat();

    int getNumChans();

    int getSampFreq();
}
