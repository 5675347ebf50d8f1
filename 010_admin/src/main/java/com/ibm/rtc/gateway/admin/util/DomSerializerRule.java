/*
 * Base for hand-written serializers that DomSerializer uses in place of reflection for objects of
 * a given class or its subtypes.
 */
package com.ibm.rtc.gateway.admin.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DomSerializerRule {
    protected Class cls;
    protected String defaultElementName;

    private DomSerializerRule() {}

    protected DomSerializerRule(Class cls, String defaultElementName) {
        this.cls = cls;
        this.defaultElementName = defaultElementName;
    }

    public boolean matches(Class cls) {
        // True for the rule's class and for any subclass or implementer of it.
        return this.cls.isAssignableFrom(cls);
    }

    public Element serialize(Object object, Document doc) throws Exception {
        // Uses the name given at construction; DomSerializer itself passes its own chosen name to
        // the three-argument form.
        return serialize(object, doc, defaultElementName);
    }

    public abstract Element serialize(Object object, Document doc, String elementName) throws Exception;
}
