/*
 * Looks up the host and port to use for a server-to-server XMPP connection to a domain.
 * resolveXMPPDomainHost does the work: it reads DNS SRV records through JNDI and falls back to a
 * plain host name lookup. resolveDomainHost, getXMPPDomainIP and isXMPPDomain all build on it. The
 * results come back as HostInfo values. All lookups go through the static JNDI environment, and no
 * lookup result is cached between calls, so every call queries again.
 */
package com.ibm.rtc.gateway.xmpp.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * This class is used to query DNS for the IP address of an XMPP domain. This
 * class will create only one instace.
 *  
 * 
 * 
 *
 */
public class DNSUtil {
    
    /**
     * Serves both as the logger name and as the source class passed to the entering and exiting
     * log calls.
     */
    private static String classname= DNSUtil.class.getName();
    
    private static final Logger logger = Logger.getLogger(classname,
	    "com.ibm.rtc.gateway.xmpp.util.util");

    /**
     * Prefix of the first SRV query name: resolveXMPPDomainHost appends the domain and a trailing
     * dot, so example.org becomes _xmpp-server._tcp.example.org.
     */
    private static String s_serviceId = "_xmpp-server._tcp.";
    /**
     * Fallback SRV prefix, tried only after the first lookup throws NamingException; it is joined
     * to the domain without a trailing dot.
     */
    private static String s_oldServiceId = "_jabber._tcp.";
    /**
     * Port kept when no SRV record supplies one, and the port resolveDomainHost uses when nothing
     * resolves at all.
     */
    private static final int s_defaultS2SPort = 5269;
    
    /** Singleton pattern for creating the instace of DNSUtil */
    private static DNSUtil _instance = new DNSUtil();
    
    /**
     * Returns the one shared instance; DNSUtil has no instance fields, so results do not depend on
     * which instance is used.
     */
    public static DNSUtil getInstance(){
		return _instance;
    }
    
    /**
     * JNDI settings for the DNS provider, filled by the static block below and used to build a new
     * InitialDirContext on each resolveXMPPDomainHost call.
     */
    private static Hashtable env = new Hashtable(1);
    static 
    {
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        env.put(Context.PROVIDER_URL, "dns:");
    }
				
				

