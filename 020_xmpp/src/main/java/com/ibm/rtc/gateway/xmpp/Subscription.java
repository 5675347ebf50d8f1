package com.ibm.rtc.gateway.xmpp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Class that holds the different clients
// in a given subscription:
// client boundJID:  resource
// sessionId:        the sessionId used by the core
// originator:       the presentity that originated the subscription
// target:           the presentity the subscription was done for

public class Subscription {
    
    private final String originator;
    private final String target;
    /**
     * Resources and both maps must stay consistent; removeResource and removeSession each clear an
     * entry from all three, keyed from either side.
     */
    private final Set<String> resources = Collections.synchronizedSet(new HashSet<String>(1));
    private final Set sessions = Collections.synchronizedSet(new HashSet(1));
    /**
     * Hashtable rejects null keys and values, so a null session id passed to addResourceSession
     * throws NullPointerException here.
     */
    private final Map<String,String> resourceBySession = new Hashtable<String,String>(1);
    private final Map<String,String> sessionByResource = new Hashtable<String,String>(1);
    private String subscriptionId = null;
    
    /**
     * The id argument is ignored and subscriptionId stays null, so the first session added later
     * becomes the subscription id.
     */
    Subscription(String org, String tar, String id){
        originator = org;
        target = tar;
        subscriptionId = null;
    }        
    Subscription(String org, String tar){
        originator = org;
        target = tar;
    }    
    public String getSubscriptionId(){
        return subscriptionId;
    }
    public void setSubscriptionId(String id){
        subscriptionId = id;
    }
    /**
     * This checks the session map filled by addResourceSession.
     */
    public boolean hasMoreSessions(){
        return (resourceBySession.size() > 0);
    }
    // get session id for resource
    public String getSessionByResource(String res){
        if (res != null){
            return sessionByResource.get(res);
        }
        return null;
    }
    
    public String getOriginator(){
        return originator;
    }
    public String getTarget(){
        return target;
    }
    // add the clients details 
    // associate resource to the sessionId
    // not thready safe
    void addResourceSession(String res, String sId){
        addResource(res);
        if (res != null){
            resourceBySession.put(sId,res);
            sessionByResource.put(res, sId);
        }else{ // when resource == null replicate sId for both, resource and session
            resourceBySession.put(sId,sId);
            sessionByResource.put(sId, sId);
        }        
        // Only the first session id sticks, so removing that session later leaves subscriptionId
        // pointing at a session that no longer exists.
        if (subscriptionId==null){
            subscriptionId=sId; // first sId registered is used as subscriptionId
        }
    }
    // get the resource for given session id
    public String getResourceBySession(String sId){
        return resourceBySession.get(sId);
    }
    
    
    /**
     * The iterator is over a live Hashtable key set and is not synchronized; adding or removing
     * sessions while iterating can throw ConcurrentModificationException.
     */
    public Iterator getSessions(){
        return resourceBySession.keySet().iterator();
    }
    // add a resource to the subscription
    void addResource(String aRes){        
        if ((aRes != null) && (!hasResource(aRes))){            
            resources.add(aRes);
        }
    }
    void removeResource(String aRes){
        if (aRes != null){
            resources.remove(aRes);
            String sId = sessionByResource.remove(aRes);
            if (sId != null){
                resourceBySession.remove(sId);
            }
        }
    }    
    /**
     * The argument is a session id. Removing it also drops its resource, so a later removeResource
     * of the same name finds nothing.
     */
    void removeSession(String sRes){
        if (sRes != null){
            String res = resourceBySession.remove(sRes);
            if (res != null){
                sessionByResource.remove(res);
                resources.remove(res);
            }
        }
    }    
    public boolean hasResource(String aRes){
        return resources.contains(aRes);
    }
    boolean hasMoreResources(){
        return !resources.isEmpty();
    }   
    
    public String toString() { 
        return "Subscription: "+originator + " ==> "+ target; 
    }    
    
   
    
}
