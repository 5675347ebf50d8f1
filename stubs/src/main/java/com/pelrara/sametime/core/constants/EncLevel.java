// Stand-in for the community server toolkit: the encryption level asked for a channel.
package com.pelrara.sametime.core.constants;

public final class EncLevel {
    public static final EncLevel ENC_LEVEL_NONE = new EncLevel(0);
    public static final EncLevel ENC_LEVEL_DONT_CARE = new EncLevel(0x1000);

    private final int _value;

    private EncLevel(int value) {
        _value = value;
    }

    public String toString() {
        return "EncLevel " + _value;
    }
}
