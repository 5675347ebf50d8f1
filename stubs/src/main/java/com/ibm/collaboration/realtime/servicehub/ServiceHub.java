/*
 * Stand-in for the client platform's service hub: services are registered by type (by the platform
 * or a test) and looked up by type.
 */
package com.ibm.collaboration.realtime.servicehub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceHub {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<String, Object>();

    private ServiceHub() {
    }

    /** The service registered under the type; a ServiceException when none is. */
    public static Object getService(String serviceType) throws ServiceException {
        Object service = serviceType == null ? null : SERVICES.get(serviceType);
        if (service == null) {
            throw new ServiceException("No service of type " + serviceType);
        }
        return service;
    }

    /** Registers (or with null removes) the service of a type. */
    public static void setService(String serviceType, Object service) {
        if (service == null) {
            SERVICES.remove(serviceType);
        } else {
            SERVICES.put(serviceType, service);
        }
    }
}
