package com.ibm.rtc.gateway.vp.util.cache;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.core.types.STId;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To avoid redundant conversion between Sametime user ID (STId) and
 * user e-mail, this cache keeps two maps between those two entities.
 * 
 * Note this is a bi-direction cache, if you need to clean cache use 
 * {@link VPUsersCache#clean} method
 */
public class VPUsersCache
{
	/** Standard logger */
    private static String			        s_className = VPUsersCache.class.getName();
    private static final Logger 	        s_logger    = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(VPUsersCache.class));
	/**
	 * Statistics are logged once every 100 lookups.
	 */
	private static int						PRINT_STATS_INTERVAL = 100;
	/** Map from STId (Sametime user ID) to VP user e-mail */
	private HashMap<STId, String>		 	_stUser2UserEmail = new HashMap<STId, String>();
	/** Map from VP user e-mail to STId (Sametime user ID) */
	private HashMap<String, STId>	 		_userEmail2STUser = new HashMap<String, STId>();
	// For statistic only
	private static int						s_accessCounter = 0;
	/**
	 * These counters are static and updated without locking, so concurrent lookups can lose
	 * increments; they are used only for statistics.
	 */
	private static int						s_hitcount = 0;
	private static NumberFormat 			s_formatter = NumberFormat.getPercentInstance();
	/** Instance of this singleton */
	private static VPUsersCache 			s_instance = new VPUsersCache();
  
	/**
	 * Private constructor: the single shared instance comes from getInstance.
	 */
	private VPUsersCache()
	{
		super ();
	}
	
	public static VPUsersCache getInstance()
	{
		return s_instance;
	}
	
	/**
	 * Add user to caches
	 * 
	 * @param userEmail
	 * @param stUser
	 */
	public void cacheUser(String userEmail, STId stUser)
	{
		if (s_logger.isLoggable(Level.FINER)) {
			StringBuffer logMsgParams = new StringBuffer("Caching user email: ");
			logMsgParams.append(userEmail);
			logMsgParams.append(", ST user ID: ");
			logMsgParams.append(stUser);
			s_logger.entering(s_className, "cacheUser", logMsgParams.toString());
		}
		if (stUser != null && userEmail != null) {
			// Both maps are updated while holding both maps' locks, taken in the same order as in
			// the remove methods.
			synchronized (_userEmail2STUser) {
			synchronized (_stUser2UserEmail) {
				STId prev = _userEmail2STUser.put(userEmail, stUser);
				// If the email was mapped to a different STId, the old reverse entry is removed so
				// that the two maps stay one-to-one.
				if (prev != null && !prev.equals(stUser)) { // check if there is a change of key
					if (s_logger.isLoggable(Level.WARNING)) {
						s_logger.logp(Level.WARNING, s_className, "cacheUser", "warn.override.previous",
								new String[]{prev.toString(), stUser.toString()});
					}
					_stUser2UserEmail.remove(prev);
				}
				// An earlier email that was already mapped to this STId stays in the email map;
				// only the reverse entry is replaced.
				_stUser2UserEmail.put(stUser, userEmail);
				
			}
			}
			if (s_logger.isLoggable(Level.FINER)) {
				s_logger.exiting(s_className, "cacheUser");
			}
		} else {
			if (s_logger.isLoggable(Level.WARNING)) {
				s_logger.logp(Level.WARNING, s_className, "cacheUser", "warn.null.key", new String[]{String.valueOf(stUser), userEmail});
			}
		}
	}
  
	/**
	 * Returns the STId based on user's email, returns <code>null</code> if STId wasn't found
	 * 
	 * @param  userEmail the user email
	 * @return fetched STId for the provided user e-mail or <code>null</code>.
	 */
	public STId getSTId (String userEmail)
	{
		STId stUser = null;
		synchronized (_userEmail2STUser){
			stUser = _userEmail2STUser.get(userEmail);
		}
		// Each lookup counts as a hit when it returns a non-null value.
		updateCacheHitRatio(stUser);
		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuffer logMsgParams = new StringBuffer("Retrieved STId: ");
			logMsgParams.append(stUser);
			logMsgParams.append(", for email: ");
			logMsgParams.append(userEmail);
			s_logger.logp(Level.FINEST, s_className, "getSTId", logMsgParams.toString());
		}
		return stUser;
	}
  
	/**
	 * Returns the user email based on STId, returns <code>null</code> if STId wasn't found
	 * 
	 * @param  stUser the user STId
	 * @return fetched user email for the provided STId or <code>null</code>.
	 */
	public String getUserEmail (STId stUser)
	{
		String userEmail = null;
		synchronized (_stUser2UserEmail){
			userEmail = _stUser2UserEmail.get(stUser);
		}
		updateCacheHitRatio(userEmail);
		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuffer logMsgParams = new StringBuffer("Retrieved email: ");
			logMsgParams.append(userEmail);
			logMsgParams.append(", for STId: ");
			logMsgParams.append(stUser);
			s_logger.logp(Level.FINEST, s_className, "getUserEmail", logMsgParams.toString());
		}
		return userEmail;
	}
	
	private void updateCacheHitRatio(Object user){
		s_accessCounter++;
		if (user != null){
			s_hitcount++;
		}
		// Example: 80 hits in 100 lookups logs "80%" at the 100th lookup.
		if (s_logger.isLoggable(Level.FINE) && s_accessCounter%PRINT_STATS_INTERVAL == 0){
			s_logger.logp(
					Level.FINE, 
					s_className, 
					"updateCacheHitRatio", 
					"VP user cache hit ratio: "+s_formatter.format((double)s_hitcount/(double)s_accessCounter)+", cache size: "+_stUser2UserEmail.size());
		}
	}
  
	/**
	 * Remove from cash STId by user email
	 * 
	 * @param  - userEmail user email
	 * 
	 * @return STId associated with email
	 */
	public STId removeUserEmail (String userEmail)
	{
		if (s_logger.isLoggable(Level.FINER)) {
			StringBuffer logMsgParams = new StringBuffer("email: ");
			logMsgParams.append(userEmail);
			s_logger.entering(s_className, "removeUserEmail", logMsgParams.toString());
		}
		// Both maps are updated under their locks; the reverse entry is removed if it points back to this email.
		STId stUser;
		synchronized (_userEmail2STUser) {
			synchronized (_stUser2UserEmail) {
				stUser = _userEmail2STUser.remove(userEmail);
				if (stUser != null && userEmail.equals(_stUser2UserEmail.get(stUser))) {
					_stUser2UserEmail.remove(stUser);
				}
			}
		}
		if (s_logger.isLoggable(Level.FINER)) {
			StringBuffer logMsgParams = new StringBuffer("STId: ");
			logMsgParams.append(stUser);
			s_logger.exiting(s_className, "removeUserEmail", logMsgParams.toString());
		}
		return stUser;
	}
  
	/**
	 * Remove from cache user email by STId
	 * 
	 * @param  - stUser STId
	 * 
	 * @return user email
	 */
	public String removeSTId (STId stUser)
	{
		if (s_logger.isLoggable(Level.FINER)) {
			StringBuffer logMsgParams = new StringBuffer("STId: ");
			logMsgParams.append(stUser);
			s_logger.entering(s_className, "removeSTId", logMsgParams.toString());
		}
		// Both maps are updated under their locks; the email entry is removed if it points back to this STId.
		String userEmail;
		synchronized (_userEmail2STUser) {
			synchronized (_stUser2UserEmail) {
				userEmail = _stUser2UserEmail.remove(stUser);
				if (userEmail != null && stUser.equals(_userEmail2STUser.get(userEmail))) {
					_userEmail2STUser.remove(userEmail);
				}
			}
		}
		if (s_logger.isLoggable(Level.FINER)) {
			StringBuffer logMsgParams = new StringBuffer("email: ");
			logMsgParams.append(userEmail);
			s_logger.exiting(s_className, "removeSTId", logMsgParams.toString());
		}
		return userEmail;
	}
	
	/**
	 * Clean the cache for VP users
	 * Use this method only when really needed. Do not use this method in loops
	 */
	public void clean()
	{
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "clean", "Cleaning VP users cache");
		}
		// The two maps are cleared one after the other, so between the two steps a reader can find
		// an entry in one map but not the other.
		synchronized (_userEmail2STUser) {
			_userEmail2STUser.clear();
		}
		synchronized (_stUser2UserEmail){
			_stUser2UserEmail.clear();
		}
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "clean");
		}
	}
}
