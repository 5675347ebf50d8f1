/*
 * Fills JMS MapMessages and string maps with the property names used between cluster nodes.
 * fromURL and fromURLString turn an RTC request URL into message properties through
 * createMapMessage(URL, ...), and fromUpdateEvent copies an update event's fields. fromUpdateText,
 * fullUpdateRequest, keepAliveRequest and fromParameters fill a caller's map and tag it with a
 * msgType. createMapMessage(Map, ...) then copies such a map into a MapMessage as string
 * properties. Each method writes into the object passed in and returns that same object.
 */
package com.ibm.rtc.messaging;

import com.ibm.rtc.util.RtcLoggingUtil;
import com.ibm.rtc.polled.Selector;
import com.ibm.rtc.polled.UpdateEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.MapMessage;

public class MessageFactory
{
    /**
     * KEY_USER_MESSAGE, KEY_IS_ANONYMOUS, KEY_DISPLAY_NAME and KEY_MAIL are the same strings
     * JmsTopic.setCallerInformation writes as literals.
     */
    public static final String KEY_TARGET_NODE                      = "targetNode";
    public static final String KEY_MSG_TYPE                         = "msgType";
    public static final String KEY_TYPE                             = "type";
    public static final String KEY_APPLICATION_ID                   = "application_id";
    public static final String KEY_SESSION_ID                       = "session_id";
    public static final String KEY_CONTAINER_NAME                   = "container_name";
    public static final String KEY_CONTAINER_TYPE                   = "container_type";
    public static final String KEY_KEY                              = "key";
    public static final String KEY_VALUE                            = "value";
    public static final String KEY_VERSION                          = "version";
    public static final String KEY_TIMESTAMP                        = "timeStamp";
    public static final String KEY_OPERATION                        = "operation";    
    public static final String KEY_ORIGINAL_SELECTOR                = "old_selector";
    public static final String KEY_UPDATED_SELECTOR                 = "new_selector";
    public static final String KEY_UPDATE_TEXT                      = "update";    
    public static final String KEY_USER_MESSAGE                     = "userMessage";
    public static final String KEY_IS_ANONYMOUS                     = "isAnonymous";
    public static final String KEY_DISPLAY_NAME                     = "displayName";
    public static final String KEY_MAIL                             = "mail";
    public static final String ACTION_ADD                           = "add";
    public static final String ACTION_REMOVE                        = "remove";
    public static final String ACTION_REMOVE_CONTAINER              = "removeContainer";
    public static final String ACTION_CHANGE                        = "change";
    public static final String ACTION_SESSION_ACTIVE                = "sessionActive";
    public static final String ACTION_SESSION_DORMANT               = "sessionDormant";
    public static final String ACTION_BATCH_OPERATION               = "batchOperation";
    public static final String ACTION_DOCUMENT_DOWNLOADED           = "documentDownloaded";          
    /**
     * msgType values written by the map builders: CLUSTER_UPDATE_MSG by fromUpdateText,
     * CLUSTER_CHNG_REQ_MSG by fromParameters, CLUSTER_FULL_UPDATE by fullUpdateRequest and
     * CLUSTER_SESSION_KEEPALIVE_MSG by keepAliveRequest.
     */
    public static final String CLUSTER_UPDATE_MSG                   = "update";
    public static final String CLUSTER_CHNG_REQ_MSG                 = "chngReq";
    public static final String CLUSTER_FULL_UPDATE                  = "fullUpdate";
    public static final String CLUSTER_SESSION_KEEPALIVE_MSG        = "keepAliveMsg";
    public static final String KEY_FORMAT                           = "format";
    
    

    
    /**
     * Path element that marks a URL as an RTC request; isRTCRequest compares it ignoring case.
     */
    private static final String CONTEXT_RTC              = "rtc";
    /**
     * Names for split path elements 4 to 7 in createMapMessage(URL, ...), in that order: index 0
     * here names element 4.
     */
    private static String[] ElementTypes = { KEY_TYPE, KEY_APPLICATION_ID, KEY_SESSION_ID, KEY_CONTAINER_NAME };
    private static final Logger logger = Logger.getLogger(MessageFactory.class.getName());
    
    
    /**
     * Constructor
     */
    public MessageFactory()
    {

    }

    /**
     * Creates a MapMessage
     * @param url - URL to convert into JMS map message keys
     * @param mapMessage - MapMessage object
     * return - Filled MapMessage
     * @throws JMSException
     */
    public static MapMessage fromURL(URL url, MapMessage mapMessage) throws JMSException
    {
        return createMapMessage(url, mapMessage);
    }
    
    /**
     * Creates a MapMessage
     * @param stringUrl - URL String to convert into JMS map message keys
     * @param mapMessage - MapMessage object
     * return - Filled MapMessage
     * @throws JMSException
     * @throws MalformedURLException
     */
    public static MapMessage fromURLString(String stringUrl, MapMessage mapMessage) throws MalformedURLException, JMSException
    {
        // A malformed string throws MalformedURLException before any property is set.
        return createMapMessage((new URL(stringUrl)), mapMessage);
    }
    
