/*
 * Single-method callback that receives an IConfigChangeEvent describing a configuration change.
 */
package com.ibm.rtc.gateway.service.interfaces;

public interface IConfigChangeListener {

	public abstract void configChanged(IConfigChangeEvent evt);

}
