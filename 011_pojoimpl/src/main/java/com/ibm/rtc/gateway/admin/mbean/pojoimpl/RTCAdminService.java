package com.ibm.rtc.gateway.admin.mbean.pojoimpl;

import com.ibm.rtc.gateway.admin.mbean.RTCMBeanService;

import java.util.Properties;

/**
 * The gateway admin service as the application server starts it (a custom service): registers
 * the admin MBeans on start and unregisters them on shutdown. The properties are the service's:
 * rtc.admin.disconnected, rtc.admin.configmanager.file and the external configuration URL.
 */
public class RTCAdminService implements RTCMBeanService {

    /**
     * The connected-mode test starts the service with empty properties.
     */
    public void initialize(Properties props) throws Exception {
        RTCAdminCollaborator.getRTCAdminCollaborator().start(props);
    }

    /**
     * Stops the same collaborator singleton that initialize started.
     */
    public void shutdown() throws Exception {
        RTCAdminCollaborator.getRTCAdminCollaborator().stop();
    }
}
