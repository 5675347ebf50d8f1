/*
 * Groups the unit tests for the configuration package into one JUnit suite and holds the shared
 * keys, values and defaults those tests use.
 */
package com.ibm.rtc.config;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * JUnit test suite for the com.ibm.rtc.config package.
 * 
 */
public class AllTests
{
	public static final String BAD_EXCEPTION = "This exception should not have been thrown.";

	/**
	 * One key with two distinct string values.
	 */
	public static final String STRING_KEY    = "foo";
	public static final String STRING_VALUE  = "bar";
	public static final String ALTERNATIVE_STRING_VALUE = "J-Lo";

	public static final String  BOOLEAN_KEY   = "ThisSentenceIs";
	public static final boolean BOOLEAN_VALUE = false;

	public static final String INTEGER_KEY = "TheAnswerIs";
	public static final int    INTEGER_VALUE = 42;

	public static final String  INVALID_KEY              = "potatoes";

	/**
	 * These defaults differ from the stored values above (true vs false, 5000 vs 42), so a result
	 * shows whether a getter read the store or fell back.
	 */
	public static final boolean DEFAULT_BOOLEAN_VALUE = true;
	public static final int     DEFAULT_INTEGER_VALUE = 5000;
	public static final String  DEFAULT_STRING_VALUE  = "FrodoBaggins";

	public static final String SERVER_NAME = "testServer";


	/**
	 * Builds the suite that JUnit runs; each added class contributes all of its test methods.
	 */
	public static Test suite ()
	{
		TestSuite suite = new TestSuite( "Unit tests for com.ibm.rtc.config.Configuration" );

		suite.addTestSuite( TestConfiguration.class );
		suite.addTestSuite( TestMockConfiguration.class );

		return suite;
	}
}
