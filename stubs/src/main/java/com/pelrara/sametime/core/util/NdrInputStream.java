// Stand-in for the community server toolkit: the reader of message data written by NdrOutputStream.
package com.pelrara.sametime.core.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;

public class NdrInputStream extends DataInputStream {
    private final int _length;
    private final Deque<Integer> _marks = new ArrayDeque<Integer>();

    public NdrInputStream(byte[] data) {
        super(new ByteArrayInputStream(data == null ? new byte[0] : data));
        _length = data == null ? 0 : data.length;
    }

    public InetAddress readInetAddress() throws IOException {
        byte[] b = new byte[readShort()];
        readFully(b);
        return b.length == 0 ? null : InetAddress.getByAddress(b);
    }

    /** Enters a block written by writeMarked: remembers where it ends. */
    public void loadMark() throws IOException {
        int len = readInt();
        _marks.push(position() + len);
    }

    /** Leaves the innermost block, skipping what was not read of it. */
    public void skipMarks() throws IOException {
        if (_marks.isEmpty()) {
            return;
        }
        int end = _marks.pop();
        int n = end - position();
        if (n > 0) {
            skipBytes(n);
        }
    }

    private int position() throws IOException {
        return _length - available();
    }
}
