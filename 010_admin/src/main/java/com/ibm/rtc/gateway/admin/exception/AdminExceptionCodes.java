/*
 * Integer codes carried by the admin exceptions through getExceptionCode: 1 to 10 mark
 * invalid-input exceptions, 31 an undefined illegal argument, 50 a missing message handler, and
 * 100 upward save failures.
 */
package com.ibm.rtc.gateway.admin.exception;

/**
 *  Container for constant values for admin service exception codes
 */
public abstract class AdminExceptionCodes
{
	// Undefined exception
	public static final int UNDEFINED_EXCEPTION = -1 ;
	
	/**
	 * Each Invalid exception subclass passes its matching code here to the
	 * AdminInvalidInputException constructor, with or without a message.
	 */
	public static final int INVALID_COMMUNITY_UID = 1;
	public static final int INVALID_CUSTOMPROPERTY_NAME = 2;
	public static final int INVALID_DOMAINNAME = 3;
	public static final int INVALID_MESSAGEHANDLER_TYPE = 4;
	public static final int INVALID_MESSAGEHANDLER_UID = 5;
	public static final int INVALID_MESSAGEHANDLER_UID_LIST = 6;
	public static final int INVALID_PROTOCOLCONNECTOR_UID = 7;
	public static final int INVALID_ROUTE_UID = 8;
	public static final int INVALID_RTCSERVER_UID = 9;
	public static final int INVALID_USERGROUP_NAME = 10;
	
	/* Local Exceptions */
	public static final int UNDEFINED_ILLEGAL_ARGUMENT_EXCEPTION = 31;
	
	// Local exceptions not remoteable
	public static final int MESSAGEHANDLER_NOT_FOUND = 50;
	
	// Save Exceptions
	public static final int GENERAL_SAVE_EXCEPTION = 100;
	/**
	 * SaveException falls back to GENERAL_SAVE_EXCEPTION when no code is given; these specific
	 * save codes reach it only through its int constructors.
	 */
	public static final int SAVE_CONFIG_TRANSACTION = 101;
	public static final int SAVE_CONFIGURATION_TRANSACTION = 102;
	public static final int SAVE_DAO_EXCEPTION =	103;
	public static final int SAVE_DATE = 121;
	public static final int SAVE_DUPLICATE_DOMAINNAME = 122;
	public static final int SAVE_ILLEGAL_COMMUNITY_NAME = 123;
	public static final int SAVE_DOMAIN_NAME = 124;
}
