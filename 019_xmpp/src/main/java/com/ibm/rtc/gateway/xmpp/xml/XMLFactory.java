package com.ibm.rtc.gateway.xmpp.xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates the readers and writers of XML streams. Creating one reads and writes nothing, so a
 * reader or writer can be made again on the same socket, as after STARTTLS.
 */
public class XMLFactory {

    public static XMLReader createXMLReader(InputStream in) {
        return new XMLReader(in);
    }

    /** Socket output is buffered until flush(); an in-memory stream gets every write at once. */
    public static XMLWriter createXMLWriter(OutputStream out) {
        // An in-memory stream gets each write at once, so its bytes can be read without a flush.
        // Other streams are wrapped, so their writes wait for flush().
        return new XMLWriter(out instanceof ByteArrayOutputStream ? out : new BufferedOutputStream(out));
    }
}