    /**
     * Creates a MapMessage
     * @param updateEvent - Update event that needs to get converted into mapMessage
     * @param mapMessage - MapMessage object
     * return - Filled MapMessage
     * @throws JMSException
     */
    public static MapMessage fromUpdateEvent(UpdateEvent updateEvent, MapMessage mapMessage) throws JMSException
    {
        if (logger.isLoggable(Level.FINEST)) 
        {
            logger.entering(MessageFactory.class.getName(), "fromUpdateEvent");
        }
        // Strings other than key and value are copied as returned, nulls included. Key and value
        // turn null into an empty string, and value is stored through toString().
        mapMessage.setStringProperty(KEY_SESSION_ID, updateEvent.getSessionId());
        mapMessage.setStringProperty(KEY_OPERATION, updateEvent.getOperationString());
        mapMessage.setStringProperty(KEY_CONTAINER_NAME, updateEvent.getContainerName());
        mapMessage.setStringProperty(KEY_CONTAINER_TYPE, updateEvent.getContainerType());
        mapMessage.setStringProperty(KEY_KEY, updateEvent.getKey() == null ? "" : updateEvent.getKey());
        mapMessage.setStringProperty(KEY_VALUE, updateEvent.getValue() == null ? "" : updateEvent.getValue().toString());
        mapMessage.setLongProperty(KEY_VERSION, updateEvent.getVersion());
        mapMessage.setLongProperty(KEY_TIMESTAMP, updateEvent.getTimeStamp());
        
        if (logger.isLoggable(Level.FINEST)) 
        {
            logger.exiting(MessageFactory.class.getName(), "fromUpdateEvent");
        }
        return mapMessage;
    }

    /**
     * 
     * Create the parameter Map for sending JMS Update Message
     * 
     * @param    sessionId
     * @param    baseSelector
     * @param    targetSelector
     * @param    updateText
     * @param    format
     * @param    paramMap
     */
    public static Map<String, String> fromUpdateText(
                                                     String             sessionId,
                                                     Selector           baseSelector,                         
                                                     Selector           targetSelector,                         
                                                     String             updateText,
                                                     String             format,
                                                     Map<String, String> paramMap) throws JMSException
    {
        // Fills and returns the caller's map, overwriting entries with the same names. Both
        // selectors must be non-null, since toString() is called on them.
        paramMap.put(KEY_MSG_TYPE, CLUSTER_UPDATE_MSG);
        paramMap.put(KEY_SESSION_ID, sessionId);
        paramMap.put(KEY_ORIGINAL_SELECTOR, baseSelector.toString());
        paramMap.put(KEY_UPDATED_SELECTOR, targetSelector.toString());
        paramMap.put(KEY_UPDATE_TEXT, (updateText));         
        paramMap.put(KEY_FORMAT, format);
        
        return paramMap;
    }       
    
    
    /**
     * 
     * Create the JMS Message parameter map for sending a request for full update messages to the cluster
     * 
     * @param targetNode
     * @param sessionId
     * @param selector
     * @param format
     * @param paramMap
     * @return
     * @throws JMSException
     */
    public static Map<String, String> fullUpdateRequest(
                                            String  targetNode,
                                            String  sessionId,
                                            String  selector,
                                            String  format,
                                            Map<String, String> paramMap) throws JMSException
    {
        // Carries the selector as a plain string, under the same old_selector name that
        // fromUpdateText uses.
        paramMap.put(KEY_MSG_TYPE, CLUSTER_FULL_UPDATE);
        paramMap.put(KEY_TARGET_NODE, targetNode);
        paramMap.put(KEY_SESSION_ID, sessionId);       
        paramMap.put(KEY_ORIGINAL_SELECTOR, selector);
        paramMap.put(KEY_FORMAT, format);     
        
        return paramMap;
    }
    

    /**
     * Create the JMS Message parameter map for sending a heartbeat message to the cluster
     * 
     * @param targetNode
     * @param sessionId
     * @param paramMap
     * @return
     * @throws JMSException
     */
    public static Map<String, String>  keepAliveRequest(
                                            String  targetNode,
                                            String  sessionId,
                                            Map<String, String> paramMap
                                        ) throws JMSException
    {
        // Carries only the type, the target node and the session id, so the receiver can tell a
        // keep-alive from the other message kinds by msgType.
        paramMap.put(KEY_MSG_TYPE, CLUSTER_SESSION_KEEPALIVE_MSG);
        paramMap.put(KEY_TARGET_NODE, targetNode);
        paramMap.put(KEY_SESSION_ID, sessionId);       
        
        return paramMap;
    }
        
