/*
 * Smoke tests for the Configuration singleton. Each test obtains it and reads a key expected to be
 * absent, checking that the supplied default comes back for string, integer and boolean lookups.
 */
package com.ibm.rtc.config;

import junit.framework.TestCase;

public class TestConfiguration extends TestCase {

    private Configuration config = null;
    
    protected void tearDown() {
        this.config = null;
    }
    
    public void testNoExceptionOnCreate() {
        this.config = Configuration.getConfiguration();
    }
    
    public void testNoExceptionOnGetString() {
        this.config = Configuration.getConfiguration();
        // Passes only if "foo" has no stored value in the backing configuration.
        assertEquals("FrodoBaggins", this.config.getString("foo", "FrodoBaggins"));
    }
    
    public void testNoExceptionOnGetInteger() {
        this.config = Configuration.getConfiguration();
        assertEquals(5000, this.config.getInteger("TheAnswerIs", 5000));
    }
    
    public void testNoExceptionOnGetBoolean() {
        this.config = Configuration.getConfiguration();
        assertEquals(true, this.config.getBoolean("ThisSentenceIs", true));
    }
}
