/*
 * Acts as the session's telephony service front end. Each public call checks the telephony id,
 * builds a TelephonyEvent and passes it to request, which queues it in _held or sends it at once
 * depending on _communityAvailable. Events coming back arrive in processSTEvent, which switches
 * that flag, flushes the queue when the community becomes available, and turns status changes and
 * adapter errors into listener calls. The monitor of _held guards both the queue and the flag, so
 * a request made during a flush is never stranded in the queue, though it may be sent ahead of the
 * flushed ones.
 */
package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterErrorEvent;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterListener;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterService;
import com.pelrara.sametime.telephonymanager.config.ConfigurationManager;
import com.pelrara.sametime.telephonymanager.config.StatusToActionTable;
import com.pelrara.sametime.telephonymanager.exceptions.MissingConfigurationInfoException;
import java.util.ArrayList;
import java.util.List;

/**
 * The telephony adapter component of a session: it turns the calls of TelephonyAdapterService into events for
 * TelephonyAdapterImpl (its implementation, registered under the same name), and the events it sends back into
 * calls of the listener. Requests made before the community is available are held until it is.
 */
public class TelephonyComp extends STComp implements TelephonyAdapterService {
    private final TelephonyAdapterImpl _impl;
    /**
     * Optional; while it is null every callback is skipped.
     */
    private TelephonyAdapterListener _listener;
    /**
     * Starts false, so every request made before the first COMMUNITY_AVAILABLE event is held.
     */
    private boolean _communityAvailable;
    /**
     * Holds pending TelephonyEvents and also serves as the lock for _communityAvailable.
     */
    private final List _held = new ArrayList();

