/*
 * Stand-in for the streaming engine's application input stream: the native engine is not
 * rebuilt. Each block of media put into the stream is handed, with its time, to the sink that
 * the stream was made with (the recording's archiver, which writes it to the recording file).
 */
package com.ibm.media.engine;

import java.io.IOException;

public class AppInputModuleStream {

    /** Where the stream's data goes. */
    public interface Sink {
        void data(byte[] data, int offset, int length, int time) throws IOException;
    }

    private final Sink sink;

    public AppInputModuleStream(Sink sink) {
        this.sink = sink;
    }

    /** Puts length bytes from offset, stamped with time (milliseconds of the recording). */
    public void putData(byte[] data, int offset, int length, int time) {
        try {
            sink.data(data, offset, length, time);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
