package com.ibm.rtc.gateway.vp.login;

/**
 * Interface for classes which are interested to be informed about ST server logins/logouts 
 *
 */
public interface VPServerLoginListener {
    
    /**
     * Method invoked when single server login object is logged in to corresponding ST server
     * successfully
     * @param login ST server login 
     */
    void serverLoggedIn(VPServerLogin login);
    
    
    /**
     * Method invoked when single server login object is logged out from corresponding ST server
     * @param login ST server login
     */
    void serverLoggedOut(VPServerLogin login);

}
