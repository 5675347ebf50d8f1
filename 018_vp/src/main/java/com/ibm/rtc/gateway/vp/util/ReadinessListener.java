package com.ibm.rtc.gateway.vp.util;

/**
 * Callback interface notified when a component is ready.
 */
public interface ReadinessListener {
    /**
     * Called once the component has become ready.
     */
    public void componentIsReady();
}
