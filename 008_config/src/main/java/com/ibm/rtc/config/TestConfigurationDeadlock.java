/*
 * Stress test that runs many Configuration lookups from a fixed pool of threads, while some tasks
 * empty the store, so that reads and deletes interleave. setUp empties the store before the test
 * starts. The test passes once invokeAll returns. A deadlock would show up as the test hanging
 * rather than failing.
 */
package com.ibm.rtc.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import junit.framework.TestCase;

public class TestConfigurationDeadlock extends TestCase {

    private Configuration config = null;
    
    private static final int LOOKUP_COUNT = 250;
    private static final int THREAD_COUNT = 10;
    
    protected void setUp() throws Exception {
        this.config = Configuration.getConfiguration();
        emptyDB();
    }

    protected void tearDown() throws Exception {
        this.config = null;
    }
    
    private void emptyDB() throws Exception {
        for(Object key : this.config.getKeys()) {
            this.config.delete((String) key);
        }
    }
    
    private String getConfigString() throws Exception {
        String keyBase = "defaultKey";
        
        // x is in 0..9. When x is 1, the task deletes every key and then reads defaultKey1 to
        // defaultKey3. Any other value reads keys built from the digit, for example x=4 reads 41,
        // 42 and 43.
        Random  r = new Random(new Date().getTime());
        int x = r.nextInt(10);
        if(x==1) {
            emptyDB();
        }
        else {
            keyBase = String.valueOf(x);
        }
        
        this.config.getString(keyBase + "1", "defaultValue");
        this.config.getString(keyBase + "2", "defaultValue");
        this.config.getString(keyBase + "3", "defaultValue");
        
        return null;
    }
    
    public void testDeadlock() {
        Collection<Callable<String>> tasks = new ArrayList<Callable<String>>();
        for(int i=0; i<LOOKUP_COUNT; i++) {
            tasks.add(new Callable<String> () {
                @Override
                public String call() throws Exception{
                    return getConfigString();
                }
            });
        }
        // Runs 250 tasks on 10 threads. invokeAll blocks until every task finishes and keeps task
        // exceptions inside the returned futures, so only an interruption reaches the catch.
        ExecutorService exec = Executors.newFixedThreadPool(THREAD_COUNT);
        try {
            exec.invokeAll(tasks);
        }
        catch(Throwable t) {
            t.printStackTrace();
            fail();
        }
        
        System.out.println("success!");
    }
}
