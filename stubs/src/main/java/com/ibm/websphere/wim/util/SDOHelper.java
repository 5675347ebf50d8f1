/*
 * Stand-in for the application server's user directory data graph helper. A data object here is a typed bag of
 * named values and lists: a root holds "entities" and "controls", an entity has a type such as PersonAccount and an
 * "identifier" object.
 */
package com.ibm.websphere.wim.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.websphere.wim.SchemaConstants;

import commonj.sdo.DataObject;
import commonj.sdo.Type;

public class SDOHelper {

	public static DataObject createRootDataObject() {
		return create("Root");
	}

	/**
	 * The namespace argument is ignored here and in createControlDataObject, unlike the product's
	 * helper, which uses it to find the type.
	 */
	public static DataObject createEntityDataObject(DataObject root, String namespace, String type) {
		DataObject entity = create(type);
		root.getList(SchemaConstants.DO_ENTITIES).add(entity);
		return entity;
	}

	public static DataObject createControlDataObject(DataObject root, String namespace, String type) {
		DataObject control = create(type);
		root.getList(SchemaConstants.DO_CONTROLS).add(control);
		return control;
	}

	/** A new data object of the named type. */
	public static DataObject create(final String typeName) {
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		final Type type = (Type) Proxy.newProxyInstance(SDOHelper.class.getClassLoader(), new Class[] { Type.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("getName") || m.getName().equals("toString")) return typeName;
						throw new UnsupportedOperationException(m.getName());
					}
				});
		return (DataObject) Proxy.newProxyInstance(SDOHelper.class.getClassLoader(), new Class[] { DataObject.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						String name = m.getName();
						if (name.equals("getType")) return type;
						if (name.equals("toString")) return typeName + values;
						if (name.equals("hashCode")) return System.identityHashCode(proxy);
						if (name.equals("equals")) return proxy == args[0];
						if (args == null || !(args[0] instanceof String)) throw new UnsupportedOperationException(name);
						String property = (String) args[0];
						if (name.equals("getList")) {
							if (!values.containsKey(property)) values.put(property, new ArrayList<Object>());
							return values.get(property);
						}
						if (name.equals("createDataObject")) {
							DataObject child = create(property);
							values.put(property, child);
							return child;
						}
						if (name.startsWith("set") && args.length == 2) {
							values.put(property, args[1]);
							return null;
						}
						if (name.equals("getString")) {
							Object v = values.get(property);
							if (v instanceof List) v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
							return v == null ? null : v.toString();
						}
						if (name.equals("get") || name.equals("getDataObject")) return values.get(property);
						// Other DataObject calls, such as getInt or delete, end here with
						// UnsupportedOperationException, while an SDO data object implements the
						// whole interface.
						throw new UnsupportedOperationException(name);
					}
				});
	}
}
