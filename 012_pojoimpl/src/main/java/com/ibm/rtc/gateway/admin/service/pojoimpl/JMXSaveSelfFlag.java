/*
 * Holds one boolean that marks an object as needing its update operation sent on the next save; it
 * starts false.
 */
package com.ibm.rtc.gateway.admin.service.pojoimpl;

/**
 * <code>JMXSaveSelfFlag</code>
 */
public class JMXSaveSelfFlag {
	
	private boolean saveSelf;
	

	public JMXSaveSelfFlag() {
		this.saveSelf = false;
	}

	/**
	 * <code>shouldSaveSelf</code>
	 * @return boolean
	 */
	public boolean shouldSaveSelf() {
		return saveSelf;
	}

	/**
	 * <code>setSaveSelf</code>
	 */
	public void setSaveSelf(boolean saveSelf) {
		this.saveSelf = saveSelf;
	}
	
	
}
