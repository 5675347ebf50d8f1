package com.ibm.rtc.gateway.admin.mbean;

import java.util.Properties;

/**
 * Lifecycle of the MBean service. initialize must run before use, and shutdown releases the
 * resources that initialize acquired.
 */
public interface RTCMBeanService {
    
    /**
     * Property key whose value, in the Properties given to initialize, holds the external
     * configuration URL.
     */
    static public final String externalConfigURLKey = "com.ibm.websphere.runtime.CustomService.externalConfigURLKey";

    /**
     * Set the properties
     * 
     * @param props 
     *          Properties 
     * @throws Exception
     */
     public void initialize (Properties props) throws Exception;
     
     /**
     * This method cleans up/releases all the resources needed by the adapter.
     *
     * @throws Exception
     */
    public void shutdown() throws Exception;
}
