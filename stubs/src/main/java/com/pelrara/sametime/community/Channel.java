// Stand-in for the community server toolkit: one end of a channel between two in-process parties. The creator's
// end opens; the receiving end pends, accepts or closes; messages sent on one end reach the other end's listeners.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class Channel {
    private static final int NEW = 0, OPENING = 1, RECEIVED = 2, PENDING = 3, OPEN = 4, CLOSED = 5;

    private final int _serviceType;
    private final int _protocolType;
    private final int _protocolVersion;
    private final EncLevel _encLevel;
    private volatile byte[] _createData;
    private final STId _to;
    private final STUserInstance _creator;
    private final Executor _executor;
    private final STBase _owner;
    private final List<ChannelListener> _listeners = new CopyOnWriteArrayList<ChannelListener>();
    private Channel _peer;
    private STUserInstance _remote;
    private volatile int _state = NEW;

    Channel(STBase owner, Executor executor, int serviceType, int protocolType, int protocolVersion,
            EncLevel encLevel, byte[] createData, STId to, STUserInstance creator) {
        _owner = owner;
        _executor = executor;
        _serviceType = serviceType;
        _protocolType = protocolType;
        _protocolVersion = protocolVersion;
        _encLevel = encLevel;
        _createData = createData;
        _to = to;
        _creator = creator;
    }

    /** The receiving end of a channel that the given creator end opens. */
    Channel received(STBase owner, Executor executor, STUserInstance acceptorInfo) {
        Channel other = new Channel(owner, executor, _serviceType, _protocolType, _protocolVersion, _encLevel,
                _createData, _to, _creator);
        other._state = RECEIVED;
        other._peer = this;
        other._remote = _creator;
        _peer = other;
        _remote = acceptorInfo;
        return other;
    }

    public void addChannelListener(ChannelListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeChannelListener(ChannelListener listener) {
        _listeners.remove(listener);
    }

    public void open() {
        if (_state != NEW) {
            return;
        }
        _state = OPENING;
        InProcessCommunity.get().route(this);
    }

    public void pend() {
        if (_state == RECEIVED) {
            _state = PENDING;
        }
    }

    public void accept(EncLevel encLevel, byte[] data) {
        accept(encLevel, data, null);
    }

    /**
     * Accepts a received channel: the creator's end is told it opened. The acceptor instance, if given, is what the
     * creator sees as remote, and the data, if given, what it sees as the channel's data.
     */
    public void accept(EncLevel encLevel, byte[] data, STUserInstance acceptor) {
        Channel peer;
        synchronized (this) {
            if (_state != RECEIVED && _state != PENDING) {
                return;
            }
            _state = OPEN;
            peer = _peer;
        }
        if (acceptor != null) {
            peer._remote = acceptor;
        }
        if (data != null) {
            peer._createData = data;
        }
        peer._state = OPEN;
        peer.fire(ChannelEvent.CHANNEL_OPENED, (short) 0, data, 0);
    }

    public void close(int reason, byte[] data) {
        int was;
        synchronized (this) {
            was = _state;
            if (was == CLOSED) {
                return;
            }
            _state = CLOSED;
        }
        Channel peer = _peer;
        if (peer == null) {
            return;
        }
        int peerWas = peer._state;
        if (peerWas == CLOSED) {
            return;
        }
        peer._state = CLOSED;
        if (peerWas == OPENING) {
            peer.fire(ChannelEvent.CHANNEL_OPEN_FAILED, (short) 0, data, reason);
        } else {
            peer.fire(ChannelEvent.CHANNEL_CLOSED, (short) 0, data, reason);
        }
    }

    /** A creator end that the in-process community opens itself, for a user. */
    void markOpening() {
        _state = OPENING;
    }

    /** Fails the opening of this creator end (no party took the channel). */
    void openFailed(int reason) {
        if (_state == OPENING) {
            _state = CLOSED;
            fire(ChannelEvent.CHANNEL_OPEN_FAILED, (short) 0, null, reason);
        }
    }

    /** Closes this end because its login went away; the other end is told. */
    void lost() {
        if (_state == CLOSED) {
            return;
        }
        close(STError.ST_CONNECT_ERROR, null);
        fire(ChannelEvent.CHANNEL_CLOSED, (short) 0, null, STError.ST_CONNECT_ERROR);
    }

    public void sendMsg(short type, byte[] data, boolean encrypt) {
        Channel peer = _peer;
        if (_state == OPEN && peer != null && peer._state == OPEN) {
            peer.fire(ChannelEvent.CHANNEL_MSG_RECEIVED, type, data, 0);
        }
    }

    private void fire(final int id, short type, byte[] data, int reason) {
        final ChannelEvent event = new ChannelEvent(this, id, type, data, reason, _to == null ? null : new STUser(_to, "", ""));
        _executor.execute(() -> {
            for (ChannelListener l : _listeners) {
                switch (id) {
                    case ChannelEvent.CHANNEL_OPENED: l.channelOpened(event); break;
                    case ChannelEvent.CHANNEL_OPEN_FAILED: l.channelOpenFailed(event); break;
                    case ChannelEvent.CHANNEL_CLOSED: l.channelClosed(event); break;
                    default: l.channelMsgReceived(event);
                }
            }
        });
    }

    ChannelEvent receivedEvent() {
        return new ChannelEvent(this, ChannelEvent.CHANNEL_RECEIVED, (short) 0, null, 0,
                _to == null ? null : new STUser(_to, "", ""));
    }

    STBase getOwner() {
        return _owner;
    }

    STId getTo() {
        return _to;
    }

    public boolean isOpen() {
        return _state == OPEN;
    }

    public boolean isPending() {
        return _state == PENDING;
    }

    public STUserInstance getRemoteInfo() {
        return _remote;
    }

    public STUserInstance getCreator() {
        return _creator;
    }

    /** What the creator gave; on the creator's end, once accepted, what the acceptor gave. */
    public byte[] getCreateData() {
        return _createData;
    }

    public EncLevel getEncLevel() {
        return _encLevel;
    }

    public int getServiceType() {
        return _serviceType;
    }

    public int getProtocolType() {
        return _protocolType;
    }

    public int getProtocolVersion() {
        return _protocolVersion;
    }
}
