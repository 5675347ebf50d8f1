/*
 * Callback that DomDeserializer runs after the whole tree is built, given the root object.
 */
package com.ibm.rtc.gateway.admin.util;

public interface DomDeserializerRunnable {
    public void run(Object rootObject) throws Exception;
}
