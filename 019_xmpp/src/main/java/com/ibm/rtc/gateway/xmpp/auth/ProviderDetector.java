package com.ibm.rtc.gateway.xmpp.auth;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.xmpp.util.DNSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * The ProviderDetector can be used to detect whether a serverId is a valid provider on a remote system. This is achieved by resolving the IP for
 * each configured domain and also keeping track of each domain that backs up to a valid IP address.
 */
public class ProviderDetector {
    private static final String _className = ProviderDetector.class.getName();
    private static final Logger _logger = Logger.getLogger(_className, LoggerMultiLangUtil.getRsrcBundleName(ProviderDetector.class));

    protected String _serverName;
    protected List<String> _serverNames = new ArrayList<String>(2);
    protected Set<String> _serverIPs = new HashSet<String>();
    private final HashSet _serverDomains = new HashSet();

    public ProviderDetector(String serverName) {
        _serverName = serverName;

        // The value is a comma-separated list of host names, each trimmed. A lookup failure is
        // only logged, so construction goes on with the remaining names and ends with fewer
        // addresses than names.
        StringTokenizer st = new StringTokenizer(serverName, ",");
        while (st.hasMoreTokens()) {
            String serverName2 = st.nextToken().trim();
            _serverNames.add(serverName2);
            try {
                resolveProviderIPs(serverName2);
            } catch (NamingException e) {
                _logger.log(Level.SEVERE, _className, e);
            }
        }

    }

    /**
     * Resolves the IP address of every configured host name.
     * 
     * @throws NamingException
     */
    public void resolveProviderIPs() throws NamingException {
        for (int i = 0; i < _serverNames.size(); i++) {
            String serverName2 = _serverNames.get(i);
            resolveProviderIPs(serverName2);
        }
    }

    /**
     * Resolves the IP address of the given host name and records it.
     * 
     * @throws NamingException
     */
    public void resolveProviderIPs(String serverName) throws NamingException {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.logp(java.util.logging.Level.FINER, _className, "resolveProviderIPs", serverName);
        }
        String ip = DNSUtil.getDomainIP(serverName);
        // Addresses are only ever added, so an address found by an earlier lookup keeps matching
        // even after a later lookup returns a new one.
        _serverIPs.add(ip);
    }

    /**
     * Determines whether IP maps to an actual provider on the remote host
     * 
     * @param ip
     *            The remote ip address
     * @return true if a valid route to a remote provider
     */
    public boolean isProviderIP(String ip) {
        boolean isServerIP = _serverIPs.contains(ip);
        if (!isServerIP) {
            try {
                // On a miss, every configured name is resolved again before answering false, so a
                // changed provider address is picked up. The first lookup that throws ends this
                // refresh, names after it are skipped, and the answer is false unless an earlier
                // name matched.
                resolveProviderIPs();
                isServerIP = _serverIPs.contains(ip);
            } catch (NamingException e) {
                // Ignore
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.logp(Level.FINER, _className, "isProviderIP", ip + " is a provider: " + isServerIP);
        }

        return isServerIP;
    }

    /**
     * Returns whether the domain is a known provider domain or resolves to a provider IP address.
     * 
     * @param domain
     *            the domain to check
     * @return true if the domain belongs to a provider.
     */
    public boolean isProviderDomain(String domain) {
        // Domains are stored in lower case, so this lookup ignores case.
        domain = domain.toLowerCase();
        boolean until = _serverDomains.contains(domain);
        if (!until) {
            String domainIP = getIPForDomain(domain);
            if (domainIP != null) {
                until = isProviderIP(domainIP);
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            _logger.logp(Level.FINER, _className, "isProviderDomain", domain + " is a provider domain: " + until);
        }
        return until;
    }

    /**
     * Adds a domain name to this provider detector if the IP address it points to belongs to a provider.
     * 
     * @param domain
     *            The domain name to add.
     * @param remoteIP
     *            The ip address where the domain is pointing.
     * @return true if the domain is a known server domain.
     */
    public boolean addDomain(String domain, String remoteIP) {
        // Only a domain whose address belongs to a provider is stored. When the check fails, the
        // domain keeps its original case, so the membership test below is case-sensitive on that
        // path. A domain stored earlier still returns true.
        if (isProviderIP(remoteIP))
            _serverDomains.add(domain = domain.toLowerCase());

        if (_logger.isLoggable(Level.FINER)) {
            StringBuilder sb = new StringBuilder();
            sb.append(domain).append(", ").append(remoteIP).append(" is a server domain: ").append(_serverDomains.contains(domain));
            _logger.logp(Level.FINER, _className, "addDomain", sb.toString());
        }
        return _serverDomains.contains(domain);
    }

    /**
     * isProviderDomain resolves names through this method, so a subclass can change how a domain
     * is resolved.
     */
    protected String getIPForDomain(String domain) {
        return DNSUtil.getDomainIP(domain);
    }

    /**
     * This is a read-only view, not a copy, so addresses resolved later appear in it.
     */
    public Set getProviderIPs() {
        return Collections.unmodifiableSet(_serverIPs);
    }
    
}
