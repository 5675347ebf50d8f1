/*
 * Rebuilds a gateway admin model object tree from a DOM element, reading the format DomSerializer
 * writes. Each element is handled by the first matching DomDeserializerRule. Otherwise it is
 * created through a no-argument factory method named create plus the element's local name, filled
 * from its attributes through reflective setters, and given its child elements as recursively
 * built objects through reflective adders. References that can only be resolved once the whole
 * tree exists, such as route communities and community protocol connectors, are pushed as
 * DomDeserializerRunnable steps on a shared Stack and run against the root after the walk. Method
 * lookups are cached in static maps shared by all calls.
 */
package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.model.Acl;
import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.GatewayCapability;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.rtc.gateway.admin.service.RTCAdminFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DomDeserializer extends DomUtilBase {
    private static final String ADD = "add".intern();
    private static final String SET = "set".intern();
    private static final String CREATE = "create".intern();

    /**
     * Tried in order by matchRule, and the first rule whose namespace and local name match the
     * element wins. Both rules skip sub-elements, so they parse or delegate their own children.
     */
    private static final DomDeserializerRule[] defaultRules = new DomDeserializerRule[]{
        RouteRule.INSTANCE
        , CommunityRule.INSTANCE
    };

    /**
     * Attribute names that setAttributes passes over instead of mapping to a setter.
     */
    private static List excludedAttributeList = new ArrayList();
    /**
     * Caches keyed by implementation class name: adders are indexed by the class name of their
     * first parameter, setters by method name. They are filled lazily by buildObjectMethodHashes
     * and never cleared.
     */
    private static Map adderMethodHash = new HashMap();
    private static Map setterMethodHash = new HashMap();

    static {
        excludedAttributeList.add("xmlns");
    }


    /**
     * Uses the Route and Community rules; the three-argument overload runs the deferred steps.
     */
    public static Object deserialize(Element elem, RTCAdminFactory modelFactoryImpl)  throws Exception {
        return deserialize(elem, defaultRules, modelFactoryImpl);
    }

    /**
     * Builds the whole tree first and only then pops and runs the deferred steps, last pushed
     * first, each given the root. This way a step that looks up a community finds every community
     * already attached to the root. Passing null rules sends every element down the reflective
     * path.
     */
    public static Object deserialize(Element elem, DomDeserializerRule[] rules, RTCAdminFactory factory) throws Exception {
        Stack runnableStack = new Stack();
        Object out = deserialize(elem, rules, factory, runnableStack);

        while (!runnableStack.empty()) {
            DomDeserializerRunnable runnable = (DomDeserializerRunnable)runnableStack.pop();
            runnable.run(out);
        }
        return out;
    }

    /**
     * Recursive worker; every call made for one top-level deserialize shares the same
     * runnableStack.
     */
    private static Object deserialize(Element elem, DomDeserializerRule[] rules, RTCAdminFactory factory, Stack runnableStack) throws Exception {
        DomDeserializerRule rule;
        Object targetObject = null;

        if ((rule = matchRule(rules, elem)) != null) {
            targetObject = rule.deserialize(elem, factory, runnableStack);
            // When the rule owns the children, its result is returned as is, with no adder lookup
            // and no recursion.
            if (rule.skipSubElements(elem)) {
                return targetObject;
            }
        }
        else {
            // With null rules, an element with local name Community resolves createCommunity.
            // getDeclaredMethod only sees methods declared on the factory's own runtime class, not
            // inherited ones, and throws NoSuchMethodException when none matches.
            Method creatorMethod = factory.getClass().getDeclaredMethod(CREATE + elem.getLocalName(), emptyClassArray);
            targetObject = creatorMethod.invoke(factory, emptyObjectArray);
            setAttributes(targetObject, elem);
        }
        // The adder hash must exist before addSubObject calls executeMethod, which reads it
        // without building it.
        buildObjectMethodHashes(targetObject.getClass(), ADD, adderMethodHash, true);
        List subElements = getSubElements(elem);
        for (int i = 0; i < subElements.size(); i++) {
            Element subElement = (Element)subElements.get(i);
            // Children are built depth-first and attached to the parent in document order, each
            // through the adder whose parameter type is the child's model interface.
            Object childModelObject = deserialize(subElement, rules, factory, runnableStack);
            addSubObject(targetObject, childModelObject);
        }
        return targetObject;
    }

    private static void setAttributes(Object object, Element element) throws Exception {
        // Setters are keyed by method name and taken only from methods declared on the object's
        // model interface itself.
        buildObjectMethodHashes(object.getClass(), SET, setterMethodHash, false);
        NamedNodeMap  namedNodeMap = element.getAttributes();
        for (int i=0; i < namedNodeMap.getLength(); i++) {
            String name = namedNodeMap.item(i).getNodeName();
            if (!excludedAttributeList.contains(name) && (name != null)) {
                // An attribute sessionCount="5" becomes a call to setSessionCount with "5", which
                // executeMethod converts to the setter's parameter type. An attribute with no such
                // setter throws IllegalArgumentException naming the property.
                String methodName = SET + name.substring(0,1).toUpperCase() + name.substring(1);
                executeMethod(setterMethodHash, object, methodName , new String[] {element.getAttribute(name)}, unknownProperty(name, object));
            }
        }
    }

    private static void addSubObject(Object targetObject, Object childModelObject) throws Exception {
        // The key is the child's model interface name, matching how adders are keyed by first
        // parameter type. A child of model type Route therefore needs an adder taking Route on the
        // parent's interface.
        String methodName = mapModelImpl(childModelObject);
        executeMethod(adderMethodHash, targetObject, methodName, new Object[]{childModelObject}, unknownProperty(methodName, targetObject));
    }

    /**
     * Only element children count; text, whitespace and comment nodes between elements are
     * dropped.
     */
    private static List getSubElements(Element elem) {
        NodeList children = elem.getChildNodes();
        List subValidElements = new ArrayList();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                subValidElements.add(children.item(i));
            }
        }
        return subValidElements;
    }

    /**
     * Returns null for null rules or when nothing matches, which sends the element down the
     * reflective path.
     */
    private static DomDeserializerRule matchRule(DomDeserializerRule[] rules, Element elem) {
        if (rules != null) {
            for (int i = 0; i < rules.length; i++) {
                if (rules[i].elementMatches(elem)) return rules[i];
            }
        }
        return null;
    }

    private static LocalizedString unknownProperty(String methodName, Object object) {
        // The interface name is resolved now, but the message bundle is only read if toString is
        // called after a failed lookup.
        return new LocalizedString("err.unknownProperty", new Object [] {methodName, getModelInterface(object).getName()});
    }

    /**
     * Parses a Route element by hand: its attributes, its capability children and their ACLs. The
     * source and destination community lookups are deferred.
     */
    public static class RouteRule extends DomDeserializerRule {
        public static DomDeserializerRule INSTANCE = new RouteRule();

        public RouteRule() {
            super(ADMIN_API_NS_2006_03_30, "Route", true);
            
        }

        public Object deserialize(Element elem, RTCAdminFactory modelfactory, Stack runnableStack) throws Exception {
            Route route = modelfactory.createRoute();
            
            // getAttribute returns an empty string for a missing attribute, so uid is never null
            // here.
            String uid = elem.getAttribute("uid");
            route.setUid(uid);
            // enabled is only set when present, leaving the factory's value otherwise. Any value
            // other than true, ignoring case, gives false.
            if (elem.hasAttribute("enabled")) {
                route.setEnabled(Boolean.valueOf(elem.getAttribute("enabled")));
            }
            //
            // create a runnable to set the route src & destination communities.
            // we have to run this later on because we can't guarantee that communities
            // have been created yet.
            // 

            runnableStack.add(new SetRouteCommunity(route, elem.getAttribute("source"), elem.getAttribute("dest")));

            NodeList childNodes = elem.getChildNodes();

            //
            // now do capabilities and their children, acls
            //
            for (int j = 0; j < childNodes.getLength(); j++) {
                // Every element child is treated as a capability. Its capability attribute selects
                // which of the route's existing Capability objects to fill, rather than creating a
                // new one.
                Node capNode = childNodes.item(j);
                if (capNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElem = (Element)capNode;
                    String sessionCount = childElem.getAttribute("sessionCount");
                    GatewayCapability gwCap = GatewayCapability.decode(childElem.getAttribute("capability"));
                    Capability capability = route.getCapability(gwCap);
                    // An absent or empty sessionCount leaves the capability's count untouched; a
                    // non-numeric one throws NumberFormatException.
                    if (sessionCount.length() > 0) {
                        capability.setSessionCount(Integer.parseInt(sessionCount));
                    }
                    // getElementsByTagName searches all descendants by tag name, not namespace,
                    // and the first match is taken. deserializeAcl reads that element's children
                    // directly, so the element has to be present.
                    Element sourceAclElem = (Element)childElem.getElementsByTagName("sourceAcl").item(0);
                    deserializeAcl(capability.getSourceAcl(), sourceAclElem, modelfactory);
                    Element destAclElem = (Element)childElem.getElementsByTagName("destAcl").item(0);
                    deserializeAcl(capability.getDestAcl(), destAclElem, modelfactory);
                }
            }
            return route;
        }

        /**
         * Child elements named users fill the user list and any other child element fills the
         * group list. Each member descendant contributes its name attribute.
         */
        public void deserializeAcl(Acl acl, Element aclElem, RTCAdminFactory modelfactory) throws Exception {
            NodeList childNodes = aclElem.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node childNode = childNodes.item(i);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element listElement = (Element)childNode;
                    NodeList members = listElement.getElementsByTagName("member");
                    if (listElement.getLocalName().equals("users")) {
                        for (int j = 0; j < members.getLength(); j++) {
                            acl.addUser(getMemberValue(members.item(j)));
                        }
                    }
                    else {
                        for (int j = 0; j < members.getLength(); j++) {
                            acl.addGroup(getMemberValue(members.item(j)));
                        }
                    }

                }
            }
        }

        public String getMemberValue(Node node) {
            return ((Element)node).getAttribute("name");
        }

        /**
         * Deferred step that resolves the source and dest community uids against the root. It does
         * nothing unless the root is a ConfigurationManager, so a Route deserialized on its own
         * gets no communities.
         */
        private static class SetRouteCommunity implements DomDeserializerRunnable {
            private final String source, dest;
            private final Route route;

            public SetRouteCommunity(Route route, String source, String dest) {
                this.source = source;
                this.dest = dest;
                this.route = route;
            }

            public void run(Object rootObj) throws Exception {
                if (rootObj instanceof ConfigurationManager) {
                    ConfigurationManager configMgr = (ConfigurationManager)rootObj;
                    // Empty uids, which is what a missing attribute yields, are skipped.
                    if ((dest != null) && (dest.length() > 0)) route.setDestination(configMgr.getCommunity(dest));
                    if ((source != null) && (source.length() > 0)) route.setSource(configMgr.getCommunity(source));
                }
            }
        }

    }

    /**
     * Deserializes a Community reflectively but takes its protocolConnector attribute out and
     * resolves it later against the root.
     */
    public static class CommunityRule extends DomDeserializerRule {
        public static DomDeserializerRule INSTANCE = new CommunityRule();

        public CommunityRule() {
            super(ADMIN_API_NS_2006_03_30, "Community", true);
        }

        public Object deserialize(Element elem, RTCAdminFactory modelfactory, Stack runnableStack) throws Exception {
            String protoconSuid = elem.getAttribute("protocolConnector");

            // allow the deserializer to do its thing, but remove the attribute
            // we set up the protocol conn elsewhere.
            elem = (Element)elem.cloneNode(true); // shouldn't work on the original tree
            // Left in place, the uid string would be handed to the setter of that name by
            // setAttributes.
            elem.removeAttribute("protocolConnector");

            // Null rules make this nested call purely reflective, including for the community's
            // children. It also gets its own stack, whose steps run against the community rather
            // than the outer root.
            Community community = (Community)DomDeserializer.deserialize(elem, null, modelfactory);

            // An empty value, as the serializer writes for a connector without a uid, schedules
            // nothing.
            if (protoconSuid.length() > 0) {
                SetCommunityProtocolConnector runnable = new SetCommunityProtocolConnector(community, protoconSuid);
                runnableStack.push(runnable);
            }

            return community;
        }

        /**
         * Looks the connector up by name on the root ConfigurationManager; with any other root it
         * does nothing.
         */
        private static class SetCommunityProtocolConnector implements DomDeserializerRunnable {
            private final Community community;
            private final String protocolConnectorName;

            public SetCommunityProtocolConnector(Community community, String protocolConnectorName) {
                this.community = community;
                this.protocolConnectorName = protocolConnectorName;
            }

            public void run(Object rootObj) throws Exception {
                if (rootObj instanceof ConfigurationManager) {
                    ConfigurationManager configMgr = (ConfigurationManager)rootObj;
                    community.setProtocolConnector(configMgr.getProtocolConnector(protocolConnectorName));
                }
            }
        }

    }
}
