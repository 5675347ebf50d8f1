/*
 * A thread that passes one prebuilt ping packet to a ConnectedState again and again, sleeping
 * between sends. It stops when keepPinging is cleared, when it is interrupted, or at once if the
 * "keepalive" system property is "false".
 */
package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.packet.XMPPPing;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  
 * A KeepAlive is a thread to send an XMPP Ping to the other XMPP end at certain intervals to make sure the   
 * connection is still alive
 * 
 * 
 */
public class KeepAlive extends Thread{
    
    private XMPPPing ping;
    private ConnectedState state;
    /**
     * Static and mutable, so it is shared by every instance, and a change takes effect at the next
     * sleep.
     */
    public static int keepAliveIntervalMiliSec = 300000; // 5 minutes
  
	
    private static final String className = KeepAlive.class.getName();
    private static final Logger logger = Logger.getLogger(className,LoggerMultiLangUtil.getRsrcBundleName(KeepAlive.class));

    /**
     * Checked once per cycle; if another thread clears it, the loop ends after the current sleep.
     */
    AtomicBoolean keepPinging = new AtomicBoolean(true);
    private Collection gwMap;
    public KeepAlive(String from,String to, ConnectedState state){
        ping = new XMPPPing(from,to);
        this.state = state;
     }
     private boolean runKeepAliveProcess(){
        String runKeepAlive = System.getProperty("keepalive");
        // Only the exact, case-sensitive value "false" turns pinging off; an absent value or any
        // other value keeps it on.
        if (runKeepAlive!= null && runKeepAlive.equals("false")){
            return false;
        }
        return true;
     }
    public void run(){
    	if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, className,"run", "Start KeepAlive Thread");
		}
        try {
        	
        	boolean runKeepAliveProcess = runKeepAliveProcess();
            while (runKeepAliveProcess && keepPinging.get()){
             
              // The ping is sent before the first sleep, so one goes out as soon as the thread
              // starts.
              state.handleXMPPPacket(ping); 
              Thread.sleep(keepAliveIntervalMiliSec);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the thread without logging the stop message.
            return;
        } 
		if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, className,"run", "Stop KeepAlive Thread");
		}
    }
  
   
    
}
