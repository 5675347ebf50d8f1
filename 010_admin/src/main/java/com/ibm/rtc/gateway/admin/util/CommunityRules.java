/*
 * Answers questions about communities by running XPath expressions against an XML rules document
 * on the classpath: default and allowed protocol types, the default connection and the allowed
 * transports. A static initializer loads that document and a properties file whose entries are
 * MessageFormat templates. getRule fills a template with the community and protocol arguments, and
 * executeRule evaluates it, caching the node list per expression string. executeRuleC then turns
 * each matched node into a typed object through a Converter. Enum converters decode node values,
 * while the model converter deserializes elements through a supplied factory.
 */
package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.model.CommunityType;
import com.ibm.rtc.gateway.admin.model.EnumerableType;
import com.ibm.rtc.gateway.admin.model.ProtocolType;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Transport;
import com.ibm.rtc.gateway.admin.service.RTCAdminFactory;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommunityRules
{
  private static final String classname = CommunityRules.class.getName();
  private static final Logger logger = Logger.getLogger(classname);

  private static final String configFile = "/com/ibm/rtc/gateway/admin/util/CommunityRules.xml";
  private static final String ruleFile = "/com/ibm/rtc/gateway/admin/util/CommunityRuleExpr.properties";

  private static Document configDocument = null;
  private static CachedXPathAPI xpath = null;
  private static Properties rules = null;
  /**
   * Maps each evaluated expression string to its NodeList so that repeat queries skip XPath
   * evaluation; entries are only added, never removed.
   */
  private static Map xpathCache = null;

  /**
   * Parser and I/O failures are only logged; a document that fails to load leaves configDocument
   * null, and executeRule then reports that on every call.
   */
  static
  {
    xpathCache = new HashMap();
    xpath = new CachedXPathAPI();

    DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
    fac.setNamespaceAware(true);
    try
    {
      DocumentBuilder db = fac.newDocumentBuilder();
      configDocument = db.parse(CommunityRules.class.getResourceAsStream(configFile));
    }
    catch (ParserConfigurationException pce)
    {    
      if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, pce.getLocalizedMessage(), pce);
    }
    catch (IOException ioe)
    {
      if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, ioe.getLocalizedMessage(), ioe);
    }
    catch (SAXException se)
    {
      if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, se.getLocalizedMessage(), se);
    }
    
    rules = new Properties();
    try
    {
      rules.load(CommunityRules.class.getResourceAsStream(ruleFile));
    }
    catch (IOException e)
    {
      if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
    }
  }

  /**
   * Turns one matched DOM node into an object; getObjectType gives the component type executeRuleC
   * uses to build its array, so created objects must be instances of it.
   */
  public abstract static class Converter
  {
    private Class objectType;

    public Converter(Class type)
    {
      objectType = type;
    }

    public abstract Object createObject(Node node) throws Exception;

    public Class getObjectType()
    {
      return objectType;
    }
  }

  private final static class ModelObjectConverter extends Converter
  {
    RTCAdminFactory factory;

    public ModelObjectConverter(RTCAdminFactory factory, Class type)
    {
      super(type);
      this.factory = factory;
    }

    public Object createObject(Node node) throws Exception
    {
      // Casts to Element, so the rule expressions used with this converter must select elements.
      return DomDeserializer.deserialize((Element)node, factory);
    }
  }

  private final static class EnumTypeConverter extends Converter
  {
    private Class enumType;

    public EnumTypeConverter(Class enumType)
    {
      super(enumType);
      this.enumType = enumType;
    }

    public Object createObject(Node node)
    {
      // Uses the node's DOM value, which is the text of an attribute or text node but null for an
      // element node.
      return EnumerableType.decode(node.getNodeValue(), enumType);
    }
  }
  
  public final static Converter protocolTypeConverter = new EnumTypeConverter(ProtocolType.class);
  public final static Converter transportConverter = new EnumTypeConverter(Transport.class);

  /////////////////////////////////////////////////////////////////////////////

  public static ProtocolType getDefaultProtocolType(CommunityType type) throws Exception
  {
    // Only the first match is used; when the rule matches nothing, first returns null.
    return (ProtocolType)first(executeRuleC(getRule("getDefaultProtocolType", type.toString()), protocolTypeConverter));
  }

  public static ProtocolType[] getAllowedProtocolTypes(CommunityType type) throws Exception
  {
    return (ProtocolType[])executeRuleC(getRule("getAllowedProtocolTypes", type.toString()), protocolTypeConverter);
  }

  public static RTCServer getDefaultConnection(CommunityType commType, ProtocolType protocolType, RTCAdminFactory factory) throws Exception
  {
    return (RTCServer)first(executeRuleC(getRule("getDefaultConnection", new String[] {commType.toString(), protocolType.toString()}), new ModelObjectConverter(factory, RTCServer.class)));
  }

  /**
   * Return the transport types allowed for the protocol type and community type
   */
  public static Transport[] getAllowedTransports(CommunityType comm, ProtocolType protType) throws Exception
  {
    return (Transport[])executeRuleC(getRule("getAllowedTransports", new String[] {comm.toString(), protType.toString()}), transportConverter);
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////

  public static NodeList executeRule(String expression) throws Exception
  {
    // Guards against a failed load in the static initializer, which would otherwise surface as an
    // obscure failure inside the XPath call.
    if (configDocument == null)
    {
      if (CommunityRules.logger.isLoggable(Level.WARNING)) CommunityRules.logger.severe("Null configuration document");
      throw new NullPointerException();
    }

    NodeList nodeList = (NodeList)xpathCache.get(expression);
    if (nodeList == null)
    {
      // The document element is the context node; the result is cached even when empty, so later
      // calls return the same list object.
      nodeList = xpath.selectNodeList(configDocument.getDocumentElement(), expression);
      xpathCache.put(expression, nodeList);
    }

    return nodeList;
  }

  public static Object[] executeRuleC(String expression, Converter converter) throws Exception
  {
    if (converter == null) throw new NullPointerException();

    final NodeList nodeList = executeRule(expression);
    Object[] list = null;
    if (nodeList == null)
    {
      // A null node list yields an empty array of the converter's type rather than null.
      list = (Object[])Array.newInstance(converter.getObjectType(), 0);
    }
    else
    {
      // Array.newInstance gives the array the converter's runtime type, which is what lets callers
      // cast the result to ProtocolType[] or Transport[].
      list = (Object[])Array.newInstance(converter.getObjectType(), nodeList.getLength());
      
      for (int i=0; i<nodeList.getLength(); i++)
      {
        list[i] = converter.createObject(nodeList.item(i));
      }
    }

    return list;
  }

  /////////////////////////////////////////////////////////////////////////////

  private static Object first(Object o[])
  {
    return (o == null || o.length == 0) ? null : o[0];
  }

  private static String getRule(String ruleName, String arg)
  {
    return getRule(ruleName, new String[] {arg});
  }

  private static String getRule(String ruleName, Object args[])
  {
    // Fills the numbered placeholders of the named template; for example, getAllowedTransports
    // passes the community type as {0} and the protocol type as {1}.
    return MessageFormat.format(rules.getProperty(ruleName), args);
  }
}
