/*
 * Unit tests for Configuration backed by a mock reader and writer seeded with three properties.
 * setUp builds a fresh mock configuration from testData for server testServer and deletes
 * INVALID_KEY, so each test starts with that key missing. The tests check typed reads, defaults,
 * set and delete, and that changes reach the mock writer's stored config. They also pin down
 * getter behaviour: a lookup of a missing key with a non-null default stores that default, so a
 * later lookup returns it, while a null default is returned but not stored. Null keys must raise
 * IllegalArgumentException.
 */
package com.ibm.rtc.config;

import java.util.Properties;

import junit.framework.TestCase;

public class TestMockConfiguration extends TestCase {

    private final static String STRING_KEY = "foo";
    private final static String STRING_VALUE = "bar";
    private final static String ALTERNATIVE_STRING_VALUE = "J-Lo";

    private final static String BOOLEAN_KEY = "ThisSentenceIs";
    private final static boolean BOOLEAN_VALUE = false;

    private final static String INTEGER_KEY = "TheAnswerIs";
    private final static int INTEGER_VALUE = 42;

    private final static String INVALID_KEY = "potatoes";

    private final static boolean DEFAULT_BOOLEAN_VALUE = true;
    private final static int DEFAULT_INTEGER_VALUE = 5000;
    private final static String DEFAULT_STRING_VALUE = "FrodoBaggins";

    private final static String DEFAULT_STRING_VALUE_PUSH = "SamwiseGamgee";
    private final static int DEFAULT_INTEGER_VALUE_PUSH = 23;
    private final static boolean DEFAULT_BOOLEAN_VALUE_PUSH = false;
    
    private final static String SERVER_ID = "testServer";
    
    /**
     * Package-private fields, reset in tearDown; setUp gives every test fresh instances.
     */
    Configuration config = null;
    Properties testData = null;
    MockConfigurationReader mockReader = null;
    MockConfigurationWriter mockWriter = null;
    
	protected void setUp()
    throws Exception
    {
        testData = new Properties();
        testData.setProperty(STRING_KEY, STRING_VALUE);
        testData.setProperty(BOOLEAN_KEY, String.valueOf(BOOLEAN_VALUE));
        testData.setProperty(INTEGER_KEY, String.valueOf(INTEGER_VALUE));
        
        config = Configuration.getMockConfiguration(SERVER_ID , testData);
        // Ensures INVALID_KEY is absent, so the default and auto-push tests start from a missing
        // key.
        config.delete(INVALID_KEY);
        mockReader = config.getMockConfigurationReader();
        mockWriter = config.getMockConfigurationWriter();
	}
	
    protected void tearDown() {
        testData = null;
        mockReader = null;
        mockWriter = null;
        config = null;
    }
    
    public void testPopulateConfig()
    throws Exception
    {
        mockReader.validate();
        assertFalse(this.config.isEmpty());
        assertTrue(this.config.containsKey(STRING_KEY));
        assertTrue(this.config.containsKey(BOOLEAN_KEY));
        assertTrue(this.config.containsKey(INTEGER_KEY));
        assertFalse(this.config.containsKey(INVALID_KEY));
        assertEquals(this.config.getString(STRING_KEY, DEFAULT_STRING_VALUE), STRING_VALUE);
        assertEquals(this.config.getBoolean(BOOLEAN_KEY, DEFAULT_BOOLEAN_VALUE), BOOLEAN_VALUE);
        assertEquals(this.config.getInteger(INTEGER_KEY, DEFAULT_INTEGER_VALUE), INTEGER_VALUE);
        // The size checks confirm that only the three seeded properties were loaded and nothing
        // else.
        assertEquals(this.config.size(), this.testData.size());
        assertEquals(this.config.getKeys().size(), this.testData.size());
    }
    
    public void testGetBoolean()
    throws Exception
    {
        assertEquals(BOOLEAN_VALUE, this.config.getBoolean(BOOLEAN_KEY, DEFAULT_BOOLEAN_VALUE));
    }
    
    public void testGetBooleanDefault()
    throws Exception
    {
       assertEquals(DEFAULT_BOOLEAN_VALUE, this.config.getBoolean(INVALID_KEY, DEFAULT_BOOLEAN_VALUE));
    }
    
    public void testGetInteger()
    throws Exception
    {
        assertEquals(INTEGER_VALUE, this.config.getInteger(INTEGER_KEY, DEFAULT_INTEGER_VALUE));
    }
    
    public void testGetIntegerDefault()
    throws Exception
    {
        assertEquals(DEFAULT_INTEGER_VALUE, this.config.getInteger(INVALID_KEY, DEFAULT_INTEGER_VALUE));
    }
    
    public void testGetString()
    throws Exception
    {   
        assertEquals(this.config.getString(STRING_KEY, DEFAULT_STRING_VALUE), STRING_VALUE);
    }
    
