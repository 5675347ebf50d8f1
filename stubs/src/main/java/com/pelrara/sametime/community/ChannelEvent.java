// Stand-in for the community server toolkit: what happened on a channel: opened, failed, closed, message or received.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

public class ChannelEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    public static final int CHANNEL_OPENED = 1;
    public static final int CHANNEL_OPEN_FAILED = 2;
    public static final int CHANNEL_CLOSED = 3;
    public static final int CHANNEL_MSG_RECEIVED = 4;
    public static final int CHANNEL_RECEIVED = 5;
    private final transient Channel _channel;
    private final short _msgType;
    private final byte[] _data;
    private final int _reason;
    private final transient STUser _toUser;

    ChannelEvent(Channel channel, int id, short msgType, byte[] data, int reason, STUser toUser) {
        super(channel, id);
        _channel = channel;
        _msgType = msgType;
        _data = data;
        _reason = reason;
        _toUser = toUser;
    }

    public Channel getChannel() {
        return _channel;
    }

    public short getMessageType() {
        return _msgType;
    }

    public byte[] getData() {
        return _data;
    }

    public int getReason() {
        return _reason;
    }

    public STUser getToUser() {
        return _toUser;
    }
}
