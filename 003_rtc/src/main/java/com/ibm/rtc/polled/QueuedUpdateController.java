/*
 * Answers long-poll update requests for real-time sessions and, when nothing is ready yet, parks
 * the HTTP response in the queue service until a change arrives. A getUpdate call walks the
 * requested sessions, returns the first update found, and records the output format used for that
 * session in sessionFormats. When a session later changes, changeOccured builds the update once
 * for each recorded format and flushes it to the parked responses, marking it delivered only if
 * the flush succeeds. abortUpdate and the version-error path release parked responses through the
 * same per-session format sets.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.messaging.MessagingBridge;
import com.ibm.rtc.util.ServerAdmin;
import com.ibm.wsspi.channel.framework.ChannelFrameworkService;
import com.ibm.wsspi.httpqueue.service.QueueManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletResponse;

public class QueuedUpdateController extends UpdateController {
	private static final Logger logger = Logger.getLogger(QueuedUpdateController.class.getName());
	/**
	 * Added as a Set-Cookie header, together with the next constant, whenever an update is
	 * returned immediately.
	 */
	private static final String INVALIDATE_Q_APP_CONTEXT_COOKIES = "x-Q-App-Context=invalid; Path=/";
	/**
	 * The expiry lies in the past, so the client drops its flushedId cookie.
	 */
	private static final String INVALIDATE_FLUSHED_ID = "flushedId= ;expires=Thu, 01-Jan-70 00:00:01 GMT; Path=/";
	
	//
	// sessionId -> formats requested for that session
	private final ConcurrentHashMap<String, Set<String>> sessionFormats = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * Set once in the constructor and used for every queue, flush and abort call; construction
	 * fails if it cannot be obtained.
	 */
	private final QueueManagementService queueService;
	
	
	/**
	 * Registers this controller as an update listener, then registers the servlet path with and
	 * without a trailing slash as queue targets, and sets the queue's session cookie name to the
	 * server's session id cookie name.
	 */
	protected QueuedUpdateController(long maxWait) throws InstantiationException, NamingException, Exception {
		super(maxWait);
		MessagingBridge.getInstance().addUpdateListener(this);
		
		String jndiName = "services:websphere/ChannelFrameworkService";
        ChannelFrameworkService cfService =
            (ChannelFrameworkService)new InitialContext().lookup(jndiName);
		if (jndiName == null) {
			throw new InstantiationException("Cannot access the channelframework");
		} else {
			cfService.toString();
		}

		queueService = QueueManagementService.getReference();
		if(queueService == null) {
			// get out of here now.
			logger.severe(MsgUtil.get("err_RTC4WEB_16"));
			throw new InstantiationException("Error obtaining QueueManagementSerivce");
		}
			

		
		// register with httpQueue
		queueService.addTargetResource("/rtc/RTCServlet");
		queueService.addTargetResource("/rtc/RTCServlet/");

		// register with queue-manager
		queueService.setSessionCookieName(ServerAdmin.getInstance().getSessionIdCookieName());
	
	}
	

	/**
	 * Joins the ids with commas in the set's iteration order, e.g. {"a","b"} gives "a,b" and an
	 * empty set gives an empty buffer; the result is the key under which responses are queued.
	 */
	private StringBuffer getSessionIdHeaderString(Set<String> sessionIds) {
		StringBuffer stb = new StringBuffer();
		for (Iterator<String> iter = sessionIds.iterator(); iter.hasNext();) {
			stb.append(iter.next());
			if (iter.hasNext()) {
				stb.append(',');
			}
		}
		return stb;
	}

	public UpdateInterpreter getUpdate(Map<String, Selector> selectorMap,
			String format, Object responseContext) throws InvalidVersionException {
		// Uses a default waitTime of 30000.
		return this.getUpdate(selectorMap, format, responseContext, 30000);
	}

	
	public UpdateInterpreter getUpdate(Map<String, Selector> selectorMap,
										String format, 
										Object responseContext,
										int waitTime) throws InvalidVersionException {
		UpdateInterpreter interpreter = null;
		HttpServletResponse resp = (HttpServletResponse) responseContext;
		String sessionId = null;
		RealTimeSession sourceSession = null;
		Selector oldSelector = null;
		boolean updatedSelector = false;

		// shuffle the selectors so that we don't always get information from one channel in
		// particular.
		List<String> keys = new ArrayList<String>(selectorMap.keySet());
		// The loop stops at the first session that yields an update, so shuffling lets each
		// session in a multi-session request be tried first in turn.
		Collections.shuffle(keys);
		
		for (Iterator<String> itr = keys.iterator(); interpreter == null && itr.hasNext();) {
			sessionId = itr.next();
			sourceSession = RealTimeSessionFactory.getInstance(sessionId);
			if (sourceSession == null)
				logger.warning(MsgUtil.get("warn_RTC4WEB_17", sessionId));
			else {
				oldSelector = selectorMap.get(sessionId);
				// Once any visited selector has version 0 the flag stays true, and a request that
				// finds no update is then neither queued nor logged.
				if(oldSelector.getVersion() == 0)
					updatedSelector = true;
				
				String oldSelVersionStr = Long.toString(oldSelector.getVersion());
				((HttpServletResponse) responseContext).setHeader("$baseUpdateVersion", oldSelVersionStr);
				// Taken before getUpdate so setDelivered receives the selector as the client sent
				// it, even if the call alters oldSelector.
				Selector oldSelectorClone = oldSelector.getClone();
				
				interpreter = sourceSession.getUpdate(oldSelector, format);
				if(logger.isLoggable(Level.FINE)) {
					logger.fine("QueuedUpdateController: getUpdate: id=["+sessionId+"]"+" oldSel=["+oldSelector+"]");
				}
				
				if (interpreter != null) {
					((HttpServletResponse) responseContext).setHeader("$updateSessionId", sourceSession.getId());
					((HttpServletResponse) responseContext).setHeader("$updatedSelector", oldSelector.toUrlEncodedString());
					
					// The format set is created lazily and stored in the map only when this format
					// is new for the session; changeOccured and abortUpdate read it later.
					Set<String> formats = sessionFormats.get(sessionId);
					if(formats == null) {
						formats = new HashSet<String>();
					}
					
					if(!formats.contains(format)) {
						formats.add(format);
						sessionFormats.put(sessionId, formats);
					}
					
					
					// store away the complete and much better set of delivered messages for this interpreter
					sourceSession.setDelivered(oldSelectorClone, interpreter.getUpdatedSelector());
				}
			}
		}
		

		
		// no immediate interpreter was found:
		// if no condition then queue the request
		if (interpreter == null) {
			if(updatedSelector == false) {
				// oldSelector and sourceSession hold values from the last session the loop
				// visited. The response is parked when the client is already current, e.g. client
				// version 5 and session version 5; a client at 3 against 5 with no update takes
				// the branches below.
				if (oldSelector != null && sourceSession != null && oldSelector.getVersion() >= sourceSession.getVersion()) {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("QUEUEING RESPONSE: NULL INTERPRETER type="+format+" id="+getSessionIdHeaderString(selectorMap.keySet()).toString());
					}
					// queue the response.
					QueueManagementService.getReference().queueResponse(resp,
							getSessionIdHeaderString(selectorMap.keySet()).toString(), format, waitTime);
				} else if(sourceSession != null) {
					// A proxied session may lag another node, so the response is parked anyway to
					// be flushed as soon as that session catches up; a local session that is
					// behind only gets a log line.
					if(sourceSession instanceof ProxiedRealTimeSession) {
						//we might have a proxied session on another node that needs listening to to get up to date.. so queue this so it'll get a quick flush.
						if(logger.isLoggable(Level.FINE)) {
							logger.fine(MsgUtil.get("warn_RTC4WEB_18", sessionId, oldSelector, Long.valueOf(sourceSession.getVersion())));
						}
						QueueManagementService.getReference().queueResponse(resp,
								getSessionIdHeaderString(selectorMap.keySet()).toString(), format, waitTime);
					} else {
						if(logger.isLoggable(Level.FINE)) {
							logger.fine(MsgUtil.get("warn_RTC4WEB_19", sessionId, oldSelector, sourceSession.getCurrentSelectorClone()));
						}
					}
				}
			}
			
		} else {
		// an immediate update was found
			// let queue manager know that we are here, so that it can clean up
			// headers and also correctly pick up any messages that are in the queue
			// and be aware of any pending locks.
			resp.addHeader("Set-Cookie", INVALIDATE_Q_APP_CONTEXT_COOKIES);
			// Both cookies are cleared so a queue context from an earlier parked request is not
			// reused.
			resp.addHeader("Set-Cookie", INVALIDATE_FLUSHED_ID);
		}
		
		return interpreter;
	}

	
	//
	// Given an update has occurred for a session, write update into queued responses,
	// once for every format recorded for this session.
	//
	public void changeOccured(String sessionId, Selector updatedSelector) {
		try {
			// from updatedSelector:
			Selector oldSense = updatedSelector.getClone();

			// query the formats currently in the queue:
			Set<String> formats = sessionFormats.get(sessionId);
			if(formats != null) {
				for(String format : formats) {
					// get the interpreter...
					Selector oldSelector = updatedSelector;

					// The session is looked up per format; if it no longer exists, nothing is
					// flushed for that format.
					RealTimeSession sourceSession = RealTimeSessionFactory.getInstance(sessionId);
					if(sourceSession != null) {
						UpdateInterpreter interpreter = null;
						// The two false flags distinguish this push-side call from the
						// request-side getUpdate(selector, format) used in getUpdate.
						interpreter = sourceSession.getUpdate(oldSelector, format, false, false);
						if (interpreter != null) {
							if(logger.isLoggable(Level.FINE)) {
								logger.fine("QueuedUpdateController:changeOccurred: id=["+sessionId+"] format["+format+"] interpreter["+interpreter+"]");
							}
							// flush queue
							try {
								if(interpreter.getUpdatedSelector() == null) {
									if(logger.isLoggable(Level.FINE)) {
										logger.fine("Interpreter.updatedSelector is null: old selector: " +
												oldSelector.toString());
									}
								} else { // valid update selector
									if(logger.isLoggable(Level.FINE)) {
										logger.fine("Interpreter.updatedSelector is valid, flushing with " +
												"sid["+sessionId+"] sel[" + interpreter.getUpdatedSelector()+"]");
									}
									
									// Completes every response parked under this session id and
									// format with status 200 and the update bytes; delivery is
									// recorded only when the call returns true.
									if(queueService.flushEntries(
											sessionId,
											format,
											HttpServletResponse.SC_OK, // 200 OK
											interpreter.toBytes(), 
											interpreter.getUpdatedSelector().toString() + "fromVersion:" + interpreter.getFromVersion())) {
										sourceSession.setDelivered(oldSense, interpreter.getUpdatedSelector());
									}
						
								}
							} catch (Exception e) {
								// A failure for one format is logged and the loop moves on to the
								// remaining formats.
								logger.warning("Exception["+e.getMessage()+"] trying to flush change: " +
										"id=["+sessionId+"] format["+format+"] interpreter[" + interpreter +
										"]");
							}
						}
					}
				}
			} else {

				// sessionFormats list not set yet..
				// assume json
				if(logger.isLoggable(Level.FINER)) {
					logger.finer("QueuedUpdateController:changeOccurred: format " +
											"list has not been set yet: assuming json");
				}
				
				// With no format recorded yet, no request for this session has returned an update,
				// so a single json update is flushed.
				String format = "json";
				RealTimeSession sourceSession = RealTimeSessionFactory.getInstance(sessionId);
				if(sourceSession != null) {
					UpdateInterpreter interpreter = null;
					interpreter = sourceSession.getUpdate(updatedSelector, "json", false, false);
					if (interpreter != null) {
						if(logger.isLoggable(Level.FINE)) {
							logger.fine("QueuedUpdateController:changeOccurred assumed format json: id=["+sessionId+"] interpreter["+interpreter.toString()+"]");
							logger.fine("QueuedUpdateController:flushing queue assumed format json: id=["+sessionId+"] format["+format+"]");
						}
						// flush queue
						if(interpreter.getUpdatedSelector() == null) {
							if(logger.isLoggable(Level.FINE)) {
								logger.fine("Interpreter.updatedSelector is null: using old selector: " +
										updatedSelector.toString());
							}
							// use oldSelector, as the updatedSelector is null
							if(queueService.flushEntries(
									sessionId,
									format,
									HttpServletResponse.SC_OK, // 200 OK
									interpreter.toString().getBytes(), 
									updatedSelector.toString() + "fromVersion:" + interpreter.getFromVersion())) {
								sourceSession.setDelivered(oldSense, interpreter.getUpdatedSelector());
							}
						} else { // valid update selector
							if(logger.isLoggable(Level.FINE)) {
								logger.fine("Interpreter.updatedSelector is valid, flushing with " +
										"updated sel[ " + interpreter.getUpdatedSelector().toString() + "]");
							}
							if(queueService.flushEntries(
									sessionId,
									format,
									HttpServletResponse.SC_OK, // 200 OK
									interpreter.toString().getBytes(), 
									interpreter.getUpdatedSelector().toString() + "fromVersion:" + interpreter.getFromVersion())) {
								sourceSession.setDelivered(oldSense, interpreter.getUpdatedSelector());
							}
						}
					}
				}
			}
		} catch(InvalidVersionException ive) {
			// A version error from any getUpdate aborts the parked responses for every recorded
			// format of the session, so clients do not stay parked.
			ive.printStackTrace();
			
			// flush all formats
			if(sessionId != null) {
				Set<String> formats = sessionFormats.get(sessionId);
				if(formats != null) {
					for(String format : formats) {
						// flush queue
						if(logger.isLoggable(Level.FINER)) {
							logger.finer("QueuedUpdateController:flushing queue: id=["+sessionId+"] format["+format+"]");
						}
						queueService.abort(sessionId, format);
					}
				}
			}
		}
		
	}
	

	/**
	 * This method will abort the queued requests of every session in the map.
	 */
	public void abortUpdate(Map<String, Selector>selectorMap) {
		// Every failure, including errors, is printed and swallowed, so callers never see an
		// exception.
		try {
			if (selectorMap != null) {
				Set<Map.Entry<String, Selector>> set = selectorMap.entrySet();				
				for (Iterator<Map.Entry<String, Selector>> iter = set.iterator(); iter.hasNext();) {				
					Map.Entry<String, Selector> entry = iter.next();
					String sessionId = entry.getKey();

					Set<String> formats = sessionFormats.get(sessionId);
					if(formats != null) {
						for(String format : formats) {
							// flush queue
							if(logger.isLoggable(Level.FINER)) {
								logger.finer("QueuedUpdateController:flushing queue: id=["+sessionId+"] format["+format+"]");
							}
							// Aborted per recorded format; sessions that never returned an update
							// have no formats and only get a log line.
							queueService.abort(sessionId, format);
						}
					} else {
						if(logger.isLoggable(Level.FINE)) {
							logger.fine("QueuedUpdate:abortUpdate: ERROR: format list is null!");
						}
					}
				}
			} else {
				logger.warning("selectorMap was null in call to abortUpdate");
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	


	public void delayResponse(long sleepTime, Object responseContext) {
		// Parks the response under the fixed id "tarpit-queue" in json format; the long sleepTime
		// is cast to int, so values beyond the int range wrap.
		queueService.queueResponse((HttpServletResponse)responseContext,
	    		"tarpit-queue", "json", (int)sleepTime);
	}


	public UpdateInterpreter getUpdate(String id, Selector updateSelector,
			String format, Object responseContext)
			throws InvalidVersionException {
		// Wraps the single id and selector in a one-entry map and delegates to the map form, so
		// the same queueing rules apply.
		Map<String, Selector> map = new HashMap<String, Selector>(1);
		map.put(id, updateSelector);
		return getUpdate(map, format, responseContext);
	}

	public UpdateInterpreter getUpdate(String id, Selector updateSelector,
			String format, Object responseContext, int waitTime)
			throws InvalidVersionException {
		Map<String, Selector> map = new HashMap<String, Selector>(1);
		map.put(id, updateSelector);		
		return getUpdate(map, format, responseContext, waitTime);
	}	
}
