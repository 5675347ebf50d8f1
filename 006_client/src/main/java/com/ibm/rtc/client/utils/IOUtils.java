/*
 * Copies every byte from an input stream to an output stream in 8192-byte chunks, wrapping each
 * stream in a buffered stream unless it already is one. Neither stream is closed, and the output
 * is flushed on success and again in the finally block. An IOException is logged as a warning and
 * rethrown to the caller.
 */
package com.ibm.rtc.client.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOUtils {
    private static Logger logger = Logger.getLogger(IOUtils.class.getName());

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        boolean closeIn = false;
        boolean closeOut = false;
        try {
            // Reusing a stream that is already buffered avoids stacking a second buffer over it.
            if(in instanceof BufferedInputStream) {
                bin = (BufferedInputStream)in;
            } else {
                bin = new BufferedInputStream(in);
                closeIn = true;
            }
            if(out instanceof BufferedOutputStream) {
                bout = (BufferedOutputStream)out;
            } else {
                bout = new BufferedOutputStream(out);
                closeOut = true;
            }
            byte[] bytes = new byte[8192];
            int numRead = 0;
            long bytesWritten = 0;
            // read returns -1 at end of stream, ending the loop, and a read may return fewer bytes
            // than the array holds: 20000 bytes might arrive as 8192, 8192 and 3616, leaving
            // bytesWritten at 20000.
            while ((numRead = bin.read(bytes)) > 0) {
                bout.write(bytes, 0,numRead);
                bytesWritten+=numRead;
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest(String.format("copyStream bytesWritten[%s]", bytesWritten));
                }
            }
            bout.flush();
            if(logger.isLoggable(Level.FINER)) {
                logger.finer(String.format("copyStream finished bytesWritten[%s]", bytesWritten));
            }
        } catch(IOException e) {
            if(logger.isLoggable(Level.WARNING)) {
                logger.warning(String.format("copyStream IOException exception[%s]", e.getMessage()));
            }
            throw e;
        } finally {
            // the wrappers are only flushed, not closed, since closing them would close the
            // caller's original streams
            if(bout != null) {
                try {
                    bout.flush();
                } catch (IOException e) {}
            }
        }
    }
}