    /** This method is used to get the IP address of the domain
     * 
     * @param domain
     * @return the IP address String of the host resolved for the domain, or null if it cannot be resolved
     */ 
    public String getXMPPDomainIP(String domain) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(classname, "getXMPPDomainIP",domain);
        }
        
        // resolveDomainHost never returns null, so getHost is always reachable; the result is null
        // only when that host name cannot be resolved to an address.
        String domainIP = getDomainIP(resolveDomainHost(domain).getHost()); 
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(classname, "getXMPPDomainIP",domainIP);
        }
        return domainIP;
    }


    /** Determines if @param domain is  XMPP domain
     * 
     * @param domain
     * @param useDns
     * @return true if a host was found via DNS (useDns) or the domain resolves to an IP address
     */
	public boolean isXMPPDomain(String domain, boolean useDns) {
	    if (logger.isLoggable(Level.FINER)) {
            logger.entering(classname, "isXMPPDomain",domain+" "+Boolean.toString(useDns));
        }
        // The SRV lookup runs in both modes, but it decides the answer only when useDns is true;
        // otherwise the plain address lookup of the domain decides.
        HostInfo hostInfo = resolveXMPPDomainHost(domain);
        boolean retur = false;
        if (useDns) {
    		if (hostInfo != null) {
    		    retur = true;
    		}
        } else {
            if (getDomainIP(domain) != null) {
                retur = true; 
    		}
        } 
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(classname, "isXMPPDomain",Boolean.toString(retur));
        }
        return retur;
    }

	/**
	 * Returns the canonical name of the local machine, or null when the local host cannot be
	 * resolved.
	 */
	public String getLocalhostDomain() {
	    if (logger.isLoggable(Level.FINER)) {
	        logger.entering(classname, "getLocalhostDomain");
	    }
	    String localhostDomain = null;
    		try {
    		    InetAddress localhost = InetAddress.getLocalHost();
    			localhostDomain = localhost.getCanonicalHostName();
    		} catch (UnknownHostException ignore) {
	    }
    	if (logger.isLoggable(Level.FINER)) {
            logger.exiting(classname, "getLocalhostDomain");
    	}
	    return localhostDomain;
    }
    	
    /**
     * Returns the textual form of the address InetAddress.getByName finds, or null on
     * UnknownHostException.
     */
    static public String getDomainIP(String domain) {
        String domainIP = null;
        try {
            domainIP = InetAddress.getByName(domain).getHostAddress();
        } catch (UnknownHostException ignore) {
        }
        return domainIP;
	}
	
    /**
     * Like resolveXMPPDomainHost but never null: when no host is found, the domain itself is used
     * on port 5269 with fromDNS false.
     */
    public HostInfo resolveDomainHost(String domain){
         if (logger.isLoggable(Level.FINER)) {
            logger.entering(classname, "resolveDomainHost", domain);
        }
        HostInfo hostInfo = resolveXMPPDomainHost(domain);
        if(hostInfo == null)
        	hostInfo = new HostInfo(domain, s_defaultS2SPort,false);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(classname, "resolveDomainHost", hostInfo);
        }
        return hostInfo;
    }
    
	/**
	 * Tries three sources in turn: the _xmpp-server SRV record; the _jabber SRV record, only if
	 * the first lookup threw NamingException; and InetAddress, only if the second lookup also
	 * threw and no host was set. Returns null when none of them yields a host, which includes a
	 * lookup that succeeds but has no matching attribute.
	 */
	public HostInfo resolveXMPPDomainHost(String domain) {
		String host = null;
        HostInfo hostInfo = null;
        int port = s_defaultS2SPort;
		
        if (logger.isLoggable(Level.FINEST)) {
			logger.entering(classname, "resolveXMPPDomainHost",domain);
		}
        InitialDirContext dc = null;
		try {
			dc = new InitialDirContext(env);
			StringBuffer buffer = new StringBuffer(s_serviceId);
			buffer.append(domain);
			buffer.append(".");
            String dnsHostName = buffer.toString();
			if (logger.isLoggable(Level.FINE)) {
    				logger.log(Level.FINE,dc.getClass().getName()+" "+dnsHostName);
			}
			
			// Each attribute returned for these ids has its first value parsed as an SRV record in
			// the loop below.
			Attributes Attrs = dc.getAttributes(dnsHostName, new String[] {"IN *", "SRV"});

            Enumeration allAttrs = Attrs.getAll();
            while (allAttrs.hasMoreElements()) {

                Attribute attr = (Attribute) allAttrs.nextElement();
                if(attr != null){

                    //There could be more than one SRV record, 
                    //the last one read is used.
                    //create record, split on spaces
                    String record = (String) attr.get();
                    // An SRV value reads priority, weight, port, target. For example, 5 0 5269
                    // xmpp.example.org. splits into four items, which gives port 5269 and host
                    // xmpp.example.org once the trailing dot is cut.
                    String[] record_items = record.split(" ");
                    // Fewer than two items cannot hold both a port and a target, so the thrown
                    // NamingException sends control to the _jabber fallback.
                    if (record_items.length < 2)
                        throw new NamingException();
                    //retrieve Host: last item in record
                    host = record_items[record_items.length-1];
                    //retrieve port: second last item in record
                    port = Integer.parseInt(record_items[record_items.length-2]);
                    if (host != null) {
                        if (host.endsWith(".")){
                            host = host.substring(0, (host.length()-1));
                        }
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE,"Matching SRV rocord found with Host: ",host);
                        }
                    }
                }
			}	
        }
        catch (NamingException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE,s_serviceId+"not found.  Try "+s_oldServiceId);
				logger.logp(Level.FINE,classname,"resolveXMPPDomainHost",e.getLocalizedMessage() == null ? "NamingException" :e.getLocalizedMessage());
			}
			try {
                // Forcing a NamingException when the context was never created skips straight to
                // the InetAddress fallback.
                if (dc == null)
                    throw new NamingException();
                Attributes Attrs = dc.getAttributes(s_oldServiceId + domain);
                Attribute attr = Attrs.get("SRV");
                if(attr!=null){
                    String record = (String) attr.get();
                    //create record, split on spaces
                    String[] record_items = record.split(" ");
                    if (record_items != null)  {
                        //retrieve Host: last item in record
                        host = record_items[record_items.length-1];
                        //retrieve port: second last item in record
                        port = Integer.parseInt(record_items[record_items.length-2]);
                    }
                    if (host != null){
                        if (host.endsWith(".")){
                            host = host.substring(0, (host.length()-1));
                        }
                    }
                }
			} catch (NamingException ne) {
                // A host parsed before the failure is kept; the InetAddress lookup only fills in a
                // missing one.
                if(host == null) {	            	
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE,s_oldServiceId+"not found. Using domain as host ");
                    }
                    //Use InetAddress to get the host name 									
                    try{	
                	    InetAddress inet = InetAddress.getByName(domain);
                	    host = inet.getHostName();
                    }catch(UnknownHostException e1){
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE,"unable to get host for domain: "+domain+"\t"+ne.getMessage());
                        }
                    }
                }
			}
        }
        if (host != null) {
        	// fromDNS is true for any host found here, including one obtained through InetAddress.
        	hostInfo = new HostInfo(host, port,true);
        }
        if (logger.isLoggable(Level.FINEST)) {
			logger.exiting(classname, "resolveXMPPDomainHost",hostInfo);
		}
        return hostInfo;
    }
				
	/**
	 * Immutable host and port pair; its constructor is private, so only DNSUtil creates instances.
	 */
	public static class HostInfo {
		private final int port;
		private final String host;
		private final boolean fromDNS;
		
		private HostInfo(String host, int port,boolean fromDNS) {
			super();
			this.host = host;
			this.port = port;
			this.fromDNS=fromDNS;
		}
		public String getHost() {
			return host;
		}
		public int getPort() {
			return port;
		}
		/**
		 * Formats as host, port, for example xmpp.example.org, 5269.
		 */
		public String toString() {
			return host+", "+port;
		}
		public boolean isFromDNS() {
			return fromDNS;
		}
	}
				  

}
