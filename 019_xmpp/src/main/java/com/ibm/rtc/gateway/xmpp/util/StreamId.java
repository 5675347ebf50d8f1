/*
 * Wraps a stream identifier string given by the caller, and separately creates new random
 * identifiers. create returns Integer.toHexString of a SecureRandom int, which is 1 to 8 lowercase
 * hex digits; a negative int gives 8 digits through two's complement, and 255 would give "ff".
 */
package com.ibm.rtc.gateway.xmpp.util;

import java.security.SecureRandom;

public class StreamId {
	
    private static final SecureRandom RANDOM = new SecureRandom();

    String id;
    
    public static String create() {        
        return Integer.toHexString(RANDOM.nextInt());
    }
    
    public StreamId(String streamId) {
    	this.id = streamId;
    }
    
    public String get() {
        return id;
    }
    
    @Override
    public String toString(){
        return id;
    }
}
