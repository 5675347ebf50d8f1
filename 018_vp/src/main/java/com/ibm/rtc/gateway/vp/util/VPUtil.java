package com.ibm.rtc.gateway.vp.util;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.config.ConfigurationManager;
import com.ibm.rtc.gateway.vp.connector.VPConnector;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class used to support Virtual Place
 */
public class VPUtil {
	/** Randomly generated int used in formation of unique ext user login id */
	public static final int s_random_WAS_id = new Random().nextInt();
	/** String representation of this class name */
	private static String s_className = VPUtil.class.getName();
	/** Standard logger */
	private final static Logger s_logger = Logger.getLogger(s_className,
			LoggerMultiLangUtil.getRsrcBundleName(VPUtil.class));
	/** Local machine IP address */
	private static String s_localIPAddress;
	/** Singlton instance */
	private static VPUtil s_instance = new VPUtil();
	/** Prefix string for external user STId */
	public static final String EXTERNAL_USER_INITIAL = "@E ";

	/**
	 * If the local host cannot be resolved, the address stays null and login ids contain the text
	 * "null".
	 */
	private VPUtil() {
		super();
		try {
			s_localIPAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			if (s_logger.isLoggable(Level.SEVERE)) {
				s_logger.logp(Level.SEVERE, s_className, "VPUtil", e.getLocalizedMessage());
			}
		}
	}

	/**
	 * 
	 * @return VPUtil an instance of VPUtill
	 */
	public static VPUtil getInstance() {
		return s_instance;
	}

	/**
	 * Convert an external user id to an email address
	 * 
	 * @param externalUserId
	 * @return String an email address
	 */
	public static String convertExternalUserToEmail(String externalUserId) {
		return externalUserId.replaceFirst(EXTERNAL_USER_INITIAL, "");
	}

	/**
	 * Get the {@link STUserInstance} associated with users email, return with VP community.
	 * 
	 * @param userEmail
	 * @return STUserInstance
	 * @see STUserInstance
	 */
	public static STUserInstance getSTUserInstance(String userEmail, String communityName) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "getSTUserInstance", "email: " + userEmail + ", community name: "
					+ communityName);
		}
		// Form unique ST login id
		STLoginId userLoginId = new STLoginId(getUniqueExtLoginId(userEmail), "");
		// The user type is passed as a short; 4099 fits in a short unchanged.
		int type = 4099;
		// STId is a compound id, where the first parameter id=email, the second
		// parameter is the community name.
		STId stId = new STId(userEmail, communityName);
		// The email is used both as the id part and as the display name.
		STUserInstance stUser = new STUserInstance(userLoginId, (short) type, stId, userEmail, "", null, null);
		stUser.setExternalUser(); // mark as external user
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "getSTUserInstance", stUser);
		}
		return stUser;
	}

	/**
	 * A unique ext login id is calculated by IP of sametimegateway machine + user email + a random int.
	 * 
	 * @param userEmail
	 *            users emial which uniquely identifies him in gateway domain
	 * @return a unique string representation for login id
	 */
	private static String getUniqueExtLoginId(String userEmail) {
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.entering(s_className, "getUniqueExtLoginId", "user email: " + userEmail);
		}
		// The initial capacity of 50 is only a size hint; longer ids still grow the buffer.
		StringBuffer uniqueLoginId = new StringBuffer(50);
		uniqueLoginId.append(EXTERNAL_USER_INITIAL);
		uniqueLoginId.append(s_localIPAddress);
		uniqueLoginId.append(userEmail);
		uniqueLoginId.append("random="+s_random_WAS_id);
		String id = uniqueLoginId.toString();
		if (s_logger.isLoggable(Level.FINER)) {
			s_logger.exiting(s_className, "getUniqueExtLoginId", id);
		}
		return id;
	}
	
	/**
	 * Returns the protocol that gateway uses to connect VP 
	 * @return int the login type
	 */
	public static int getProtocolType(){
		// This local variable is never read; the configured connector type is returned.
		int loginType = -1 ;
		
		//get the value from ConfigurationManager
		return ConfigurationManager.getInstance().getConnectorType(VPConnector.class);
	}

}
