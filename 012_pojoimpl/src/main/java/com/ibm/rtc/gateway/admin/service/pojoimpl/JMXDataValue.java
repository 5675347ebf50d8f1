package com.ibm.rtc.gateway.admin.service.pojoimpl;

import java.io.Serializable;

/**
 * Holder of one data value of a configuration object; holders can be shared, so a change is seen
 * by every holder of the same instance.
 */
public class JMXDataValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;

	public JMXDataValue() {
	}

	public JMXDataValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
