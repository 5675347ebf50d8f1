package com.ibm.rtc.gateway.admin.mbean;

import java.io.Serializable;

/**
 * Whether configuration objects that share this flag send their changes to the admin MBean on
 * save. Disabled until enabled.
 */
public class JMXRemotableFlag implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False until set. Every object that holds the same instance sees a change at once.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
