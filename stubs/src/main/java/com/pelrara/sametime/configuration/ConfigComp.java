// Stand-in for the community server toolkit: the configuration component. The path of the cluster's servers (ending
// in Cluster\Servers) gives one attribute per server of the in-process community (object name and value: its host;
// group path: that path and the host).
package com.pelrara.sametime.configuration;

import com.pelrara.sametime.community.InProcessCommunity;
import com.pelrara.sametime.community.ServiceComp;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STSession;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigComp extends ServiceComp implements ConfigService {
    private static final String CLUSTER_SERVERS = "\\Cluster\\Servers";
    private final List<ConfigServiceListener> _listeners = new CopyOnWriteArrayList<ConfigServiceListener>();

    public ConfigComp(STSession session) throws DuplicateObjectException {
        super(COMP_NAME, session);
    }

    public void addConfigServiceListener(final ConfigServiceListener listener) {
        _listeners.add(listener);
        ifAvailable(() -> listener.onServiceAvailable(new ConfigServiceEvent(this, 1)));
    }

    public void removeConfigServiceListener(ConfigServiceListener listener) {
        _listeners.remove(listener);
    }

    public void subscribe(final String path) {
        if (path == null || !path.endsWith(CLUSTER_SERVERS)) {
            return;
        }
        final Vector<ConfigAttribute> added = new Vector<ConfigAttribute>();
        for (Map.Entry<String, String> s : InProcessCommunity.get().getServers().entrySet()) {
            added.add(new ConfigAttribute(s.getKey(), path + "\\" + s.getValue(), s.getValue()));
        }
        ifAvailable(() -> {
            ConfigChangeEvent e = new ConfigChangeEvent(this, added);
            for (ConfigServiceListener l : _listeners) {
                l.onConfigChanged(e);
            }
        });
    }

    protected void available(boolean up) {
        ConfigServiceEvent e = new ConfigServiceEvent(this, up ? 1 : 2);
        for (ConfigServiceListener l : _listeners) {
            if (up) {
                l.onServiceAvailable(e);
            } else {
                l.onServiceUnavailable(e);
            }
        }
    }
}
