// Stand-in for the community server toolkit: the writer of message data (big-endian, as DataOutput).
package com.pelrara.sametime.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class NdrOutputStream extends DataOutputStream {
    public NdrOutputStream() {
        super(new ByteArrayOutputStream());
    }

    public byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }

    public void writeInetAddress(InetAddress address) throws IOException {
        byte[] b = address == null ? new byte[0] : address.getAddress();
        writeShort(b.length);
        write(b);
    }

    /** Writes a block that a reader enters with loadMark and leaves with skipMarks. */
    public void writeMarked(byte[] block) throws IOException {
        writeInt(block.length);
        write(block);
    }
}
