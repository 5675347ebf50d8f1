package com.pelrara.sametime.telephonymanager.publishing;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STCompImpl;
import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.telephonymanager.TelephonyAdapterImpl;
import com.pelrara.sametime.telephonymanager.TelephonyEvent;
import com.pelrara.sametime.telephonymanager.api.TelephonyAdapterService;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManager;
import com.pelrara.sametime.telephonymanager.cluster.ClusterManagerListener;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fail-over of the telephony statuses published without passive logins: the attribute set through a server goes
 * with that server's login, so when a server logs out, every status published so far is published again (through
 * another server). It keeps the last status of each user from the set and remove requests it sees.
 */
public class PreST80FailoverHandler implements ClusterManagerListener {
    private static String s_className = PreST80FailoverHandler.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className);
    private final TelephonyAdapterImpl _adapter;
    /**
     * Telephony user id to its last status as Integer; guarded by synchronizing on itself.
     */
    private final Map _statuses = new HashMap();

    /** Sees the adapter's events as a second implementation of the telephony component. */
    public PreST80FailoverHandler(TelephonyAdapterImpl adapter) {
        _adapter = adapter;
        try {
            // Registered under the adapter's component name in the adapter's session; if the
            // session refuses it, nothing is remembered and logouts publish nothing again.
            new STCompImpl(TelephonyAdapterService.COMP_NAME, adapter.getSession()) {
                protected void processSTEvent(STEvent event) {
                    remember(event);
                }
            };
        } catch (DuplicateObjectException e) {
            if (s_logger.isLoggable(Level.SEVERE)) {
                s_logger.logp(Level.SEVERE, s_className, "PreST80FailoverHandler", e.getLocalizedMessage());
            }
        }
        ClusterManager.getInstance().addClusterManagerListener(this);
    }

    private void remember(STEvent event) {
        if (event instanceof TelephonyEvent) {
            TelephonyEvent telEvent = (TelephonyEvent) event;
            synchronized (_statuses) {
                // A later SET_STATUS replaces the earlier one; REMOVE_STATUS forgets the user;
                // other events are ignored.
                if (telEvent.getId() == TelephonyEvent.SET_STATUS) {
                    _statuses.put(telEvent.getTelUserId(), new Integer(telEvent.getTelStatus()));
                } else if (telEvent.getId() == TelephonyEvent.REMOVE_STATUS) {
                    _statuses.remove(telEvent.getTelUserId());
                }
            }
        }
    }

    public void serverLoggedOut(ServerManager server) {
        Map statuses;
        synchronized (_statuses) {
            // Copied so the loop runs outside the lock; the events posted below may come back
            // through remember.
            statuses = new HashMap(_statuses);
        }
        if (s_logger.isLoggable(Level.INFO)) {
            s_logger.logp(Level.INFO, s_className, "serverLoggedOut", "Server " + server + " logged out, publishing "
                    + statuses.size() + " statuses again");
        }
        for (Iterator it = statuses.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            // Posted with the same user and status, so remembering them again leaves the map
            // unchanged.
            _adapter.postEvent(new TelephonyEvent(this, TelephonyEvent.SET_STATUS, (String) e.getKey(),
                    ((Integer) e.getValue()).intValue()));
        }
    }

    /**
     * Only logouts need statuses published again.
     */
    public void serverLoggedIn(ServerManager server) {
    }

    public void communityConnected() {
    }

    /** The adapter drops every publishing user when the community goes; so are the statuses kept here. */
    public void communityDisconnected() {
        synchronized (_statuses) {
            _statuses.clear();
        }
    }
}
