/*
 * Stand-in for the application server's configuration service helper: reads and writes attribute lists.
 */
package com.ibm.websphere.management.configservice;

import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ConfigServiceHelper {

	public static final String DOMAIN = "WebSphere";
	public static final String TYPE_KEY = "_Websphere_Config_Data_Type";
	public static final String ID_KEY = "_Websphere_Config_Data_Id";

	public static Object getAttributeValue(AttributeList list, String name) throws AttributeNotFoundException {
		for (Iterator i = list.iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			if (a.getName().equals(name)) return a.getValue();
		}
		throw new AttributeNotFoundException(name);
	}

	public static void setAttributeValue(AttributeList list, String name, Object value) {
		for (int i = 0; i < list.size(); i++) {
			if (((Attribute) list.get(i)).getName().equals(name)) {
				list.set(i, new Attribute(name, value));
				return;
			}
		}
		list.add(new Attribute(name, value));
	}

	/** A pattern name that matches the configuration objects holding every attribute of the list. */
	public static ObjectName createObjectName(AttributeList list) {
		StringBuilder sb = new StringBuilder(DOMAIN).append(':');
		for (Iterator i = list.iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			sb.append(a.getName()).append('=').append(ObjectName.quote(String.valueOf(a.getValue()))).append(',');
		}
		sb.append('*');
		try {
			return new ObjectName(sb.toString());
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
