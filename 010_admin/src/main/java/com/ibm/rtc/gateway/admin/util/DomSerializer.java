/*
 * Turns a gateway admin model object into a DOM element in the admin API namespace, in the format
 * DomDeserializer reads back. Objects matched by a DomSerializerRule (Community, Route, Acl) are
 * written by that rule. Any other object is walked reflectively through the zero-argument get and
 * is methods of its model interface: nested model objects and collection members become child
 * elements and other values become attributes. Element names come from the model interface's short
 * name or from the getter name, and getter lookups are cached in a static map shared across calls.
 */
package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.model.Acl;
import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.EnumerableType;
import com.ibm.rtc.gateway.admin.model.ProtocolConnector;
import com.ibm.rtc.gateway.admin.model.Route;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DomSerializer extends DomUtilBase
{
    /**
     * Getter prefixes, also stripped by removePrefix to name attributes and child elements:
     * getSourceAcl gives sourceAcl and isEnabled gives enabled.
     */
    private static final String[] GET_IS = new String[] {"get", "is"};

    /**
     * getRule tries these in this order and the first assignable class wins.
     */
    private static final DomSerializerRule[] defaultRules = new DomSerializerRule[]{
        CommunityRule.INSTANCE
        , RouteRule.INSTANCE
        , AclRule.INSTANCE
    };

    private static Map getterIsMethodHash = new HashMap();
    private static Map isMethodHash = new HashMap();

    

    public static Element serialize(Object object) throws Exception {
        // Creates a fresh Xerces document and makes the result its document element.
        Document doc = new DocumentImpl();
        Element root = serialize(object, doc, defaultRules);
        return (Element)doc.appendChild(root);
    }

    public static Element serialize(Object object, Document doc) throws Exception {
        return serialize(object, doc, defaultRules);
    }

    public static Element serialize(Object object, Document doc, DomSerializerRule[] rules) throws Exception {
        // The element name defaults to the model interface's short name, for example Route for an
        // object implementing the model Route interface.
        return serialize(object, doc, rules, modelClassShortName(object));
        
    }

    public static Element serialize(Object object, Document doc, DomSerializerRule[] rules, String elementName) throws Exception {
        DomSerializerRule rule;
        Element out = null;
        if ((rule = getRule(object, rules)) == null) {
            out = doc.createElementNS(ADMIN_API_NS_2006_03_30, elementName);

            // only getters without parameters
            buildObjectMethodHashes(object.getClass(), GET_IS, getterIsMethodHash, false, 0);
            // The cache is keyed by the implementation class, while the methods themselves come
            // from its model interface.
            String modIntfKey = key(object);
            Map methodRoot = (Map)getterIsMethodHash.get(modIntfKey);

            //
            // doesn't really matter what these things are called.  they're a map of all there is to get.
            //
            Set rootmap = methodRoot.entrySet();
            // Iteration follows HashMap order, so the order of child elements is not fixed.
            for (Iterator i = rootmap.iterator(); i.hasNext();) {
                Entry entry = (Entry)i.next();
                Method method = (Method)entry.getValue();
                // The connected communities are the running core's state, not configuration.
                if (method.getName().equals("getConnectedCommunities")) continue;
                // Any getter whose name contains domain, in any case, has its array and list
                // values skipped. Scalar values still become attributes.
                boolean isDomain = method.getName().toLowerCase().indexOf("domain") > -1;
                Class returnType = method.getReturnType();
                Object methodVal = method.invoke(object, emptyObjectArray);

                // Null values write nothing, which CommunityRule relies on to keep fields out of
                // the reflective output.
                if (methodVal == null) continue;

                // Null for values with no model interface, such as strings and boxed numbers,
                // which then fall to the attribute branch.
                Class modelIntf = getModelInterface(methodVal.getClass());

                if (returnType.isArray()) {
                    if (!isDomain) {
                        Object [] childArray = (Object [])methodVal;
                        for (int j = 0; j < childArray.length; j++) {
                            // Collection members are named by their own model interface, not by
                            // the getter.
                            Element child = serialize(childArray[j], doc, rules);
                            out.appendChild(child);
                        }
                    }
                }
                else if (List.class.isAssignableFrom(returnType)) {
                    if (!isDomain) {
                        List childList = (List)methodVal;
                        for (int j = 0; j < childList.size(); j++) {
                            Element child = serialize(childList.get(j), doc, rules);
                            out.appendChild(child);
                        }
                    }
                }
                else if ((modelIntf != null) && !(methodVal instanceof EnumerableType)) {
                    // For example, getSourceAcl yields a child element named sourceAcl.
                    Element child = serialize(methodVal, doc, rules, removePrefix(GET_IS, method.getName()));
                    out.appendChild(child);
                }
                else {
                    String attrValue = methodVal.toString();
                    // Empty strings are dropped, so an attribute written here is never empty.
                    if (attrValue != null && attrValue.length() > 0) out.setAttribute(removePrefix(GET_IS, method.getName()), attrValue);
                }
            }
        }
        else {
            out = rule.serialize(object, doc, elementName);
        }
        return out;
    }

    /**
     * Matches on the runtime class, so any implementation of a rule's model type is caught; null
     * rules always give null.
     */
    private static DomSerializerRule getRule(Object object, DomSerializerRule[] rules) {
        if (rules != null) {
            Class cls = object.getClass();
            for (int i = 0; i < rules.length; i++) {
                DomSerializerRule rule = rules[i];
                if (rule.matches(cls)) return rule;
            }
        }
        return null;
    }

    /**
     * Writes a Route with uid, source, dest and enabled attributes and one child per capability,
     * the layout DomDeserializer's RouteRule parses.
     */
    public static class RouteRule extends DomSerializerRule {
        public static DomSerializerRule INSTANCE = new RouteRule();

        protected RouteRule() {
            super(Route.class, "Route");
        }

        public Element serialize(Object object, Document doc, String elementName) throws Exception {
            Route route = (Route)object;
            String uid = route.getUid();
            
            Element out = doc.createElementNS(ADMIN_API_NS_2006_03_30, elementName);
            if (uid != null) out.setAttribute("uid", uid);
            List capabilities = route.getCapabilities();
            for (int i = 0; i < capabilities.size(); i++) {
                // Capabilities go through the default rules, so their ACLs reach AclRule under
                // their getter names, as sourceAcl and destAcl elements.
                out.appendChild(DomSerializer.serialize((Capability)capabilities.get(i), doc));
            }
            Community source = route.getSource();
            Community dest = route.getDestination();
            // Communities are referenced by uid only and are turned back into objects after
            // deserialization.
            if (source != null) out.setAttribute("source", source.getUid());
            if (dest != null) out.setAttribute("dest", dest.getUid());
            out.setAttribute("enabled", String.valueOf(route.isEnabled()));
            return out;
        }

    }

    /**
     * Writes users and groups lists of member elements carrying a name attribute; an empty list is
     * left out entirely.
     */
    public static class AclRule extends DomSerializerRule {
        public static DomSerializerRule INSTANCE = new AclRule();

        protected AclRule() {
            super(Acl.class, "Acl");
        }

        public Element serialize(Object object, Document doc, String elementName) throws Exception {
            Acl acl = (Acl)object;
            Element out = doc.createElementNS(ADMIN_API_NS_2006_03_30, elementName);
            if (acl.getNumberOfUsers() > 0)
                out.appendChild(createListElement(acl, "users", acl.getUsers(0, acl.getNumberOfUsers()), doc));
            if (acl.getNumberOfGroups() > 0)
                out.appendChild(createListElement(acl, "groups", acl.getGroups(0, acl.getNumberOfGroups()), doc));

            return out;
        }
        
        private Element createListElement(Acl acl, String listTagName, List vals, Document doc) {
            Element out = doc.createElementNS(ADMIN_API_NS_2006_03_30, listTagName);
            for (int k = 0; k < vals.size(); k++) {
                Element memberElem = doc.createElementNS(ADMIN_API_NS_2006_03_30, "member");
                // Entries are cast to String, so the lists must hold strings.
                memberElem.setAttribute("name", (String) vals.get(k));
                out.appendChild(memberElem);
            }
            return out;
        }
    }

    /**
     * Serializes a Community reflectively, except for its protocol connector, written as a uid
     * attribute, and its domains string, written only when non-empty.
     */
    public static class CommunityRule extends DomSerializerRule {
        public static DomSerializerRule INSTANCE = new CommunityRule();

        protected CommunityRule() {
            super(Community.class, "Community");
        }

        public Element serialize(Object object, Document doc, String elementName) throws Exception {
            Community community = (Community)object;
            ProtocolConnector protocolConnector = community.getProtocolConnector();

            // Temporarily replace Community's proto conn with null, so the dom reflection serializer doesn't serialize it
            community.setProtocolConnector(null);
            String domainsString = community.getDomainsString();
            // Cleared for the same reason: the reflective pass skips nulls, and the value is added
            // back as an attribute below.
            community.setDomainsString(null);
            // Null rules make the reflective path handle the community itself instead of recursing
            // back into this rule.
            Element out = DomSerializer.serialize((Object)community, doc, null, elementName);
            if (protocolConnector != null) {
                String protoConID = protocolConnector.getUid();
                // A connector without a uid yields an empty attribute, which DomDeserializer's
                // CommunityRule treats as no connector.
                out.setAttribute("protocolConnector", protoConID != null ? protoConID : "");
                community.setProtocolConnector(protocolConnector);
            }

            if (domainsString != null && domainsString.length() > 0) {
                     out.setAttribute("domainsString", domainsString);
                     community.setDomainsString(domainsString);
            }
            return out;
        }

    }
}