    public void testGetStringDefault()
    throws Exception
    {    
        assertEquals(DEFAULT_STRING_VALUE,
                     this.config.getString(INVALID_KEY, DEFAULT_STRING_VALUE));
    }
    
    public void testSetString()
    throws Exception
    {   
        this.config.set(STRING_KEY, ALTERNATIVE_STRING_VALUE);
        assertEquals(ALTERNATIVE_STRING_VALUE,
                     this.config.getString(STRING_KEY, DEFAULT_STRING_VALUE));
    }
    
    public void testSetInteger()
    throws Exception
    {
        // set with an int stores its string form: 42 reads back as "42" through getString and as
        // 42 through getInteger.
        this.config.set(STRING_KEY, INTEGER_VALUE);
        assertEquals(String.valueOf(INTEGER_VALUE),
                     this.config.getString(STRING_KEY, DEFAULT_STRING_VALUE));
        assertEquals(INTEGER_VALUE,
                     this.config.getInteger(STRING_KEY, DEFAULT_INTEGER_VALUE));
    }
    
    public void testSetBoolean()
    throws Exception
    {
        // set with a boolean stores its string form, so false reads back as "false" through
        // getString and as false through getBoolean.
        this.config.set(STRING_KEY, BOOLEAN_VALUE);
        assertEquals(String.valueOf(BOOLEAN_VALUE),
                     this.config.getString(STRING_KEY, DEFAULT_STRING_VALUE));
        assertEquals(BOOLEAN_VALUE,
                     this.config.getBoolean(STRING_KEY, DEFAULT_BOOLEAN_VALUE));
    }
    
    public void testDelete()
    throws Exception
    {
        this.config.delete(STRING_KEY);
        assertFalse(this.config.containsKey(STRING_KEY));
    }
    
    public void testSaveDelete()
    throws Exception
    {
        // The delete reaches the writer at once: the mock writer's config loses the key without
        // any separate save call.
        this.config.delete(BOOLEAN_KEY);
        assertFalse(mockWriter.getConfig().containsKey(BOOLEAN_KEY));
    }
    
    public void testSaveDeleteReAdd()
    throws Exception
    {
        // A delete followed by a set of the same key must leave the key present in the writer, so
        // the later set wins.
        this.config.delete(INTEGER_KEY);
        this.config.set(INTEGER_KEY, INTEGER_VALUE);
        assertTrue(this.mockWriter.getConfig().containsKey(INTEGER_KEY));
    }
    
    public void testAutoPushString()
    throws Exception
    {   
        // The first lookup of the missing key stores DEFAULT_STRING_VALUE_PUSH. The second lookup,
        // with a different default, must return that stored value.
        this.config.getString(INVALID_KEY, DEFAULT_STRING_VALUE_PUSH);
        assertEquals(DEFAULT_STRING_VALUE_PUSH,
                     this.config.getString(INVALID_KEY, DEFAULT_STRING_VALUE));
    }
    
    public void testAutoPushInteger()
    throws Exception
    {
        // The first lookup stores 23, so the second returns 23 instead of its default of 5000.
        this.config.getInteger(INVALID_KEY, DEFAULT_INTEGER_VALUE_PUSH);
        assertEquals(DEFAULT_INTEGER_VALUE_PUSH,
                     this.config.getInteger(INVALID_KEY, DEFAULT_INTEGER_VALUE));
    }
    
    public void testAutoPushBoolean()
    throws Exception
    {
        // The first lookup stores false, so the second returns false even though its default is
        // true.
        this.config.getBoolean(INVALID_KEY, DEFAULT_BOOLEAN_VALUE_PUSH);
        assertEquals(DEFAULT_BOOLEAN_VALUE_PUSH,
                     this.config.getBoolean(INVALID_KEY, DEFAULT_BOOLEAN_VALUE));
    }
    
    public void testGetNullKey()
    throws Exception
    {
        // Passes only if getString rejects a null key with IllegalArgumentException; any other
        // exception ends the test with an error.
        try{
            this.config.getString(null, "X");
            fail ("Expected IlleglArgumentException");
        }
        catch (IllegalArgumentException iae) {
            // success
        }
    }
    
    public void testSetNullKey()
    throws Exception
    {
        try{
            this.config.set(null, "X");
            fail ("Expected IlleglArgumentException");
        }
        catch (IllegalArgumentException iae) {
            // success
        }
    }
    
    public void testContainsNullKey()
    throws Exception
    {
        try{
            this.config.containsKey(null);
            fail ("Expected IlleglArgumentException");
        }
        catch (IllegalArgumentException iae) {
            // success
        }
    }
    
    public void testGetNullDefaultValue()
    throws Exception
    {
        // A null default is returned as it is but not stored, so containsKey stays false
        // afterwards.
        assertEquals(null, this.config.getString("testGetNullDefaultValue", null));
        assertFalse(this.config.containsKey("testGetNullDefaultValue"));
    }
    
}
