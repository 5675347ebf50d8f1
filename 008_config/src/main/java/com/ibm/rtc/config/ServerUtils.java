/*
 * Supplies cached identity strings for the running server. The cell, node and server names come
 * from ServerAdmin the first time each is requested. They are combined into a fully qualified
 * name, which is hashed into a hex server id. Each value is kept in a static field after its first
 * computation, so later calls return the stored string without contacting ServerAdmin again.
 */
package com.ibm.rtc.config;

import com.ibm.rtc.util.ServerAdmin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ServerUtils {
    
    private static ServerAdmin serverAdmin = null;
    private static String cellName = null;
    private static String nodeName = null;
    private static String serverName = null;
    private static String serverId = null;
    private static String fullyQualifiedServerName = null;
    
    /**
     * Fetches the ServerAdmin singleton on first use so that each name getter can call it before
     * reading.
     */
    private static void initServerAdmin() {
        if(serverAdmin==null) {
            serverAdmin = ServerAdmin.getInstance();
        }
    }
    
    public static String getCellName() {
        if(cellName == null) {
            initServerAdmin();
            cellName = serverAdmin.getCellName();
        }
        return cellName;
    }
    
    public static String getNodeName() {
        if(nodeName == null) {
            initServerAdmin();
            nodeName = serverAdmin.getNodeName();
        }
        return nodeName;
    }
    
    public static String getServerName() {
        if(serverName == null) {
            initServerAdmin();
            serverName = serverAdmin.getServerName();
        }
        return serverName;
    }
    
    /**
     * Returns the MD5 of getFQServerName as lowercase hex. The BigInteger is built as positive and
     * printed in base 16, so leading zero digits are dropped and the id can be shorter than 32
     * characters.
     */
    public static String getServerId() {
        if(serverId == null) {
            MessageDigest algorithm = null;
            byte[] digest = null;
            try {
                algorithm = MessageDigest.getInstance("MD5");
            }
            catch(NoSuchAlgorithmException ex) {
                throw new RuntimeException("Exception getting MD5 algoritm");
            }
            String input = getFQServerName();
            algorithm.update(input.getBytes(), 0, input.length());
            digest = algorithm.digest();
            BigInteger bigint = new BigInteger(1, digest);
            serverId = bigint.toString(16);
        }
        return serverId;
    }
    
    public static String getFQServerName() {
        // Builds a string such as "Cell=c1, Node=n1, Server=s1" from the three cached names.
        if(fullyQualifiedServerName == null) {
            fullyQualifiedServerName = 
                "Cell=" + getCellName() + 
                ", Node=" + getNodeName() + 
                ", Server=" + getServerName();
        }
        return fullyQualifiedServerName;
    }

}
