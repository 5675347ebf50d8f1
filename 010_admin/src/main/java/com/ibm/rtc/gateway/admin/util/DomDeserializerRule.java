/*
 * Base for the hand-written element handlers that DomDeserializer tries before its reflective
 * path. A rule claims an element by namespace URI and local name, and says whether it also
 * consumes that element's children.
 */
package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.service.RTCAdminFactory;

import java.util.Stack;

import org.w3c.dom.Element;

public abstract class DomDeserializerRule
{
    protected String elementName;

    protected String namespace;

    protected boolean skipSubNodes_p;

    private DomDeserializerRule()
    {
    }

    public DomDeserializerRule(String namespace, String elementName, boolean skipSubNodes_p)
    {
        this.namespace = namespace;
        this.elementName = elementName;
        this.skipSubNodes_p = skipSubNodes_p;
    }

    public abstract Object deserialize(Element elem, RTCAdminFactory modelfactory, Stack runnableStack) throws Exception;

    public boolean elementMatches( Element elem )
    {
        // An element with no namespace has a null URI and never matches.
        return namespace.equals(elem.getNamespaceURI()) && elementName.equals(elem.getLocalName());
    }

    /**
     * The element is ignored and the constructor's flag decides for every element; true stops
     * DomDeserializer from recursing into the children.
     */
    public boolean skipSubElements(Element elem)
    {
        return skipSubNodes_p;
    }
}
