/*
 * Stand-in for the application server's user directory data graph utilities.
 */
package com.ibm.websphere.wim.util;

import commonj.sdo.DataObject;

public class SDOUtils {

	public static String getDataGraphAsString(DataObject object) {
		return String.valueOf(object);
	}
}
