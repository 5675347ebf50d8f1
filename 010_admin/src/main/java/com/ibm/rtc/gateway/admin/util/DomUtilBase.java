/*
 * Shared reflection helpers for DomSerializer and DomDeserializer. Each model implementation class
 * is mapped to the model-package interface it implements. That interface's methods are filtered by
 * name prefix and parameter count into per-class maps, which executeMethod then calls by key,
 * converting string arguments to the parameter types. Both the interface mapping and the method
 * maps are static caches filled on first use. Failures surface as IllegalArgumentException with
 * messages from a resource bundle.
 */
package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.model.EnumerableType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class DomUtilBase {
    /**
     * Namespace URI put on every element the serializer writes and required by the deserializer's
     * rules.
     */
    public static final String ADMIN_API_NS_2006_03_30 = "http://www.ibm.com/RTC/admin/api/2006/03/30";
    /**
     * Package prefix that identifies a model interface in getModelInterface.
     */
    public static final String ADMIN_API_MODEL_PACKAGE = "com.ibm.rtc.gateway.admin.model";

    protected static final Class[] emptyClassArray = new Class[]{};
    protected static final Object[] emptyObjectArray = new Object[]{};

    /**
     * Cache from implementation class name to model interface; classes without one are not stored
     * and are looked up again each time.
     */
    protected static Map classModelMapping = new HashMap();

    protected static String key(Object obj) {
        return obj.getClass().getName();
    }

    protected static String key(Class cls) {
        return cls.getName();
    }


    protected static void buildObjectMethodHashes(Class objClass, String prefix, Map methodRoot, boolean classNames) {
        buildObjectMethodHashes(objClass, new String[] {prefix}, methodRoot, classNames);
    }

    protected static void buildObjectMethodHashes(Class objClass, String[] prefixes, Map methodRoot, boolean classNames) {
        buildObjectMethodHashes(objClass, prefixes, methodRoot, classNames, -1);
    }

    protected static void buildObjectMethodHashes(Class objClass, String prefix, Map methodRoot, boolean classNames, int argCount) {
        buildObjectMethodHashes(objClass, new String [] {prefix}, methodRoot, classNames, argCount);
    }

    /**
     * Does nothing if the map already has an entry for this class, whatever prefixes are asked
     * for, so each map is meant for one set of prefixes. An argCount below zero accepts any
     * parameter count. With classNames the key is the first parameter's type name, so an adder
     * taking Route is stored under the Route interface's full name; otherwise the key is the
     * method name. A key seen twice keeps the last method stored.
     */
    protected static void buildObjectMethodHashes(Class objClass, String[] prefixes, Map methodRoot, boolean classNames, int argCount) {
        boolean foundPrefix = false;
        String modIntfKey = key(objClass);
        if (methodRoot.get(modIntfKey) == null) { // only build method hash if it doesn't exist
            Class modClass = getModelInterface(objClass);
            Map methods = new HashMap();
            methodRoot.put(modIntfKey, methods);
            // Only methods declared directly on the model interface are seen, not inherited ones.
            Method[] methodArray = modClass.getDeclaredMethods();
            for (int i = 0; i < methodArray.length; i++) {
                Method method = methodArray[i];
                foundPrefix = false;
                for (int j = 0; j < prefixes.length; j++) {
                    if (method.getName().startsWith(prefixes[j])) {
                        foundPrefix = true;
                        break;
                    }
                }
                if (foundPrefix && (argCount < 0 || method.getParameterTypes().length == argCount)) {
                    if (classNames) {
                        methods.put(method.getParameterTypes()[0].getName(), method);
                    }
                    else {
                        methods.put(method.getName(), method);
                    }
                }
            }
        }
    }

    protected static String mapModelImpl(Object object) {
        // Full name of the object's model interface, used as the adder lookup key.
        return getModelInterface(object).getName();
    }

    protected static Class getModelInterface(Object object) {
        return getModelInterface(object.getClass());
    }

    /**
     * Only interfaces the class itself implements are checked, not those of its superclasses. The
     * first one in the model package wins, and null is returned when none is found.
     */
    protected static Class getModelInterface(Class cls) {
        int i;
        Class modIntf = (Class)classModelMapping.get(key(cls));
        if (modIntf == null) {
            Class [] interfaces = cls.getInterfaces();
            for (i = 0; i < interfaces.length; i++) {
                if (interfaces[i].getName().startsWith(ADMIN_API_MODEL_PACKAGE)) {
                    break;
                }
            }
            if (i < interfaces.length) {
                modIntf = interfaces[i];
                classModelMapping.put(key(cls), modIntf);
            }
        }
        return modIntf;
    }

    protected static String modelClassShortName(Object object) {
        String className = mapModelImpl(object);
        // For example com.ibm.rtc.gateway.admin.model.Route gives Route.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    protected static Object executeMethod(Map methodRoot, Object object, String methodName, Object[] parms,  LocalizedString unknownParm) throws IllegalArgumentException {
        Object out = null;
        // The method map for the object's class must already be built. A name missing from it
        // throws IllegalArgumentException with unknownParm's message.
        Map methods = (Map)methodRoot.get(key(object));
        Method method = (Method)methods.get(methodName);
        if (method == null) {
            throw new IllegalArgumentException(unknownParm.toString());
        }
        List properParms = new ArrayList(parms.length);

        Class [] parmTypes = method.getParameterTypes();
        // parms needs at least one entry per parameter; each is converted from its string form
        // according to the parameter's type.
        for (int i = 0; i < parmTypes.length; i++) {
            // do simple type conversions, from string to primitives, enum, etc
            
            Class parmType = parmTypes[i];

            // An Object or CharSequence parameter also lands here and receives a String.
            if (parmType.isAssignableFrom(String.class)) { // leave as String
                properParms.add(parms[i].toString());
            }
            else if (parmType.isAssignableFrom(Integer.class) || parmType.isAssignableFrom(int.class))  {
                // A non-numeric value throws NumberFormatException, itself an
                // IllegalArgumentException.
                properParms.add(Integer.valueOf(parms[i].toString()));
            }
            else if (EnumerableType.class.isAssignableFrom(parmType)) {
                properParms.add(EnumerableType.decode(parms[i].toString(), parmType));
            }
            else if (parmType.isAssignableFrom(Boolean.class) || parmType.isAssignableFrom(boolean.class)) {
                // Any text other than true, ignoring case, gives false.
                properParms.add(Boolean.valueOf(parms[i].toString()));
            }
            else { // leave it
                // Model objects passed by addSubObject go through unchanged.
                properParms.add(parms[i]);
            }
        }

        try {
            out = method.invoke(object, properParms.toArray());
        }
        catch(IllegalArgumentException iae) {
            throw iae;
        }
        catch(IllegalAccessException iaex) {
            throw illegalArgumentException(iaex);
        }
        catch(InvocationTargetException itex) {
            // Argument, index and null-pointer errors from the target pass through as thrown.
            // Anything else becomes an IllegalArgumentException carrying the target's stack trace.
            Throwable t = itex.getTargetException();
            if (t instanceof IllegalArgumentException)
                throw (IllegalArgumentException)t;
            else if (t instanceof IndexOutOfBoundsException)
                throw (IndexOutOfBoundsException)t;
            else if (t instanceof NullPointerException)
                throw (NullPointerException)t;
            else if (t != null)
                throw illegalArgumentException(t);
            else
                throw illegalArgumentException(itex);
        }
        return out;
    }

    protected static String removePrefix(String prefix, String original) {
        String out = original;
        // The prefix is a regular expression and its first match anywhere is removed, then the
        // first character is lowercased: getSourceAcl with get gives sourceAcl.
        out = original.replaceFirst(prefix, "");
        out = out.substring(0, 1).toLowerCase() + out.substring(1);
        return out;
    }

    protected static String removePrefix(String[] prefix, String original) {
        String out = original;
        // Strips the first prefix the name starts with, so isEnabled with get and is gives
        // enabled. If none matches, the identity check below falls back to removing the first
        // prefix wherever it appears.
        for (int i = 0; i < prefix.length; i++) {
            if (original.startsWith(prefix[i])){
                out = original.replaceFirst(prefix[i], "");
                out = out.substring(0, 1).toLowerCase() + out.substring(1);
                break;
            }
        }
        
        if (out == original) 
            out = removePrefix(prefix[0], original);
        return out;
    }
    
    protected static IllegalArgumentException illegalArgumentException(Throwable cause) {
        return illegalArgumentException(cause, cause.getClass().getName());
    }

    protected static IllegalArgumentException  illegalArgumentException(Throwable cause, String fromClassName) {
        // The new exception copies the cause's stack trace but is not chained to it. Its message
        // carries the class name and the cause's localized message.
        IllegalArgumentException out = new IllegalArgumentException(getLocalizedString("err.illegalArgumentException", new Object[]{fromClassName, cause.getLocalizedMessage()}));
        out.setStackTrace(cause.getStackTrace());

        return out;
    }

    protected static String getLocalizedString(String key, Object [] args) {
        // Looked up on every call; an unknown key throws MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.rtc.gateway.admin.client.client");
        String text = bundle.getString(key);
        if (args == null) args = emptyObjectArray;

        return MessageFormat.format(text, args);
    }

    /**
     * Holds a message key and arguments and only formats them in toString. Callers can build one
     * up front and pay for the bundle lookup only when the message is used.
     */
    protected static class LocalizedString {
        public String msgKey = null;
        public Object [] params = emptyClassArray;

        public LocalizedString(String msgKey) {
            this.msgKey = msgKey;
        }

        public LocalizedString(String msgKey, Object [] params) {
            this.msgKey = msgKey;
            this.params = params;
        }

        public String toString() {
            return DomUtilBase.getLocalizedString(msgKey, params);
        }

    }

}
