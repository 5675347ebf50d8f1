package com.ibm.rtc.gateway.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Describes the gateway's status codes (0 success, others failures) with the texts of the bundle
 * com.ibm.rtc.gateway.common.common (keys gw.rc.N).
 */
public class GatewayReturnCodeMessages {

	private static final GatewayReturnCodeMessages s_instance = new GatewayReturnCodeMessages();

	/**
	 * Loaded once, when the singleton is built.
	 */
	private final ResourceBundle _bundle = ResourceBundle.getBundle(
			LoggerMultiLangUtil.getRsrcBundleName(GatewayReturnCodeMessages.class));

	private GatewayReturnCodeMessages() {
	}

	public static GatewayReturnCodeMessages getInstance() {
		return s_instance;
	}

	public String getGwDesc(int code) {
		try {
			return _bundle.getString("gw.rc." + code);
		} catch (MissingResourceException e) {
			// An unknown code such as 42 gives the gw.rc.unknown text plus " 42"; if that key is
			// missing too, the exception propagates.
			return _bundle.getString("gw.rc.unknown") + " " + code;
		}
	}
}
