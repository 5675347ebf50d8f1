// Stand-in for the community server toolkit: a service type that came up.
package com.pelrara.sametime.community;

import com.pelrara.sametime.core.comparch.STEvent;

public class ServiceEvent extends STEvent {
    private static final long serialVersionUID = 1L;
    private final int _serviceType;

    public ServiceEvent(Object source, int serviceType) {
        super(source, 1);
        _serviceType = serviceType;
    }

    public int getServiceType() {
        return _serviceType;
    }
}