    public static Map<String, String> fromParameters(
                                                        String targetNode,
                                                        String sessionId,
                                                        String containerType,
                                                        String containerName,
                                                        String operation,
                                                        String key,
                                                        String value,
                                                        Map<String, String> paramMap) throws JMSException
    {
        // Values are stored as given, so a null argument becomes a null map value.
        paramMap.put(KEY_MSG_TYPE, CLUSTER_CHNG_REQ_MSG);
        paramMap.put(KEY_TARGET_NODE, targetNode);
        paramMap.put(KEY_SESSION_ID, sessionId);       
        paramMap.put(KEY_CONTAINER_TYPE, containerType);
        paramMap.put(KEY_CONTAINER_NAME, containerName);
        paramMap.put(KEY_OPERATION, operation);
        paramMap.put(KEY_KEY, key);
        paramMap.put(KEY_VALUE, value);

        return paramMap;
    }

   /** 
     * Does the main work. Fills the MapMessage with the path elements following the fourth one and with the
     * query parameters of an RTC request URL.
     * @param url
     * @param mapMessage
     * @return
     * @throws JMSException
     */
    protected static MapMessage createMapMessage(URL url, MapMessage mapMessage) throws JMSException
    {
        if (logger.isLoggable(Level.FINER)) 
        {
            logger.entering(MessageFactory.class.getName(), "createMapMessage(URL)");
        }
        
        // getQuery() returns null when the URL has no query part, which the query branch below
        // checks for.
        String path = url.getPath();
        String query = url.getQuery();
        
        // Split base URL
        String [] elements = path.split("/");
        boolean isRTCRequest = isRTCRequest(elements);
        
        if (isRTCRequest)
        {
            // Continuing the example, elements 4 to 7 become type=t, application_id=app,
            // session_id=s and container_name=c. The mapping uses fixed positions, not the
            // position where rtc was found, and relies on the path splitting into at most eight
            // elements, since ElementTypes has four names.
            for (int i = 4; i < elements.length; i++)
            {
                mapMessage.setStringProperty(ElementTypes[i - 4], elements[i]);
            }
        
            if (query != null)
            {
                // Each pair is stored under its own name and also as key and value. Those two are
                // overwritten by each pair, so for k1=v1&flag they end as flag and an empty
                // string.
                String[] querySplit = query.split("&");
                for (int i = 0; i < querySplit.length; i++)
                {
                    // No URL decoding is done. A pair without "=" gets an empty value. For "a=b=c"
                    // the value is "b".
                    String[] pair = querySplit[i].split("=");
                    String key = pair[0];
                    String value = pair.length > 1 ? pair[1] : "";
                    
                    mapMessage.setStringProperty(key, value);
                    mapMessage.setStringProperty(KEY_KEY, key);
                    mapMessage.setStringProperty(KEY_VALUE, value);
                }
            }
        }
        else
        {
            // A URL without an rtc element leaves the message untouched, and it is returned as it
            // came.
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE, "Couldn't process request it wasn't an RTC request.");
            }
        }        
        if (logger.isLoggable(Level.FINER)) 
        {
            logger.exiting(MessageFactory.class.getName(), "createMapMessage(URL)");
        }        
        
        return mapMessage;
    }

    /**
     * 
     * Adds the key-ped values from the provided map to the referenced Message Map for messaging between JMS nodes
     * 
     * @param paramMap
     * @param mapMessage
     */
    protected static MapMessage createMapMessage(Map<String, String> paramMap, MapMessage mapMessage)
    {
        if (logger.isLoggable(Level.FINER)) 
        {
            logger.entering(MessageFactory.class.getName(), "createMapMessage");
        }
        // One failing property ends the loop. Entries set before it stay on the message, which is
        // returned with only a warning logged; which entries those are depends on the map's
        // iteration order.
        try
        {
            for (Map.Entry<String, String> mapEntry : paramMap.entrySet())
            {
                mapMessage.setStringProperty(mapEntry.getKey(), mapEntry.getValue());
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
            {
                logger.warning(RtcLoggingUtil.getMessage("com.ibm.rtc.messaging.Messages", "WARNING_RTC_MESSAGING_2"));
            }
        }
        
        if (logger.isLoggable(Level.FINER)) 
        {
            logger.exiting(MessageFactory.class.getName(), "createMapMessage");
        }
        return mapMessage;
    }

    /**
     * Helper method to see if this URL path contains the rtc context.
     */
    private static boolean isRTCRequest(String[] splitUrl)
    {
        // True for any element equal to rtc ignoring case, at any position; an empty array gives
        // false.
        boolean isFound = false;
        
        // Search for RTC context
        for (int i = 0; i < splitUrl.length; i++)
        {
            if (splitUrl[i].equalsIgnoreCase(CONTEXT_RTC))
            {
                isFound = true;
                break;
            }
        }
        
        return isFound;
    }    

}
