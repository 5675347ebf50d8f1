/*
 * Turns admin model objects into nested name/value maps and applies such maps back onto model
 * objects through reflection. convert2Hash calls each getter found for the model's class and
 * converts the results into strings, lists or nested maps. convertFromHash creates an object
 * through the factory and hands it to updateFromHash, which calls adder methods for list values
 * and setters for everything else, recursing into nested maps. Method lookups go through static
 * caches that buildObjectMethodHashes is called on for the model's class before each pass, read
 * back under key(model). Routes, custom properties, ACLs and community domains get dedicated
 * handling.
 */
package com.ibm.rtc.gateway.admin.util;

import com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
import com.ibm.rtc.gateway.admin.model.Acl;
import com.ibm.rtc.gateway.admin.model.Capability;
import com.ibm.rtc.gateway.admin.model.Community;
import com.ibm.rtc.gateway.admin.model.ConfigurationManager;
import com.ibm.rtc.gateway.admin.model.CustomProperty;
import com.ibm.rtc.gateway.admin.model.EnumerableType;
import com.ibm.rtc.gateway.admin.model.GatewayCapability;
import com.ibm.rtc.gateway.admin.model.RTCServer;
import com.ibm.rtc.gateway.admin.model.Route;
import com.ibm.rtc.gateway.admin.service.RTCAdminFactory;
import com.ibm.rtc.gateway.admin.service.RTCAdminMarkers;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * Utility methods for converting between object graphs and name/value pair maps
 * using reflection.
 *
 */
public abstract class HashUtil extends DomUtilBase {

  /**
   * Getter prefixes; the prefix is stripped with removePrefix to form the output map key.
   */
  private static final String[] GET_IS = { "get", "is" };
  private static final String SET = "set";
  private static final String ADD = "add";
  private static final String CREATE = "create";

  // Special singular maps only are needed for pluralized properties where the
  // removal of the trailing 's' returns the wrong singular.  Keyed by plural string.
  private static Map getterMethodHash = new HashMap();
  /**
   * Like getterMethodHash, these caches are shared by all calls and read as a map from method name
   * to Method under key(model) for the model being handled.
   */
  private static Map setterMethodHash = new HashMap();
  private static Map adderMethodHash = new HashMap();
  /**
   * Irregular plurals for MULTI2SING; any adder name not listed is singularized by dropping its
   * last character.
   */
  private static Map multiSingularMap = new HashMap(8);

  static {
    multiSingularMap.put( "addRoutes", "addRoute" );
    multiSingularMap.put( "addCustomProperties", "addCustomProperty" );
    multiSingularMap.put( "addCommunities", "addCommunity" );
  }

  // This is a list of properties that we remove from our output maps.
  // Keyed by class name, with an array of property names as values.
  private static Map filteredPropertiesMap = new HashMap(2);

  static {
      // RTCServer custom properties are left out of convert2Hash output and rejected by
      // updateFromHash.
      filteredPropertiesMap.put(RTCServer.class.getName(), new String[] { "customProperties" });
  }

