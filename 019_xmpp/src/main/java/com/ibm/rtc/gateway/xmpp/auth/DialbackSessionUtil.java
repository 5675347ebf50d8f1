/*
 * Makes and checks dialback keys. Each key is the SHA hash of "id:to:from:secret" written as hex,
 * and validateKey recomputes it and compares. The secret is drawn once when the class loads, so
 * keys made before a restart no longer match.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DialbackSessionUtil
{
	private static String classname = DialbackSessionUtil.class.getName();
	private final static Logger logger = Logger.getLogger(classname, "com.ibm.rtc.gateway.xmpp.util.util");
	/** The secret of this server's dialback keys, drawn at random when the server starts. */
	public static final String SECRET_KEY = new BigInteger(160, new SecureRandom()).toString(16);

	/**
	 * A null generated key or any exception gives false; the comparison is exact and
	 * case-sensitive.
	 */
	public static boolean validateKey(String key, String id, String to, String from, String secretKey)
	{
		boolean isValid = true;
		try
		{
			String generatedKey = generateKey(id, to, from, secretKey);
			if (generatedKey == null)
				return false;
			isValid = generatedKey.equals(key);
		}
		catch (Exception e)
		{
			isValid = false;
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, classname, "validateKey", "failed with: " + e.getLocalizedMessage());
			}
		}
		return isValid;
	}
	public static String generateKey(String id, String to, String from, String secretKey)
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(classname, "generateKey", new Object[]{id, to, from});
		}
		String keyStr = null;

		try
		{
			StringBuffer buff = new StringBuffer();

			// Colons separate the fields, and a null field is appended as "null", so both sides
			// must pass the same values in the same order.
			buff.append(id).append(":")
			.append(to).append(":")
			.append(from).append(":")
			.append(secretKey);

			byte[] ba = buff.toString().getBytes("8859_1");

			//create an SHA digest
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(ba);

			byte[] byteHash = md.digest();

			StringBuffer buffer = new StringBuffer();
			// Each byte is masked to 0–255 and written without zero padding: 0x0a gives "a" and
			// 0xff gives "ff". A 20-byte hash therefore yields 20 to 40 characters, which stays
			// consistent because both sides use this method.
			for (int i = 0 ; i < byteHash.length ; ++i)
				buffer.append(Integer.toHexString(byteHash[i] & 0xff));

			//the dialback key
			keyStr = buffer.toString();
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, classname, "generateKey", "failed with: " + e.getLocalizedMessage());
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(classname, "generateKey");
		}
		return keyStr;
	}
}
