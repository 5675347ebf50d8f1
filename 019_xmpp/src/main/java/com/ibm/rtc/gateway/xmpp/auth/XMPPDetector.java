/*
 * Finds IP addresses for an XMPP provider using the platform resolver and a DNSUtil lookup.
 * resolveProviderIPs appends every address of a server name to the inherited _serverIPs list.
 * getIPForDomain asks DNSUtil for the domain's XMPP host, then resolves that host to one address.
 */
package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class XMPPDetector extends ProviderDetector{
    private static String _className = XMPPDetector.class.getName();
    private final static Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(XMPPDetector.class));

    public XMPPDetector(String providerName){
        super(providerName);
    }

    /**
     * Get the list of ip addresses of xmpp server
     */
    @Override
    public void resolveProviderIPs(final String serverName) throws NamingException{
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(_className, "resolveProviderIPs", serverName);
        try {
            // If the lookup fails, only a SEVERE message is logged and nothing is added.
            // NamingException is declared but never thrown by this body.
            InetAddress[] ipAddresses = InetAddress.getAllByName(serverName);
            for (InetAddress ia:ipAddresses){
                _serverIPs.add(ia.getHostAddress());
            }
        } catch (UnknownHostException e) {
            _logger.logp(Level.SEVERE, _className, "resolveProviderIPs", "unknown host");
        }
    }

    @Override
    protected String getIPForDomain(String domain){
        if (_logger.isLoggable(Level.FINER))
            _logger.entering(_className, "getIPForDomain", domain);
        String ip = null;
        DNSUtil instance = DNSUtil.getInstance();
        // Returns null when DNSUtil yields no host info or when the host name cannot be resolved.
        // InetAddress.getByName gives only the first address for a host with several.
        DNSUtil.HostInfo hInfo = instance.resolveXMPPDomainHost(domain);
        if (hInfo != null){
            domain = hInfo.getHost();
            try{
                InetAddress ia = InetAddress.getByName(domain);
                ip = ia.getHostAddress();
            }catch (UnknownHostException e){
                _logger.log(Level.SEVERE, e.getLocalizedMessage());
            }
        }
        return ip;
    }

}
