/*
 * Describes one telephony request, notification or error. It holds an id from the constants below,
 * plus an optional `STUser`, telephony user id, ST and telephony statuses and a reason. Each
 * constructor first resets the user fields to null and both statuses to -1, then sets only what it
 * takes. `_reason` is left at 0 unless the reason constructor is used.
 */
package com.pelrara.sametime.telephonymanager;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;

public class TelephonyEvent extends STEvent {

    /**
     * Ids 700 to 703 are requests handled by the adapter. 800, 900 and 901 are notifications it
     * sends, and 600 to 602 report errors.
     */
    public static final int ADD_WATCH = 700;
    public static final int REMOVE_WATCH = 701;
    public static final int SET_STATUS = 702;
    public static final int REMOVE_STATUS = 703;
    public static final int USER_STATUS_CHANGED = 800;
    public static final int COMMUNITY_AVAILABLE = 900;
    public static final int COMMUNITY_UNAVAILABLE = 901;
    public static final int ERROR_REMOVING_WATCH = 600;
    public static final int ERROR_RESOLVING_USER = 601;
    public static final int ERROR_SET_STATUS_FAILED = 602;
    private STUser _stUser;
    private String _telUserId;
    /**
     * A value of -1 means the status was not given.
     */
    private int _stStatus;
    private int _telStatus;
    /**
     * Set only by the `(int reason, String)` constructor; otherwise it stays 0.
     */
    private int _reason;

    public TelephonyEvent(final Object o, final int n) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
    }

    public TelephonyEvent(final Object o, final int n, final STUser stUser) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
        _stUser = stUser;
    }

    public TelephonyEvent(final Object o, final int n, final STUser stUser, final String telUserId) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
        _stUser = stUser;
        _telUserId = telUserId;
    }

    /**
     * The adapter uses this form for 800, passing the awareness status type and -1 as the
     * telephony status.
     */
    public TelephonyEvent(final Object o, final int n, final STUser stUser, final String telUserId, final int stStatus, final int telStatus) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
        _stUser = stUser;
        _telUserId = telUserId;
        _stStatus = stStatus;
        _telStatus = telStatus;
    }

    public TelephonyEvent(final Object o, final int n, final String telUserId, final int telStatus) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
        _telUserId = telUserId;
        _telStatus = telStatus;
    }

    public TelephonyEvent(final Object o, final int n, final String telUserId) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
        _telUserId = telUserId;
    }

    /**
     * Differs from the `(String, int)` constructor only in parameter order. `new
     * TelephonyEvent(src, 700, null, id)` matches neither of them, because null cannot be an int;
     * it binds to the `(STUser, String)` constructor.
     */
    public TelephonyEvent(final Object o, final int n, final int reason, final String telUserId) {
        super(o, n);
        _stUser = null;
        _telUserId = null;
        _stStatus = -1;
        _telStatus = -1;
        _telUserId = telUserId;
        this._reason = reason;
    }

    public STUser getSTUser() {
        return _stUser;
    }

    public String getTelUserId() {
        return _telUserId;
    }

    public int getSTStatus() {
        return _stStatus;
    }

    public int getTelStatus() {
        return _telStatus;
    }

    public int getReason() {
        return _reason;
    }
}