    public TelephonyComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
        session.registerComponent(COMP_NAME, this);
        // _impl gets the same session; apart from initiate it is reached only through events,
        // never by direct calls.
        _impl = new TelephonyAdapterImpl(session);
    }

    public void initiate() throws MissingConfigurationInfoException {
        // The configuration is checked first, so a MissingConfigurationInfoException stops startup
        // before _impl is initiated.
        ConfigurationManager.getInstance().checkConfiguration();
        _impl.initiate(null);
    }

    /**
     * Replaces any earlier listener; held requests are still queued and sent whether or not a
     * listener is set.
     */
    public void setListener(TelephonyAdapterListener listener) {
        _listener = listener;
    }

    public void addWatch(String u) {
        // A null id is reported as an error event instead of being thrown; sendError bypasses
        // request, so the error is sent even while the community is unavailable.
        if (u == null) {
            sendError(TelephonyAdapterErrorEvent.ERROR_NULL_TELEPHONY_ID, TelephonyAdapterErrorEvent.ERROR_DESC_NULL_TELEPHONY_ID);
        } else {
            request(new TelephonyEvent(this, TelephonyEvent.ADD_WATCH, u));
        }
    }

    public void removeWatch(String u) {
        // Same null handling as addWatch.
        if (u == null) {
            sendError(TelephonyAdapterErrorEvent.ERROR_NULL_TELEPHONY_ID, TelephonyAdapterErrorEvent.ERROR_DESC_NULL_TELEPHONY_ID);
        } else {
            request(new TelephonyEvent(this, TelephonyEvent.REMOVE_WATCH, u));
        }
    }

    /** The status-to-action table says whether the status sets the attribute, removes it, or is not supported. */
    public void publishTelephonyStatus(String u, int status) {
        if (u == null) {
            sendError(TelephonyAdapterErrorEvent.ERROR_NULL_TELEPHONY_ID, TelephonyAdapterErrorEvent.ERROR_DESC_NULL_TELEPHONY_ID);
            return;
        }
        // The action code is looked up in the configured table on each call. SET_STATUS carries
        // the status value, REMOVE_STATUS only the id, and any other code becomes an
        // invalid-status error.
        switch (ConfigurationManager.getInstance().getStatusToActionTable().getActionCode(status)) {
            case StatusToActionTable.SET_ATTRIBUTE:
                request(new TelephonyEvent(this, TelephonyEvent.SET_STATUS, u, status));
                break;
            case StatusToActionTable.REMOVE_ATTRIBUTE:
                request(new TelephonyEvent(this, TelephonyEvent.REMOVE_STATUS, u));
                break;
            default:
                sendError(TelephonyAdapterErrorEvent.ERROR_INVALID_TELEPHONY_STATUS,
                        TelephonyAdapterErrorEvent.ERROR_DESC_INVALID_TELEPHONY_STATUS);
        }
    }

    private void request(TelephonyEvent event) {
        // The flag check and the enqueue happen under one lock, so this cannot interleave with the
        // drain in communityAvailable.
        synchronized (_held) {
            if (!_communityAvailable) {
                _held.add(event);
                return;
            }
        }
        // Sent outside the lock, so dispatching the event never happens while _held is locked.
        sendEvent(event);
    }

    private void sendError(int error, String description) {
        sendEvent(new TelephonyAdapterErrorEvent(this, error, description));
    }

    /**
     * The adapter's events become listener calls. Its error ids collide with the listener's error ids, so they are
     * translated: 600 (removing a watch failed) to 601, 601 (resolving failed) to 701, 602 (setting failed) to 801.
     */
    protected void processSTEvent(STEvent event) {
        // Error events, whether built by sendError or arriving from elsewhere, reach the listener
        // unchanged.
        if (event instanceof TelephonyAdapterErrorEvent) {
            if (_listener != null) {
                _listener.errorEvent((TelephonyAdapterErrorEvent) event);
            }
        } else if (event instanceof TelephonyEvent) {
            TelephonyEvent telEvent = (TelephonyEvent) event;
            switch (telEvent.getId()) {
                case TelephonyEvent.COMMUNITY_AVAILABLE:
                    communityAvailable();
                    break;
                case TelephonyEvent.COMMUNITY_UNAVAILABLE:
                    // Clearing the flag makes later requests queue again; requests already sent
                    // are not resent.
                    synchronized (_held) {
                        _communityAvailable = false;
                    }
                    if (_listener != null) {
                        _listener.communityNotAvailable();
                    }
                    break;
                case TelephonyEvent.USER_STATUS_CHANGED:
                    if (_listener != null) {
                        _listener.sametimeStatusChanged(telEvent.getTelUserId(), telEvent.getSTStatus());
                    }
                    break;
                // These are reported through error(), which calls the listener directly instead of
                // going through sendEvent.
                case TelephonyEvent.ERROR_REMOVING_WATCH:
                    error(TelephonyAdapterErrorEvent.INTERNAL_ERROR_IN_REMOVE_WATCH,
                            TelephonyAdapterErrorEvent.ERROR_DESC_FAILED_REMOVE_WATCH);
                    break;
                case TelephonyEvent.ERROR_RESOLVING_USER:
                    error(TelephonyAdapterErrorEvent.INTERNAL_ERROR_RESOLVING_USER,
                            TelephonyAdapterErrorEvent.ERROR_DESC_RESOLVE_USER_FAILED);
                    break;
                case TelephonyEvent.ERROR_SET_STATUS_FAILED:
                    error(TelephonyAdapterErrorEvent.ERROR_USER_IS_OFFLINE, TelephonyAdapterErrorEvent.ERROR_DESC_USER_IS_OFFLINE);
                    break;
                // Any other TelephonyEvent id is ignored.
                default:
            }
        } else {
            // Events of any other type get the base component's handling.
            super.processSTEvent(event);
        }
    }

    /** Sends the requests held so far, then tells the listener. */
    private void communityAvailable() {
        Object[] held;
        // The flag is set and the queue copied and cleared in one locked step; sending happens
        // only after the lock is released.
        synchronized (_held) {
            _communityAvailable = true;
            held = _held.toArray();
            _held.clear();
        }
        // Held requests go out in the order they were made; for example addWatch(a) then
        // removeWatch(a) made while offline are sent as ADD_WATCH, then REMOVE_WATCH.
        for (int i = 0; i < held.length; i++) {
            sendEvent((STEvent) held[i]);
        }
        // The listener hears of availability only after every held request has been passed to
        // sendEvent.
        if (_listener != null) {
            _listener.communityAvailable();
        }
    }

    /**
     * Unlike sendError, this skips sendEvent and calls the listener on the current thread; with no
     * listener the error is dropped.
     */
    private void error(int error, String description) {
        if (_listener != null) {
            _listener.errorEvent(new TelephonyAdapterErrorEvent(this, error, description));
        }
    }
}
