// Stand-in for the community server toolkit: one configuration value: its object, the group path it sits in, and the value.
package com.pelrara.sametime.configuration;

public class ConfigAttribute {
    private final String _objectName;
    private final String _groupPath;
    private final Object _value;

    public ConfigAttribute(String objectName, String groupPath, Object value) {
        _objectName = objectName;
        _groupPath = groupPath;
        _value = value;
    }

    public String getObjectName() {
        return _objectName;
    }

    public String getGroupPath() {
        return _groupPath;
    }

    public Object getValue() {
        return _value;
    }
}
