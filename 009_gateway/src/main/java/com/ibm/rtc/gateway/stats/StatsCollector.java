package com.ibm.rtc.gateway.stats;

import com.ibm.rtc.gateway.events.EventImpl;
import com.ibm.rtc.gateway.events.EventStatusImpl;
import com.ibm.rtc.gateway.events.ImEventImpl;
import com.ibm.rtc.gateway.events.PresenceEventImpl;
import com.ibm.rtc.gateway.events.SessionEventImpl;
import com.ibm.rtc.gateway.events.SubscriptionEventImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to collect the statistics for all the subscriptions and IMs between the gateway and all the PEs
 */
public class StatsCollector implements CoreStatsCollector
{

   private static final String SESSION_ID = "session id = ";

   private static final String STATENABLED = ", _statEnabled = ";

   private static final String ORIG_USER = "orig user = ";

   private static final String DEST_USER = ", Destination user = ";

   private static Logger s_logger = Logger.getLogger(StatsCollector.class.getName());

   private static final String _className = "StatsCollector";

   // name of the system property that, when set to true, enables statistics
   static final String ENABLE_DIAG_FLAG = "diag";

   // the <user,sessionsList> hash table (this table has all the subscription sessions per user, every subscription
   // appears twice in the table)
   private Hashtable _userSubscriptions = new Hashtable();

   // the <user,imsList> hash table (has all the ims of a user, every im session appears twice in the table)
   private Hashtable _userIMs = new Hashtable();

   // the <session,usersList> hash table (has the two users of every subscription session)
   private Hashtable _subscriptionsUsers = new Hashtable();

   // the <session,usersList> hash table (has the two users of every im session)
   private Hashtable _imsUsers = new Hashtable();

   // the list of subscription sessions
   private Hashtable _subscriptionsInfo = new Hashtable();

   // the list of all the different users that subscribe or send notifications.
   private String _userList = "";

   private String _userIMList = "";

   // the list of all the ims
   private Hashtable _imsInfo = new Hashtable();

   private Hashtable _notificationsInfo = new Hashtable();

   // determines if the stats is enable or disable
   public boolean _statEnabled = false;

   /**
    * One shared instance, created lazily by getInstance(). terminate() sets it back to null.
    */
   static StatsCollector _instance = null;

   private StatsCollector()
   {
      // The diag system property is read only here, when the instance is built. Changing the
      // property later has no effect until terminate() is called and getInstance() builds a new
      // instance; setStatEnabled overrides the value at runtime.
      _statEnabled = checkStatFlag();
   }

   public static StatsCollector getInstance()
   {
      // Created on first call. Two threads calling at once with no instance yet can each build
      // their own.
      if (_instance == null)
      {
         _instance = new StatsCollector();
      }
      return _instance;
   }

   /**
    * Drops the shared instance so that the next call to getInstance() creates a new one.
    */
   public void terminate()
   {
      // Only the static reference is cleared. Callers that still hold the old instance keep using
      // it and its tables, and the next getInstance() starts with empty tables.
      _instance = null;
   }

   /**
    * Set true to make it possible to collect diagnostic data, otherwise false.
    * 
    * @param enableStat
    */
   public void setStatEnabled(boolean enableStat)
   {
      _statEnabled = enableStat;
   }

   /**
    * Return true if collect diagnostic data is enabled, otherwise false.
    */
   public boolean isStatEnabled()
   {
      return _statEnabled;
   }
    
   /**
    * Updates only a subscription that subBeforePlgInStats has already stored. If the 'before'
    * event was never recorded, the 'after' event is dropped.
    */
   public void subAfterPlgInStats(SubscriptionEventImpl eventImpl)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
        