  public static Map convert2Hash( Object model ) throws RemoteException, IllegalArgumentException  {

      // Must run before the lookup by key(model) below, which casts the cache entry to a map keyed
      // by getter name.
      buildObjectMethodHashes( model.getClass(), GET_IS, getterMethodHash, false, 0 );
      Map retMap = new HashMap();

      Iterator mi = ((Map)getterMethodHash.get( key( model ) )).keySet().iterator();
      while( mi.hasNext() ) {
          String methodName = (String)mi.next();
          String methodKey = removePrefix( GET_IS, methodName );

          // Skip filtered properties and the raw domain strings.
          if ((skipAttribute(getModelInterface( model ), methodKey)) ||
              ((model instanceof Community) && (methodName.equals("getDomainsString"))) ||
              ((model instanceof ConfigurationManager) && (methodName.equals("getRestrictedDomainsString"))) )
                continue;

          // Each getter is called with no arguments; a failure is reported with
          // err.issueExecMethod naming the property and the model interface.
          Object methodVal = executeMethod( getterMethodHash, model, methodName, DomUtilBase.emptyClassArray,
                  new LocalizedString("err.issueExecMethod",
                  new Object[] { methodKey, DomUtilBase.getModelInterface( model ).getName() }) );
          Object val = convertObject_internal( methodVal );

          // Null results, and empty arrays or lists that convertObject_internal turns into null,
          // are left out, so feeding this map to updateFromHash leaves those properties untouched.
          if (val != null)
              retMap.put( methodKey, val );

      }

      // ACL members are fetched by count and stored as copied lists under "users" and "groups",
      // the same keys addAclLists2Capability reads back.
      if (model instanceof Acl) {

          Acl acl = (Acl)model;

          // Users
          int size = acl.getNumberOfUsers();
          if (size > 0) {
              List ul = acl.getUsers( 0, size );
              retMap.put( "users", serializeList( ul ) );
          }

          // Groups
          size = acl.getNumberOfGroups();
          if (size > 0) {
              List gl = acl.getGroups( 0, size );
              retMap.put( "groups", serializeList( gl ) );
          }

      }
      
      return retMap;

  }

  /**
   * Converts recursively: arrays and lists element by element, EnumerableType values to toString,
   * objects with a model interface to nested maps through convert2Hash, and everything else,
   * numbers and booleans included, to String.valueOf, so a value 5 comes out as "5". Empty arrays
   * and lists become null.
   */
  private static Object convertObject_internal( Object val ) throws RemoteException {

      if (val == null) return null;
      Class cls = val.getClass();

      if (cls.isArray()) {

          Object[] array = ((Object[])val);
          if (array.length == 0)
              return null;

          Object[] retArray = new Object[array.length];
          for( int i = 0; i < array.length; ++i ) {
              retArray[i] = convertObject_internal( array[i] );
          }

          return retArray;

      } else if (List.class.isAssignableFrom( cls )) {

          if ( ((List)val).size() == 0 )
              return null;

          List retList = new ArrayList(((List)val).size());
          for( int i = 0; i < ((List)val).size(); ++i ) {
              retList.add( i, convertObject_internal(((List)val).get( i ) ));
          }
          return retList;

      } else if (EnumerableType.class.isAssignableFrom( cls )) {
          return val.toString();
      } else {

          if (DomUtilBase.getModelInterface( val ) == null ) {
            return String.valueOf( val );
          } else {
              return convert2Hash( val );
          }

      }
  }

  /**
   * Takes a java.util.List and returns a new List, with the objects in the list.
   * 
   * @param list
   * @return a List
   */
  private static List serializeList( List list )
  {
      // A shallow copy; the elements themselves are shared with the ACL's list.
      List retList = new ArrayList( list.size() );
      retList.addAll(list);

      return retList;
  }

  public static Object convertFromHash( Map hash, Class cls, RTCAdminFactory factory )
      throws RemoteException, IllegalArgumentException {

      // instantiateClass builds the factory method name from the simple class name, e.g. a class
      // named ...model.Route calls factory.createRoute().
      Object model = instantiateClass( cls, factory );
      updateFromHash( model, hash, factory );
      return model;
  }

