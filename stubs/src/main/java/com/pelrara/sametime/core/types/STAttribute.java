// Stand-in for the community server toolkit: a numbered user or server-application attribute.
package com.pelrara.sametime.core.types;

import com.pelrara.sametime.core.util.NdrOutputStream;
import java.io.IOException;

public class STAttribute {
    private final int _key;
    private final String _value;

    public STAttribute(int key, String value) {
        _key = key;
        _value = value;
    }

    public STAttribute(int key, boolean value) {
        this(key, String.valueOf(value));
    }

    public int getKey() {
        return _key;
    }

    public String getString() {
        return _value;
    }

    public void dump(NdrOutputStream out) throws IOException {
        out.writeInt(_key);
        out.writeUTF(_value == null ? "" : _value);
    }

    public String toString() {
        return _key + "=" + _value;
    }
}
