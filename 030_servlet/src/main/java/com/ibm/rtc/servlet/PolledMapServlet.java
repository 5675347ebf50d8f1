/*
 * Serves HTTP create, set, batch-set, remove and delete requests on the map containers of a
 * real-time session, and applies the same kinds of change when they arrive from remote instances.
 * service wraps the request and response, puts the raw request in a thread-local, checks
 * authenticity and access, then dispatches on the real or indirect HTTP method to the do* helpers,
 * which call the RealTimeSession. onRemoteChangeRequest reaches the same helpers, choosing one by
 * its operation string. Failures become HTTP error responses or, on the remote path, log entries.
 */
package com.ibm.rtc.servlet;

import com.ibm.json.java.JSONArray;
import com.ibm.rtc.accesscontrol.ApplicationAccessException;
import com.ibm.rtc.messaging.MessagingBridge;
import com.ibm.rtc.polled.InvalidFormatException;
import com.ibm.rtc.polled.RealTimeSession;
import com.ibm.rtc.polled.RealTimeSessionFactory;
import com.ibm.rtc.polled.RemoteChangeRequestListener;
import com.ibm.rtc.polled.StatefulRealTimeSession;
import com.ibm.rtc.polled.ThreadLocalRequest;
import com.ibm.rtc.polled.ext.ExtManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PolledMapServlet extends HttpServlet implements RemoteChangeRequestListener {
	private static Logger logger = Logger.getLogger(PolledMapServlet.class.getName());

	private static final long serialVersionUID = 8355594731354075200L;

	@Override
	public void init() throws ServletException {
		super.init();
		// Called for its side effect alone; the returned instance is not kept.
		ExtManager.getInstance(); // load ext extensions

    	// register for remote change requests
        MessagingBridge.getInstance().addRemoteChangeListener(this);

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("PolledMapServlet.init() ...");
		}
	}

	@Override
	protected void service(HttpServletRequest theRequest, HttpServletResponse theResponse) throws ServletException, IOException {
        RTCRequest r = new RTCRequest(theRequest);
        RTCResponse resp = new RTCResponse(theResponse);
        // Done before any parameter is read below, because the servlet API only applies a request
        // encoding that is set before parameters are parsed.
        r.setCharacterEncoding("UTF-8");

		if (logger.isLoggable(Level.FINEST)) {
			r.dumpRequestDetails(Level.FINEST);
		}
        
        try {
            // Set before validation so that code further down this thread can reach the raw
            // request; the finally block clears it on every exit.
            ThreadLocalRequest.set(theRequest);
        	// If either check fails, it throws and no map work is done; the catch blocks below
        	// turn that into an error response.
        	r.validateAuthenticity();
            r.getAccess();

            String sessionId = r.getPathPart(2);
            String key = r.getParameter("key");
            String batch = r.getParameter("batch");
            // The session is looked up for container type "map" under the id taken from path
            // segment 2.
            RealTimeSession rts = r.getRealTimeSession("map", sessionId);

            // All Put and delete related requests are here.
        	if (r.getMethod().equalsIgnoreCase("PUT") || r.isIndirectMethod("PUT")) {
        		// A PUT with neither key nor batch is a create; one with only value and no key
        		// also ends here, and value is ignored.
        		if (key == null && batch == null) {
        			// Create Map
        			doCreateMap(rts, sessionId);
                    resp.sendOKResponse();
        		} else {
        			String value = null;
        			if (batch != null) {
            			// Set Map batch
            			Map<String, Object>  batchMap = new HashMap<String, Object>();
            			// Every request parameter becomes a batch entry, key included if it was
            			// sent; for example ?batch=true&a=1&b=2 ends up as {a=1, b=2} once the
            			// control parameters are removed below.
            			for (Enumeration<String> params = r.getParameterNames(); params.hasMoreElements();) {
							String theKey = params.nextElement();
							String theValue = r.getParameter(theKey);
							batchMap.put(theKey, theValue);
						}			            
            			batchMap.remove("batch"); // remove 'batch=true'
            			batchMap.remove("method"); // remove 'method' parameter
            			batchMap.remove("_method"); // remove '_method' parameter
            			doSetMapAttributeAsBatch(rts, sessionId, batchMap);
            		} else {
            			value = r.getParameter("value");
            		}
            		// In this branch batch is null, so key is non-null, which doSetMapAttribute
            		// needs for key.equals. With a key but no value nothing is written, yet the OK
            		// below is still sent.
            		if (value != null && batch == null) {
                		// Set Map attribute
                		doSetMapAttribute(rts, sessionId, key, value);
            		}
                    resp.sendOKResponse();
            	}
        	} else if (r.getMethod().equalsIgnoreCase("DELETE") || r.isIndirectMethod("DELETE")) {
        		// keyPrefix takes precedence, so a request carrying both keyPrefix and key removes
        		// only by prefix.
        		String keyPrefix = r.getParameter("keyPrefix");
        		if (keyPrefix != null) {
        			// Remove Map attribute by Key Prefix
            		doRemoveFromMapByKeyPrefix(rts, sessionId, keyPrefix);
                    resp.sendOKResponse();
        		} else if (key != null) {
        			// Remove Map attribute 
            		doRemoveMapAttribute(rts, sessionId, key, null, false);
                    // value is passed as null, so a local delete never takes the remove-user
                    // branch of doRemoveMapAttribute, even on "UserMap".
                    resp.sendOKResponse();
        		} else {
        			// Delete Map
            		doDeleteMap(rts, sessionId);
                    resp.sendOKResponse();
        		}
        	} else {
        		// Any other method, such as GET or a POST that names no indirect PUT or DELETE,
        		// gets a 400 carrying the path.
        		resp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, ResponseFactory.Status.MAP_UNKNOWN_REQUEST, r.getPathInfo());
                logger.warning("MAP01 unhandled request[" + r.getPathInfo() + "]");
        	}
            
        } catch (InvalidFormatException e) {
            resp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, ResponseFactory.Status.MAP_INVALID_FORMAT_REQUEST, e.getMessage());
            logger.warning("MAP03 Invalid Format processing request[" + r.getPathInfo() + "] error[" + e.getMessage() + "]");
            return;

        } catch (AuthTimeoutException e) {
        	resp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, ResponseFactory.Status.USER_NO_LONGER_AUTHENTIC, e.getMessage());
        	logger.warning("ACCESS user[" + e.getUserName() + "] is no longer authentic");
            return;

        } catch (ApplicationAccessException e) {
        	// Unlike the other failures, this one uses the status code carried by the exception
        	// instead of a fixed 400.
        	resp.sendErrorResponse(e.getStatusCode(), ResponseFactory.Status.USER_HAS_NO_ACCESS, r.getUser(), e.getMessage());
        	logger.warning("ACCESS user[" + r.getUser() + "] does not have access: [" + e.getMessage() + "]");
            return;

        } catch (Exception e) {
            // Catch-all for anything else thrown while dispatching, including runtime exceptions
            // from the session; it still answers with a 400.
            resp.sendErrorResponse(HttpServletResponse.SC_BAD_REQUEST, ResponseFactory.Status.MAP_ERROR_PROCESSING_REQUEST, e.getMessage());
            logger.warning("MAP02 exception processing request[" + r.getPathInfo() + "] error[" + e.getMessage() + "]");
            return;

        } finally {
        	// Runs on success and after each caught error, so a pooled thread does not carry this
        	// request into its next one.
        	ThreadLocalRequest.remove();
            ThreadLocalRequest.set(null);
        }
	}
	
	/**
	 * Applies map changes received from remote instances.
	 */
	public void onRemoteChangeRequest(String sessionId, String containerType, String containerName, String operation, String key, String value) {
    	if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"onRemoteChangeRequest()");}
    	
    	// Remote changes to other container types are ignored without logging.
    	if (containerType.equals("map")) {
        	try {
    			// The session is looked up with its map already named; containerName is used as
    			// the map name throughout.
    			RealTimeSession rts = RealTimeSessionFactory.getInstanceWithMap(sessionId, containerName);
    			if (operation.equals("add")) {
            		this.doCreateMap(rts, containerName);
          		} else if (operation.equals("removeContainer")) {
    				this.doDeleteMap(rts, containerName);
    			} else if (operation.equals("remove")) {
    				// fromRemote is true, so a "UserMap" removal whose value equals its key calls
    				// the one-argument removeUser.
    				this.doRemoveMapAttribute(rts, containerName, key, value, true);
    			} else if (operation.equals("change")) {
    				this.doSetMapAttribute(rts, containerName, key, value);
    			} else if (operation.equals("batchOperation")) {
        		    // key and value are JSON arrays matched by index: ["a","b"] and ["1","2"] give
        		    // {a=1, b=2}. Extra values are ignored, while too few values make get throw,
        		    // and the catch below handles that.
        		    JSONArray keys = JSONArray.parse(key);
                    JSONArray values = JSONArray.parse(value);
                    Map<String, Object> batchMap = new HashMap<String, Object>();
                    for (int i=0; i<keys.size(); i++) {
                    	batchMap.put((String) keys.get(i), values.get(i));
                	}
					this.doSetMapAttributeAsBatch(rts, containerName, batchMap);
    			} else if (logger.isLoggable(Level.WARNING)) {
    				logger.warning("remote change not handled sid[" + sessionId + "] ct[" + containerType + "] cn[" + containerName + "] op[" + operation + "] k[" + key + "] v[" + value + "]");
    			}
            } catch (Exception e) {
            	// Failures are only printed and logged here; the caller that delivered the change
            	// is not told.
            	e.printStackTrace();
    			if (logger.isLoggable(Level.WARNING)) {
    				logger.warning("exception[" + e.getMessage() + "] sid[" + sessionId + "] ct[" + containerType + "] cn[" + containerName + "] op[" + operation + "] k[" + key + "] v[" + value + "]");
    			}
            }
    	}
    	
    	if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"onRemoteChangeRequest()");}
	}
	
	/**
	 * Handles a map creation request; only logs it.
	 * 
	 * @param rts
	 * @param mapName
	 * @throws IOException
	 * @throws InvalidFormatException 
	 */
	public void doCreateMap(RealTimeSession rts, String mapName) throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"doCreateMap()");}
		if (logger.isLoggable(Level.FINER)) {logger.finer("doCreateMap(): MAP[" + mapName + "]");}
		if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"doCreateMap()");}
	}

	/**
	 * Drops the whole named container from the session; the HTTP path calls it for a DELETE with
	 * neither key nor keyPrefix.
	 */
	public void doDeleteMap(RealTimeSession rts, String mapName) throws IOException {
		if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"doDeleteMap()");}
		rts.removeContainer(mapName);  // remove container for 'mapName'
		if (logger.isLoggable(Level.FINE)) {logger.fine("doDeleteMap(): MAP[" + mapName + "]");}
		if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"doDeleteMap()");}
	}
	
	/**
	 * Values are request strings on the HTTP path but parsed JSON elements on the remote path, so
	 * the map is typed Object.
	 */
	private void doSetMapAttributeAsBatch(RealTimeSession rts, String mapName, Map<String, Object> batch) throws InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"doSetMapAttributeAsBatch()");}
		rts.setMapAttributeAsBatch(mapName, batch);
		if (logger.isLoggable(Level.FINE)) {logger.fine("doSetMapAttributeAsBatch(): MAP[" + mapName + "] BATCH[" + batch + "]");}
		if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"doSetMapAttributeAsBatch()");}
	}

	/**
	 * Sets a map attribute; a "UserMap" entry whose key equals its value adds that user instead.
	 * 
	 * @param rts
	 * @param mapName
	 * @param key
	 * @param value
	 * @throws IOException
	 * @throws InvalidFormatException 
	 */
	public void doSetMapAttribute(RealTimeSession rts, String mapName, String key, String value) throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"doSetMapAttribute()");}
		// Example: on "UserMap" with key "u1" and value "u1", addUser("u1", null) is called and no
		// attribute is written; key "u1" with value "x" is stored as an ordinary attribute.
		if (key.equals(value) && mapName.equals("UserMap")) {
			rts.addUser(key, null);
		} else {
			rts.setMapAttribute(mapName, key, value);
		}
		if (logger.isLoggable(Level.FINE)) {logger.fine("doSetMapAttribute(): MAP[" + mapName + "] KEY[" + key + "] VALUE[" + value + "]");}
		if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"doSetMapAttribute()");}
	}

	/**
	 * Removes all map elements whose key starts with the given prefix.
	 * @param rts
	 * @param mapName
	 * @param keyPrefix
	 */
	public void doRemoveFromMapByKeyPrefix(RealTimeSession rts, String mapName, String keyPrefix) {
		if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"doRemoveFromMapByKeyPrefix()", keyPrefix);}
		// Remains 0 when the session is not stateful, because nothing is removed in that case and
		// the exit log reports 0.
		int i=0;
		if (rts instanceof StatefulRealTimeSession) {
			
			StatefulRealTimeSession srts = (StatefulRealTimeSession) rts; 
			// The test returns 0 for keys that start with keyPrefix and -1 for all others;
			// removeMapKeys gets only this test and returns the count that is logged.
			i = srts.removeMapKeys(mapName, new Comparable<String>() {
				public int compareTo(String key) {
					return key.startsWith(keyPrefix) ? 0 : -1;
				}
			});
			if (logger.isLoggable(Level.FINE)) {logger.fine("doRemoveFromMapByKeyPrefix(): MAP[" + mapName + "] KEY[" + keyPrefix + "] count[" + i + "]");}
		}
		if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"doRemoveFromMapByKeyPrefix()", i);}
	}
	
	/**
	 * Removes a map attribute; a "UserMap" entry whose value equals its key removes that user instead.
	 * 
	 * @param rts
	 * @param mapName
	 * @param key
	 * @param value
	 * @param fromRemote
	 * @throws IOException
	 * @throws InvalidFormatException 
	 */
	public void doRemoveMapAttribute(RealTimeSession rts, String mapName, String key, String value, boolean fromRemote) throws IOException, InvalidFormatException {
		if (logger.isLoggable(Level.FINER)) {logger.entering(this.getClass().getName(),"doRemoveMapAttribute()");}
		
		// value is checked for null first because local deletes pass null; only remote removals
		// can therefore take the remove-user branch.
		if (mapName.equals("UserMap") && value != null && value.equals(key)) {
			if (logger.isLoggable(Level.FINE)) {logger.fine("doRemoveMapAttribute(): calling removeUser on Session: userName[" + key + "]");}
			if (fromRemote) {
				rts.removeUser(key);
			} else {
				// A local removal passes this session's own id together with the user name, while
				// the remote path above does not.
				rts.removeUser(key, rts.getId());
			}
		} else {
			if (logger.isLoggable(Level.FINE)) {logger.fine("doRemoveMapAttribute(): MAP[" + mapName + "] KEY[" + key + "]");}
			rts.removeMapAttribute(mapName, key);
		}
		if (logger.isLoggable(Level.FINER)) {logger.exiting(this.getClass().getName(),"doRemoveMapAttribute()");}
	}

	/**
	 * Full-update requests are accepted but have no effect on maps.
	 */
	@Override
	public void onFullUpdateRequest(String sessionId, String containerType, String containerName) {
		// nothing to do for maps
	}
}