  public static void updateFromHash( Object model, Map hash, RTCAdminFactory factory )
      throws RemoteException,IllegalArgumentException
  {
      // Both caches are prepared for this class before any key is dispatched, since list keys use
      // the adder cache and other keys the setter cache.
      buildObjectMethodHashes( model.getClass(), ADD, adderMethodHash, false, 1);
      buildObjectMethodHashes( model.getClass(), SET, setterMethodHash, false, 1);

      Iterator i = hash.keySet().iterator();
      while ( i.hasNext() ) {

          String key = (String)i.next();
          Object value = hash.get(key);
          Class cls = value.getClass();
          String methodName = "";

          // A filtered key in the input is an error rather than being ignored, e.g.
          // customProperties for an RTCServer throws IllegalArgumentException carrying the key.
          if (skipAttribute(getModelInterface(model), key)) {
              // Filtered properties may not be set.
              throw new IllegalArgumentException(key);
          }

          // 1. Array or List.
          if ( cls.isArray() || List.class.isAssignableFrom( cls ) ) {

              Object[] array = null;
              if (cls.isArray())
                  array = (Object[])value;
              else array = ((List)value).toArray();

              // Example: key "routes" gives addRoutes, which the irregular map turns into
              // addRoute; key "users" gives addUsers, trimmed to addUser.
              methodName = MULTI2SING( ADD + key.substring(0,1).toUpperCase() + key.substring( 1 ) );
              Method method = (Method)((Map)adderMethodHash.get( key( model ) )).get( methodName );

              // Clear the existing domains before the new ones are added.
              if (key.equals("domains") && model instanceof Community)
                  ((Community)model).setDomainsString("");

              for( int j = 0; j < array.length; ++j ) {
            	  
            	  // For a Route each element is a map for one capability: its "capability" code
            	  // selects the existing Capability, "sessionCount" is parsed as an int when
            	  // present, and "sourceAcl" and "destAcl" lists are added to that capability's
            	  // ACLs. uid and enabled come from the outer hash as strings and are applied once
            	  // per element, so this branch applies them only when the list is non-empty.
            	  if (model instanceof Route) {
            		  
            		  String uid = (String)hash.get("uid");
            		  String enabled = (String)hash.get("enabled");
            		  
            		  if (uid != null && uid.length() > 0)
            			  ((Route)model).setUid(uid);
            		  
            		  if (enabled != null && enabled.length() > 0)
            			  ((Route)model).setEnabled(Boolean.valueOf(enabled));
            		  
            		  Map cap = (Map)array[j];
            		  GatewayCapability capId = GatewayCapability.decode((String)cap.get("capability"));
            		  Capability capability = ((Route)model).getCapability(capId);
            		  String sessionCount = (String)cap.get("sessionCount");
            		  
            		  if (sessionCount != null)
            			  capability.setSessionCount(Integer.parseInt(sessionCount));
            		  
            		  addAclLists2Capability(capability.getSourceAcl(), (Map)cap.get("sourceAcl"));
            		  addAclLists2Capability(capability.getDestAcl(), (Map)cap.get("destAcl"));
            		  
                  } else
                	  executeMethod_internal( adderMethodHash, model, methodName, array[j], factory, key );

              }

          // 2. All other objects. Strings, numbers, etc.
          } else {
              // Scalars go to the setter named after the key, e.g. "port" calls setPort, with the
              // value passed unchanged.
              methodName = SET + key.substring(0,1).toUpperCase() + key.substring( 1 );
              executeMethod_internal( setterMethodHash, model, methodName, value, factory, key );
          }

      }
  }

  private static void executeMethod_internal( Map methodHash, Object model, String methodName, Object paramVal, RTCAdminFactory factory, String objectRoot )
      throws RemoteException, IllegalArgumentException {
    // A nested map becomes an object of the method's first parameter type before the call, and
    // other values are passed as they are; errors report err.unknownProperty with objectRoot, the
    // input key.
    Method method = (Method)((Map)methodHash.get( key( model ) )).get( methodName );

    if ( paramVal instanceof Map ) {

        Class paramCls = method.getParameterTypes()[0];
        Map methodValHash = (Map)paramVal;

        // A map holding "value" updates the custom property of the same name in place, or creates
        // one through the factory, then passes it to addCustomProperty; a map without "value"
        // deletes the property named by "name", and deleting a missing name is ignored.
        if (paramCls.getName().equals(CustomProperty.class.getName())) {

            if (methodValHash.containsKey("value")) {
                CustomProperty customProp;
                customProp = getCustomProperty(model, (String)methodValHash.get("name"));
                if (customProp == null) {
                      customProp = (CustomProperty)convertFromHash(methodValHash, paramCls, factory );
                } else {
                      updateFromHash(customProp, methodValHash, factory);
                }
                ((RTCAdminMarkers.CustomPropertyAble)model).addCustomProperty(customProp);
            } else {
                // Delete custom property.
                try {
                    ((RTCAdminMarkers.CustomPropertyAble)model).removeCustomProperty((String)methodValHash.get("name"));
                } catch (InvalidCustomPropertyNameException e) {
                    // This is ok. They wanted to remove something that doesn't exist.
                }
            }
        } else {
            executeMethod( methodHash, model, methodName, new Object[]{ convertFromHash( methodValHash, paramCls, factory ) }, unknownProperty( objectRoot, model ) );
        }

    } else {
        executeMethod( methodHash, model, methodName, new Object[]{paramVal}, unknownProperty( objectRoot, model ) );
    }

  }

