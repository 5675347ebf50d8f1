/*
 * Relays the availability of one server's awareness service to the adapter, passing along the
 * server and the service this listener was created with.
 */
package com.pelrara.sametime.telephonymanager.helpers;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awareness.AwarenessServiceEvent;
import com.pelrara.sametime.awareness.AwarenessServiceListener;
import com.pelrara.sametime.telephonymanager.TelephonyAdapterImpl;
import com.pelrara.sametime.telephonymanager.cluster.ServerManager;

/**
 * Tells the adapter when the awareness service of one server comes up or goes down.
 */
public class AwarenessListener implements AwarenessServiceListener {
    /**
     * All three are fixed at construction, so each instance speaks for one server and one service.
     */
    private final ServerManager _server;
    private final TelephonyAdapterImpl _parent;
    private final AwarenessService _awarenessService;

    public AwarenessListener(ServerManager server, TelephonyAdapterImpl parent, AwarenessService awarenessService) {
        _server = server;
        _parent = parent;
        _awarenessService = awarenessService;
    }

    public void serviceAvailable(AwarenessServiceEvent event) {
        _parent.awarenessServiceAvailable(_server, _awarenessService);
    }

    public void serviceUnavailable(AwarenessServiceEvent event) {
        // On loss only the server is passed on, not the service.
        _parent.awarenessServiceUnAvailable(_server);
    }
}
