package com.ibm.rtc.gateway.sip;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletRequest;

/**
 * This class uses a Singleton
 */
public class ConnectorDetector {

	/**
	 * Singleton that maps a SIP request to the connector of the community it came from. The cache
	 * keys are IP addresses, host names and address prefixes.
	 */
	private static final String INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN = " into ConnectorDetector cache";
	private static final String GET_CONNECTOR_METHOD_NAME = "getConnector";
	private static final String REGISTER_CONNECTOR_METHOD_NAME = "registerConnector";
	private static final String PUTTING_IP_STRING_TOKEN = "Add IP ";
	private static final String CONNECTOR_FOR_RANGE_METHOD_NAME = "connectorForRange";
	private static String s_className = ConnectorDetector.class.getName();

	private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil.getRsrcBundleName(ConnectorDetector.class));

	/**
	 * Need to be able to cache HostNames (Domains) as well as IPs
	 */
	private Map<String,BaseSipConnector> _connectionsOfCommunities;

	//SINGLETON SECTION
	private static ConnectorDetector _instance = new ConnectorDetector();
	private ConnectorDetector(){
		_connectionsOfCommunities = Collections.synchronizedMap(new HashMap<String, BaseSipConnector>());
	}

	public static ConnectorDetector getInstance(){
		return _instance;
	}
	//END SINGLETON SECTION


	private boolean _useOldAlgorithm=true;

	public BaseSipConnector getConnector(SipServletRequest request){
		BaseSipConnector $=null;

		// look up the connector by the request's domain only
		if(_useOldAlgorithm){

			SipConnectorsMgr connMgr = SipConnectorsMgr.getInstance();
			$ =connMgr.getConnectorByDomain(
					SIPCommonUtils.retrieveDomainFromRequest(request));
			if(s_logger.isLoggable(Level.FINEST))s_logger.exiting(s_className, GET_CONNECTOR_METHOD_NAME+" by domain",$);
			return $;
		}

		// New algorithm: each address from the request is tried in order until one resolves to a
		// connector. An exact cache hit is used first, then DNS resolution and a range match.
		List hostsList = SipResolver.retrieveIpsFromRequest(request);
		for(int i=0; i<hostsList.size() && null==$; i++){
			String host=((String)hostsList.get(i)).trim();
			$=_connectionsOfCommunities.get(host);
			if($!=null){
				break;
			}else{
				$=getConnectorCheckAllHosts($, host);
			}
		}
		
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST,s_className,GET_CONNECTOR_METHOD_NAME,"Hosts from VIA Header: "+hostsList.toString()+" "+($!=null ? $.getProtocolName() : null));
		}

		// Null when no address matched. Nothing negative is cached, so an unknown host is resolved
		// again on every request.
		return $;
	}

	
	/**
	 * This method will:
	 * 1.From a given host get its InetAddress objects
	 * 2&3.Use both the hostname and the IP address to get the BaseSipConnector that sent the SipServletRequest
	 * 4.Cache the BaseSipConnector with the hostname and the IP address as keys
	 * 
	 * @param $
	 * @param host
	 * @return
	 */
	private BaseSipConnector getConnectorCheckAllHosts(BaseSipConnector $, String host){
		try {
			// DNS failure is logged at FINE and leaves $ as passed in, which is null here.
			$=getConnectorByNewHostsList($,host,InetAddress.getAllByName(host));
		} catch (UnknownHostException e) {
			if(s_logger.isLoggable(Level.FINE)){
				s_logger.logp(Level.FINE,s_className,GET_CONNECTOR_METHOD_NAME,
						"UnknownHostExcepton: "+e.getLocalizedMessage());
			}
		}
		return $;
	}

	
	/**
	 * This method will be called for each IP address in the list
	 * a. remaining step 1 from getConnectorCheckAllHosts()
	 * b. if the host was not found call getConnectorByNewHostName()
	 * 
	 * @param $
	 * @param host
	 * @param allByName the array of all InetAddress objects that corrospond to the host name (arg 2)
	 * @return
	 */
	private BaseSipConnector getConnectorByNewHostsList(BaseSipConnector $, String host, InetAddress[] allByName){
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST,s_className,GET_CONNECTOR_METHOD_NAME,
					"There are {0} number of InetAddress objects for host {1}",
					new Object[]{allByName.length,host});
		}
		//iterating over all InetAddress objects
		for(int j = 0; j<allByName.length && null==$; j++){
			//First try the hostAddress
			final InetAddress newAddress = allByName[j];
			$ = getConnectorByNewHostName(newAddress.getHostAddress(),newAddress.getHostName());
		}//end for
		return $;
	}
	
	
	/**
	 * This method will:
	 * 4.get the connector from the cache using the IP address
	 * 5.call cacheConnectorInfo if the connector is null
	 * 
	 * @param host
	 * @param hostName
	 * @return
	 */
	private BaseSipConnector getConnectorByNewHostName(String host, String hostName){
		//1st check to see if the IP match is in the cache
		BaseSipConnector $ =
				_connectionsOfCommunities.get(host);
		// An IP hit also caches the reverse host name, so later requests that carry the name match
		// directly.
		if($!=null){
			getConnectorCacheHostnameForFutureAccess($, hostName);
		}
		else{
			//Cache the connector using both host name and IP address
			$ = cacheConnectorInfo(host, hostName);
		}
		return $;
	}

	
	/**
	 * Call this method to cache the host name using the connector object
	 * Objective 4 is met here, <b>cache the connector</b>
	 * 
	 * @param $
	 * @param hostName
	 */
	private void getConnectorCacheHostnameForFutureAccess(BaseSipConnector $, String hostName) {
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.logp(Level.FINER,s_className,GET_CONNECTOR_METHOD_NAME
					,"Add hostname "+hostName+INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN);
		}
		_connectionsOfCommunities.put(hostName, $);
	}
	
	
	/**
	 * This method will:
	 * 4.Cache the connectors
	 * 5.Call connectorForRange to extract the connector
	 * 
	 * @param host
	 * @param hostName
	 * @return
	 */
	private BaseSipConnector cacheConnectorInfo(String host, String hostName){
		//2nd check to see if the host name match is in the cache
		BaseSipConnector $ =
				_connectionsOfCommunities.get(hostName);
		// A host-name hit is copied to the IP key; a miss falls back to the range search.
		if($!=null){
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST,s_className,GET_CONNECTOR_METHOD_NAME,"Add "+host+INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN);
			}
			_connectionsOfCommunities.put(host, $);
		}
		else{
			$ = connectorForRange(host);
			if($!=null){
				if(s_logger.isLoggable(Level.FINEST)){
					s_logger.logp(Level.FINEST,s_className,GET_CONNECTOR_METHOD_NAME
							,"Putting hostname "+hostName+INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN);
				}
				_connectionsOfCommunities.put(hostName, $);
			}
		}
		return $;
	}


	/**
	 * Looks up the connector registered for the range of the given address,
	 * dropping its last one or two "." segments.
	 * 
	 * @param host
	 * @return
	 */
	private BaseSipConnector connectorForRange(String host){
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.entering(s_className, CONNECTOR_FOR_RANGE_METHOD_NAME,host);
		}
		BaseSipConnector $=null;
		int lastDot = host.lastIndexOf('.');
		if(-1 == lastDot)
			return null;
		String searchRoot = host.substring(0, lastDot);
		$ = _connectionsOfCommunities.get(searchRoot);
		if($!=null){
			_connectionsOfCommunities.put(host, $); //cache it
		}
		else{
			//search for upper ring
			lastDot = searchRoot.lastIndexOf('.');
			// A single dot leaves no upper range to try.
			if(-1 == lastDot)
				return null;
			searchRoot = searchRoot.substring(0, lastDot);
			$ = _connectionsOfCommunities.get(searchRoot);
			handleConnectorIsNull(host, $);
		}
		if(s_logger.isLoggable(Level.FINER)){
			s_logger.exiting(s_className,CONNECTOR_FOR_RANGE_METHOD_NAME,$);
		}
		return $;
	}
	
	
	/**
	 * This method is part of connectorForRange(); caches the host when a connector was found
	 * 
	 * @param host
	 * @param $
	 */
	private void handleConnectorIsNull(String host, BaseSipConnector $){
		if($!=null){
			//cache it
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST,s_className,CONNECTOR_FOR_RANGE_METHOD_NAME,PUTTING_IP_STRING_TOKEN+host+INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN);
			}
			_connectionsOfCommunities.put(host, $);
		}
	}


	/**
	 * A null list registers nothing. Entries are addresses or host names, optionally ending in
	 * "*".
	 */
	public void registerConnector(BaseSipConnector connector,List ipList){
		if(s_logger.isLoggable(Level.FINER)){
			String ipListStr = null;
			StringBuilder ipListBdr = new StringBuilder();
			if(ipList!=null){
				for(Object s:ipList){
					ipListBdr.append(s);
				}
				ipListStr = ipListBdr.toString();
			}        	
			s_logger.entering(s_className,REGISTER_CONNECTOR_METHOD_NAME,new String[]{connector.toString(),ipListStr});
		}
		if(ipList!=null){
			
			// Registering either of these two classes with a non-empty list permanently switches
			// getConnector to the address-based lookup.
			if(connector.getClass().
					getName().equals("com.ibm.rtc.gateway.messageDialog.MessageDialogSipConnector") && ipList.size()>0){
				_useOldAlgorithm=false;
			}
			

			if(connector.getClass().
					getName().equals("com.ibm.rtc.gateway.yahoo.YahooConnector") && ipList.size()>0){
				_useOldAlgorithm=false;
			}
			
			
			registerConnectorIterateAllIPs(connector, ipList);
		}
	}
	
	
	private void registerConnectorIterateAllIPs(BaseSipConnector connector,List ipList){
		for(int i=0; i<ipList.size(); i++){
			try{
				String theIP = ((String)ipList.get(i)).trim();
				// Exact entries are resolved now, and every resolved IP and its host name are
				// stored. A name that does not resolve is logged and skipped, and the loop goes
				// on.
				if(!theIP.endsWith("*")){//e.g. www.host.example
					handleAddressDoesntEndWithAsterisk(connector,InetAddress.getAllByName(theIP));
				}else{
					handleAddressEndsWithAsterisk(connector, theIP);
				}
			}
			catch(UnknownHostException e){
				if(s_logger.isLoggable(Level.FINE))
					s_logger.logp(Level.FINE,s_className,REGISTER_CONNECTOR_METHOD_NAME,"UnknownHostExcepton: "+e.getLocalizedMessage());        		
			}
		}
	}
	
	
	private void handleAddressEndsWithAsterisk(BaseSipConnector connector,String theIP){
		//for addresses with wildcard
		theIP = theIP.substring(0, theIP.length() - 2);
		if(theIP.endsWith("*"))//this is for the case pattern1*.*	
			theIP = theIP.substring(0, theIP.length() - 2);//remove last ".*"
		if(s_logger.isLoggable(Level.FINEST)){
			s_logger.logp(Level.FINEST,s_className,REGISTER_CONNECTOR_METHOD_NAME,
					PUTTING_IP_STRING_TOKEN+theIP+INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN);
		}
		_connectionsOfCommunities.put(theIP, connector);		
	}
	
	private void handleAddressDoesntEndWithAsterisk(BaseSipConnector connector, InetAddress[] allIP){
		//if an address had no wildcard put both host name and IP address in the cache
		//we'll not have 2 * in the following address format : patter1*.pattern2*.pattern3*
		for(int j = 0; j<allIP.length; j++){
			InetAddress newAddress = allIP[j];
			String newIP = newAddress.getHostAddress();
			String fullDomainName = newAddress.getHostName();
			
			// Later registrations of the same IP or name replace earlier ones; the last connector
			// wins.
			_connectionsOfCommunities.put(newIP, connector);
			if(s_logger.isLoggable(Level.FINEST)){
				s_logger.logp(Level.FINEST,s_className,REGISTER_CONNECTOR_METHOD_NAME,
						"Add hostname "+fullDomainName+" and IP "+newIP+INTO_CONNECTOR_DETECTOR_CACHE_STRING_TOKEN);
			}
			_connectionsOfCommunities.put(fullDomainName, connector);
		}		
	}

}