  private static LocalizedString unknownProperty( String objectRoot, Object model ) {
      return new LocalizedString( "err.unknownProperty",
              new Object[] { objectRoot, getModelInterface( model ).getName() });
  }

  private static Object instantiateClass( Class cls, RTCAdminFactory factory )throws IllegalArgumentException {
      Class fac = factory.getClass();
      try {
          // getDeclaredMethod sees only methods declared on the factory's own runtime class; any
          // lookup or invocation failure is rethrown through illegalArgumentException.
          Method method = fac.getDeclaredMethod( CREATE + cls.getName().substring( cls.getName().lastIndexOf( '.' ) + 1 ), emptyClassArray );
          return method.invoke( factory, emptyObjectArray );
      } catch (Exception e) {
          throw illegalArgumentException( e );
      }
  }

  private static CustomProperty getCustomProperty(Object model, String propertyName) throws RemoteException
  {
      CustomProperty customProp = null;
      // Returns null when the model can't hold custom properties or has none of that name, which
      // makes the caller create a new one.
      if (model instanceof RTCAdminMarkers.CustomPropertyAble) {
          try {
              customProp = ((RTCAdminMarkers.CustomPropertyAble)model).getCustomProperty(propertyName);
          } catch (InvalidCustomPropertyNameException e) {
              // This is okay, customProp will be null.
          }
      }

      return customProp;
  }

  private static String MULTI2SING( String multi ) {
      String singular = (String)multiSingularMap.get( multi );
      // Without the irregular map, addCommunities would wrongly become addCommunitie here.
      if (singular == null)
          singular = multi.substring( 0, multi.length() - 1 );

      return singular;
  }

  /**
   * @param acl
   * @param lists
   * @throws RemoteException 
   */
  private static void addAclLists2Capability( Acl acl, Map lists ) throws RemoteException
  {
	  // A missing ACL map or missing lists leave the ACL as it is; ids are only added here, never
	  // removed.
	  if (lists == null)
		  return;
	  List userIds = (List)lists.get("users");
	  List groupIds = (List)lists.get("groups");
	  
	  if (userIds != null)
		  for (int i=0; i<userIds.size(); ++i)
			  acl.addUser((String)userIds.get(i));
	  
	  if (groupIds != null)
		  for (int i=0; i<groupIds.size(); ++i)
			  acl.addGroup((String)groupIds.get(i));
  }
  
  private static boolean skipAttribute(Class modelInterface, String attribute)
  {
      // Check special filtered properties
      boolean skip=false;
      // Looked up by interface name, so only models whose interface is RTCServer match the entry
      // registered in the static block.
      String[] filteredProperties = (String[])filteredPropertiesMap.get(modelInterface.getName());
      if (filteredProperties != null) {
          for (int i=0; i<filteredProperties.length; ++i) {
              if (filteredProperties[i].equals(attribute)) {
                  skip = true;
                  break;
              }
          }
      }
      
      return skip;
  }
}