         StringBuffer msgSB = new StringBuffer(ORIG_USER).append(eventImpl.getOriginatorUser()).append(
            DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "subAfterPlgInStats", msgSB.toString());
      }

      if (_statEnabled)
      {
         // check to see if this sessionid alreday exists
         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());

         if (sInfo != null)
         {
            sInfo.setSubscribeEventAfterPlugins(eventImpl);
            s_logger.logp(Level.FINEST, _className, "subAfterPlgInStats", "putting the info in the table");
            _subscriptionsInfo.put(eventImpl.getSessionID(), sInfo);

         }
      }

   }
   /**
    * Runs even when statistics are disabled. A session id with no stored SubscriptionInfo is
    * ignored.
    */
   public void unsub(SubscriptionEventImpl eventImpl){
      if (s_logger.isLoggable(Level.FINER))
      {
         Object[] parms = {eventImpl.getSessionID(),eventImpl.getDestinationUser(),eventImpl.getOriginatorUser()};
         s_logger.entering(StatsCollector.class.getName(),
            "unsub", parms);
      }
      
      // check to see if this sessionid alreday exists
      SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());
      if (sInfo!=null) sInfo.setWasUnsubscribe(true);
   }
   /**
    * Like unsub, this ignores _statEnabled. It stamps the end time only on a subscription that is
    * already known.
    */
   public void unsubConfirmed(SubscriptionEventImpl eventImpl){
      if (s_logger.isLoggable(Level.FINER))
      {
         Object[] parms = {eventImpl.getSessionID(),new Integer(eventImpl.getStatus())};
         s_logger.entering(StatsCollector.class.getName(),
            "unsubConfirmed", parms);
      }
      
      // check to see if this sessionid alreday exists
      SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());
      if (sInfo!=null){
         sInfo.setWasUnsubscribeConfirmed(true);
         // save the time that this subscription was deleted
         long now = System.currentTimeMillis();
         // Uses the default locale's date/time style. DateFormat.format accepts a Number as
         // milliseconds since the epoch, so the boxed Long is formatted as that instant.
         DateFormat df = DateFormat.getDateTimeInstance();
         Long nowL = new Long(now);
         String endTimeS = df.format(nowL);
         sInfo.setEndTime(endTimeS);
      }
   }
  /**
   * This is the only subscription path that creates a SubscriptionInfo. The later after-plugins,
   * confirmation, notify and error calls find nothing unless this one ran first for the same
   * session id.
   */
  public void subBeforePlgInStats(SubscriptionEventImpl eventImpl)
   {

      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(ORIG_USER).append(eventImpl.getOriginatorUser()).append(
            DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "subBeforePlgInStats", msgSB.toString());
      }
      if (_statEnabled)
      {

         // check to see if this sessionid alreday exists
         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());

         if (sInfo == null)
         {
            s_logger.logp(Level.FINEST, _className, "subBeforePlgInStats", "subscriptionInfo is null");
            sInfo = new SubscriptionInfo(eventImpl.getSessionID());
         }

         s_logger.logp(Level.FINEST, _className, "subBeforePlgInStats", "Storing the subscribe 'before' event ");
        
         sInfo.setSubscribeEventBeforePlugins(eventImpl);
         _subscriptionsInfo.put(eventImpl.getSessionID(), sInfo);

      }

   }

   /**
    * Drops the subscription from every table keyed by its session id, and also removes its id from
    * both users' session lists.
    */
   public void unsubscribeForStat(SubscriptionEventImpl eventImpl)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(ORIG_USER);
         msgSB.append(eventImpl.getOriginatorUser()).append(DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "unsubscribeForStat", msgSB.toString());
      }
      if (_statEnabled)
      {
         // removing the subscription info from the subscription list
         _subscriptionsInfo.remove(eventImpl.getSessionID());

         // removing the session on the user's subscription list
         ArrayList userSubs = (ArrayList)_userSubscriptions.get(eventImpl.getOriginatorUser());
         // A user with no list yields null, and the loop condition stops at once in that case. The
         // comparison is by value, so any equal session id String matches.
         for (int i = 0; userSubs != null && i < userSubs.size(); i++)
         {
            // this equality is correct since we want to compate identical sessionids
            if (eventImpl.getSessionID().equals(userSubs.get(i)))
               userSubs.remove(i);
         }
         userSubs = (ArrayList)_userSubscriptions.get(eventImpl.getDestinationUser());
         for (int i = 0; userSubs != null && i < userSubs.size(); i++)
         {
            // this equality is correct since we want to compate identical sessionids
            if (eventImpl.getSessionID().equals(userSubs.get(i)))
               userSubs.remove(i);
         }

         // removing the users from the subscription users list
         _subscriptionsUsers.remove(eventImpl.getSessionID());
         _userIMs.remove(eventImpl.getSessionID());
         _imsUsers.remove(eventImpl.getSessionID());
      }
   }

   /**
    * set the subscription as confirmed and mark it as a valid one.
    * 
    * @param eventImpl
    */
   public void onSubForStat(EventImpl eventImpl)
   {
      // Marks the subscription as confirmed so it is counted as valid. An unknown session id is
      // ignored.
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(SESSION_ID);
         msgSB.append(eventImpl.getSessionID()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "onSubForStat", msgSB.toString());
      }
      if (_statEnabled)
      {
         // check to see if this sessionid alreday exists
         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());
         if (sInfo != null)
         {
            // this subscription will be included as a valid one
            sInfo.setIsConfirmed(true);
            _subscriptionsInfo.put(eventImpl.getSessionID(), sInfo);
         }
      }
   }

   /**
    * set the notification of the subscription as confirmed, together with the notify requests that have the same
    * request id.
    * 
    * @param eventImpl
    */
   public void onNotifyForStat(PresenceEventImpl eventImpl)
   {
      // Confirms the subscription's notification and every stored notify request on this session
      // whose request id matches. Each matching request also takes this event's status.
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(SESSION_ID);
         msgSB.append(eventImpl.getSessionID()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "onNotifyForStat", msgSB.toString());
      }
      if (_statEnabled)
      {
         // check to see if this sessionid alreday exists
         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());
         if (sInfo != null)
         {
            sInfo.setIsNotifyConfirmed(true);
            _subscriptionsInfo.put(eventImpl.getSessionID(), sInfo);
         }

         // Notify requests are kept per session id in arrival order, and several can share one
         // request id.
         ArrayList notifyList = (ArrayList)_notificationsInfo.get(eventImpl.getSessionID());
         if (notifyList != null)
         {
            for (int i = 0; i < notifyList.size(); i++)
            {
               NotifyRequestInfo notifyRequest = (NotifyRequestInfo)notifyList.get(i);
               if (eventImpl.getRequestID() == null ? notifyRequest.getRequestId() == null
                     : eventImpl.getRequestID().equals(notifyRequest.getRequestId()))
               {
                  notifyRequest.setIsConfirmed(true);
                  notifyRequest.setConfirmationStatus(eventImpl.getStatus());
               }
            }
         }
      }
   }

   /**
    * When a new notify request is received the originator user is added to the users list and the request is stored.
    * 
    * @param eventImpl
    */
   public void notifyAfterPlgInStat(PresenceEventImpl eventImpl)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(ORIG_USER).append(eventImpl.getOriginatorUser()).append(
            DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "notifyAfterPlgInStat", msgSB.toString());
      }

      // check to see if this sessionid alreday exists
      SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());

      if (_statEnabled && sInfo != null)
      {

         // update the notify after plugins event on the table
         sInfo.setNotifyEventAfterPlugins(eventImpl);
         s_logger.logp(Level.FINEST, _className, "notifyAfterPlgInStat", "Saving the info on the table");

         _subscriptionsInfo.put(eventImpl.getSessionID(), sInfo);
         sInfo.setWasNotify(true);
         _subscriptionsInfo.put(eventImpl.getSessionID(), sInfo);

         String origUser = eventImpl.getOriginatorUser();

         // Membership is a substring test on the ';'-joined string. For example, with "alice;"
         // stored, "ali" counts as already present and is not appended. The same test guards
         // _userIMList.
         if (_userList.indexOf(origUser) == -1)
         {
            // Both branches produce the same layout: each name is followed by ';', for example
            // "a;" then "a;b;".
            if (_userList.equals(""))
            {
               // empty list
               _userList = origUser + ";";//$NON-NLS-1$
            }
            else
            {
               _userList = _userList + origUser + ";"; //$NON-NLS-1$
            }
         }

         // The list for a session is created on the first notify, and every later notify appends a
         // new NotifyRequestInfo to it.
         ArrayList notifyList = (ArrayList)_notificationsInfo.get(eventImpl.getSessionID());
         if (notifyList == null)
         {
            notifyList = new ArrayList();
         }
         NotifyRequestInfo notifyRequest = new NotifyRequestInfo(eventImpl.getSessionID());
         notifyRequest.setRequestId(eventImpl.getRequestID());
         notifyRequest.setToUser(eventImpl.getDestinationUser());
         notifyRequest.setFromUser(eventImpl.getOriginatorUser());
         if (eventImpl.getEventStatus() != null)
            notifyRequest.setUserStatus(eventImpl.getUserStatus().toString());
         notifyList.add(notifyRequest);
         _notificationsInfo.put(eventImpl.getSessionID(), notifyList);

         s_logger.logp(Level.FINEST, _className, "notifyAfterPlgInStat", "userList = " + _userList);
      }
   }

   /**
    * Stores the notify event received before the plugins on the subscription with the same session id.
    * 
    * @param eventImpl
    */
   public void notifyBeforePlgInStat(PresenceEventImpl eventImpl)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(ORIG_USER).append(eventImpl.getOriginatorUser()).append(
            DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "notifyBeforePlgInStat", msgSB.toString());
      }
      if (_statEnabled)
      {

         // check to see if this sessionid alreday exists
         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());

         if (sInfo != null)
         {
            // update the notification to _before_ plugins because a new
            // notification on this sessionId
            sInfo.setNotifyEventBeforePlugins(eventImpl);
         }

      }
   }

   /**
    * When an error is received it is added to the subscription with the same session id.
    * 
    * @param eventImpl
    * @param errorMessage
    */
   public void addErrorForSubscription(EventImpl eventImpl, String errorMessage)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(SESSION_ID);
         msgSB.append(eventImpl.getSessionID()).append(", errorMessage = ").append(errorMessage);//$NON-NLS-1$

         s_logger.logp(Level.FINEST, _className, "addErrorForSubscription", msgSB.toString());
      }
      if (_statEnabled)
      {

         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());

         if (sInfo != null)
         {
            sInfo.addError(errorMessage);
         }
      }
   }

   /**
    * When an error is received it is added to the subscription with the same session id, if there is one.
    * 
    * @param eventImpl
    * @param errorMessage
    */
   public void addErrorForSubscriptionRes(EventImpl eventImpl, String errorMessage)
   {

      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(SESSION_ID);
         msgSB.append(eventImpl.getSessionID()).append(", errorMessage = ").append(errorMessage);//$NON-NLS-1$

         s_logger.logp(Level.FINEST, _className, "addErrorForSubscriptionRes", msgSB.toString());
      }
      if (_statEnabled && eventImpl.getSessionID() != null)
      {

         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());

         if (sInfo != null)
         {
            sInfo.addError(errorMessage);
         }
      }
   }

   /**
    * When an error is received it is added to the im with the same session id.
    * 
    * @param eventImpl
    * @param errorMessage
    */
   public void addErrorForIM(EventImpl eventImpl, String errorMessage)
   {
      s_logger.entering(StatsCollector.class.getName(),
         "addErrorForIM");

      if (_statEnabled)
      {

         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());

         if (mInfo != null)
         {
            mInfo.addError(errorMessage);
         }
      }
   }

   /**
    * When an error response is received it is added to the im with the same session id.
    * 
    * @param eventImpl
    * @param errorMessage
    */
   public void addErrorForIMRes(EventStatusImpl eventImpl, String errorMessage)
   {
      s_logger.entering(StatsCollector.class.getName(),
         "addErrorForIM");

      if (_statEnabled)
      {

         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());

         if (mInfo != null)
         {
            mInfo.addError(errorMessage);
         }
      }
   }

   /**
    * into _userSubscriptions the origUser has a new sessionId, the destUser has a new sessionid into _subscriptionsUsers
    * a new entry will be created with the sessionId and its users, all the users will be added onto the list of users
    * if they didn't exist
    * 
    * @param eventImpl
    * @param sessionId
    * @param origUser
    * @param destUser
    */
   public void storeSubscriptionsForStat(SubscriptionEventImpl eventImpl, String sessionId, String origUser,
      String destUser)
   {
      if (_statEnabled)
      {

         if (s_logger.isLoggable(Level.FINEST))
         {
            StringBuffer msgSB = new StringBuffer("Session orig user = ");
            msgSB.append(eventImpl.getOriginatorUser()).append(",session destination user = ").append(
               eventImpl.getDestinationUser()).append(", orig user = ").append(origUser).append(
               DEST_USER).append(destUser).append(
               ", SessionId = ").append(sessionId).append(STATENABLED).append(_statEnabled);

            s_logger.logp(Level.FINEST, _className, "storeSubscriptionsForStat", msgSB.toString());
         }

         /* add this session to the user's list of sessions */
         ArrayList origUserSessions = (ArrayList)_userSubscriptions.get(origUser);
         if (origUserSessions == null)
         {
            origUserSessions = new ArrayList();
         }
         origUserSessions.add(sessionId);
         s_logger.logp(Level.FINEST, _className, "storeSubscriptionsForStat", "Orig user " + origUser
            + " has added subscription to its tables");
         _userSubscriptions.put(origUser, origUserSessions);

         ArrayList destUserSessions = (ArrayList)_userSubscriptions.get(destUser);
         if (destUserSessions == null)
         {
            destUserSessions = new ArrayList();
         }
         destUserSessions.add(sessionId);
         s_logger.logp(Level.FINEST, _className, "storeSubscriptionsForStat", "Destination user " + destUser
            + " has added subscription to its tables");
         _userSubscriptions.put(destUser, destUserSessions);

         // Order is fixed: index 0 holds the subscribing user and index 1 holds the notifying
         // user.
         ArrayList users = new ArrayList();
         users.add(origUser);
         users.add(destUser);

         s_logger.logp(Level.FINEST, _className, "storeSubscriptionsForStat", "The session " + sessionId + "has added two users"
            + origUser + " and " + destUser + " to its table");

         _subscriptionsUsers.put(sessionId, users);

         // append the new user to the existing user list if it didn't exist before.

         if (_userList.indexOf(origUser) == -1)
         {
            if (_userList.equals(""))
            { //$NON-NLS-1$
               // empty list
               _userList = origUser + ";";//$NON-NLS-1$
            }
            else
            {
               _userList = _userList + origUser + ";"; //$NON-NLS-1$
            }
         }

         if (_userList.indexOf(destUser) == -1)
         {
            if (_userList.equals(""))
            { //$NON-NLS-1$
               // empty list
               _userList = destUser + ";";//$NON-NLS-1$
            }
            else
            {
               _userList = _userList + destUser + ";"; //$NON-NLS-1$
            }
         }

         s_logger.logp(Level.FINEST, _className, "storeSubscriptionsForStat", "users List = " + _userList);

         // The users are set only if the 'before' event already created the SubscriptionInfo. The
         // lookup uses the event's session id, while the put uses the sessionId argument.
         SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(eventImpl.getSessionID());
         if (sInfo != null)
         {
            sInfo.setUserSubscribe(origUser);
            sInfo.setUserNotify(destUser);
            _subscriptionsInfo.put(sessionId, sInfo);
         }

      }

   }

   /**
    * When an im starts, the two users are stored into the im users list and into the im session tables
    * 
    * @param eventImpl
    */
   public void startSessionBeforePlgInForStat(SessionEventImpl eventImpl)
   {

      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(ORIG_USER).append(eventImpl.getOriginatorUser()).append(
            DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "startSessionBeforePlgInForStat", msgSB.toString());
      }

      if (_statEnabled)
      {

         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());

         if (mInfo == null)
         {
            s_logger.logp(Level.FINEST, _className, "startSessionBeforePlgInForStat", "The imInfo is null creating new one");
            mInfo = new IMInfo(eventImpl.getSessionID());
         }
         
         if (_userIMList.indexOf(eventImpl.getOriginatorUser()) == -1)
         {
            if (_userIMList.equals(""))
            { //$NON-NLS-1$
               // empty list
               _userIMList = eventImpl.getOriginatorUser() + ";";//$NON-NLS-1$
            }
            else
            {
               _userIMList = _userIMList + eventImpl.getOriginatorUser() + ";"; //$NON-NLS-1$
            }
         }

         if (_userIMList.indexOf(eventImpl.getDestinationUser()) == -1)
         {
            if (_userIMList.equals(""))
            { //$NON-NLS-1$
               // empty list
               _userIMList = eventImpl.getDestinationUser() + ";";//$NON-NLS-1$
            }
            else
            {
               _userIMList = _userIMList + eventImpl.getDestinationUser() + ";"; //$NON-NLS-1$
            }
         }

         // Order is fixed: index 0 holds the originator and index 1 holds the destination.
         ArrayList users = new ArrayList();
         users.add(eventImpl.getOriginatorUser());
         users.add(eventImpl.getDestinationUser());
         if (s_logger.isLoggable(Level.FINEST))
         {
            StringBuffer msgSB = new StringBuffer("The session ");
            msgSB.append(eventImpl.getSessionID()).append("has added two users").append(eventImpl.getOriginatorUser()).append(
               " and ").append(
               eventImpl.getDestinationUser()).append(" to its table");

            s_logger.logp(Level.FINEST, _className, "startSessionBeforePlgInForStat", msgSB.toString());
         }
         _imsUsers.put(eventImpl.getSessionID(), users);

         /* add this session to the user's list of sessions */
         ArrayList origUserSessions = (ArrayList)_userIMs.get(eventImpl.getOriginatorUser());
         if (origUserSessions == null)
         {
            origUserSessions = new ArrayList();
         }
         origUserSessions.add(eventImpl.getSessionID());
         s_logger.logp(Level.FINEST, _className, "startSessionBeforePlgInForStat", "Orig user " + eventImpl.getOriginatorUser()
            + " has added IM session to its tables");
         _userIMs.put(eventImpl.getOriginatorUser(), origUserSessions);

         ArrayList destUserSessions = (ArrayList)_userIMs.get(eventImpl.getDestinationUser());
         if (destUserSessions == null)
         {
            destUserSessions = new ArrayList();
         }
         destUserSessions.add(eventImpl.getSessionID());
         s_logger.logp(Level.FINEST, _className, "startSessionBeforePlgInForStat", "Destination user " + eventImpl.getDestinationUser()
            + " has added IM session to its tables");

         _userIMs.put(eventImpl.getDestinationUser(), destUserSessions);

         mInfo.setFromUser(eventImpl.getOriginatorUser());
         mInfo.setToUser(eventImpl.getDestinationUser());
         mInfo.setEventBeforePlugins(eventImpl, 1);
         _imsInfo.put(eventImpl.getSessionID(), mInfo);

      }

   }

   /**
    * After plug-ins events will be stored into the im table. This does not add any new info to the tables since the
    * users should have been added at the before plug-ins event
    * 
    * @param eventImpl
    */
   public void startSessionAfterPlgInForStat(SessionEventImpl eventImpl)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(ORIG_USER).append(eventImpl.getOriginatorUser()).append(
            DEST_USER).append(
            eventImpl.getDestinationUser()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "startSessionAfterPlgInForStat", msgSB.toString());
      }

      if (_statEnabled)
      {

         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());

         if (mInfo == null)
         {
            s_logger.logp(Level.FINEST, _className, "startSessionAfterPlgInForStat", "The imInfo is null creating new one");
            mInfo = new IMInfo(eventImpl.getSessionID());
         }

         if (s_logger.isLoggable(Level.FINEST))
         {
            StringBuffer msgSB = new StringBuffer("The communities after the plugins are: orig Community - ");
            msgSB.append(eventImpl.getOriginatorCommunityName()).append("Destination Community - ").append(
               eventImpl.getDestinationCommunityName());

            s_logger.logp(Level.FINEST, _className, "startSessionAfterPlgInForStat", msgSB.toString());
         }
         mInfo.setEventAfterPlugins(eventImpl, 1);
         _imsInfo.put(eventImpl.getSessionID(), mInfo);

      }

   }

   /**
    * this method will confirm the im to be counted as an im in the stats
    * 
    * @param eventImpl
    */
   public void startSessionConfirmationForStat(SessionEventImpl eventImpl)
   {
      if (s_logger.isLoggable(Level.FINE))
      {
         StringBuffer msgSB = new StringBuffer(SESSION_ID);
         msgSB.append(eventImpl.getSessionID()).append(STATENABLED).append(_statEnabled);

         s_logger.logp(Level.FINEST, _className, "startSessionConfirmationForStat", msgSB.toString());
      }

      if (_statEnabled)
      {

         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());

         if (mInfo != null)
         {
            mInfo.setIsConfirmed(true);
            _imsInfo.put(eventImpl.getSessionID(), mInfo);
         }
      }
   }

   /**
    * Add a new message to the im with the session id equals to the given one
    * 
    * @param eventImpl
    */
   public void IM(ImEventImpl eventImpl)
   {
      s_logger.entering(StatsCollector.class.getName(),
         "IM");

      if (_statEnabled)
      {

         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());

         if (mInfo != null)
         {
            // creating new instance
            IMInfo messageInfo = new IMInfo(eventImpl.getSessionID());
            messageInfo.setFromUser(eventImpl.getOriginatorUser());
            messageInfo.setToUser(eventImpl.getDestinationUser());
            mInfo.addMessage(messageInfo);
            _imsInfo.put(eventImpl.getSessionID(), mInfo);
         }
      }
   }

   /**
    * set this message as valid(confirmed)
    * 
    * @param eventImpl
    */
   public void IMConfirmed(ImEventImpl eventImpl)
   {

      s_logger.entering(StatsCollector.class.getName(),
         "IMConfirmed");

      if (_statEnabled)
      {
         IMInfo mInfo = (IMInfo)_imsInfo.get(eventImpl.getSessionID());
         if (mInfo != null)
         {
            ArrayList messages = mInfo.getMessages();

            // The stored list is read as IMInfo elements. Any other element type would throw
            // ClassCastException here.
            for (IMInfo miMessage : (ArrayList<IMInfo>)messages)
            {
               // The comparison is by value against the event's session id, and every child
               // message carries its session's id. So one confirmation marks all matching messages
               // of the session, not a single message.
               if (eventImpl.getSessionID().equals(miMessage.getSessionId()))
               {
                  miMessage.setIsConfirmed(true);
               }
            }
         }
      }
   }

   /**
    * Returns the ';'-terminated list of users, or "" when no user has been added.
    */
   public String getUsersList()
   {
      return _userList;
   }

   /**
    * Clears the list of users.
    */
   public void resetUsersList()
   {
      _userList = "";
   }

   /**
    * Clears the list of im users.
    */
   public void resetIMUsersList()
   {
      _userIMList = "";
   }

   public String getIMUsersList()
   {
      return _userIMList;
   }

   /**
    * get all the subscriptions that have been added into the stats collector
    */
   public Hashtable getSubscriptionsInfo()
   {
      return _subscriptionsInfo;
   }

   /**
    * get all the ims that have been added into the stats collector
    */
   public Hashtable getIMsInfo()
   {
      return _imsInfo;
   }

   public Hashtable getUsersSubscriptions()
   {
      return _userSubscriptions;
   }

   public Hashtable getUsersIMs()
   {
      return _userIMs;
   }

   public Hashtable getSubscriptionsUsers()
   {
      return _subscriptionsUsers;
   }

   public Hashtable getIMsUsers()
   {
      return _imsUsers;
   }

   public Hashtable getNotifications()
   {
      return _notificationsInfo;
   }

   /**
    * this function tries to load the diag flag from the system properties
    * 
    * @return true if the diag flag is true otherwise false to disable the statistics
    */
   static boolean checkStatFlag()
   {
      String diagProp = System.getProperty(ENABLE_DIAG_FLAG);
      if (diagProp != null)
      {
         if (diagProp.equals("true"))//$NON-NLS-1$
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Runs regardless of _statEnabled. When a session id exists in both tables, the subscription
    * takes precedence, and an id found in neither is ignored.
    */
   public void addErrorMessage(String sessionId, String message,boolean error){
      SubscriptionInfo sInfo = (SubscriptionInfo)_subscriptionsInfo.get(sessionId);
      if (sInfo != null)
      {
         sInfo.addErrorMessage(message,error);
      }
      else{
          // should be an im session id
          IMInfo mInfo = (IMInfo)_imsInfo.get(sessionId);

          if (mInfo != null)
          {
             mInfo.addErrorMessage(message,error);
          }
      }
   }
}
