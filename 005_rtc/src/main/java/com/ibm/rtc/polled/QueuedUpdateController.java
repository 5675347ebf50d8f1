package com.ibm.rtc.polled;

import com.ibm.rtc.util.ServerAdmin;
import com.ibm.rtc.messaging.MessagingBridge;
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

/**
 * Interface to control the asynchronous delivery of changes to clients.
 */
public class QueuedUpdateController extends UpdateController
{

	private static final Logger logger = Logger.getLogger(QueuedUpdateController.class.getName());

	private static final String INVALIDATE_Q_APP_CONTEXT_COOKIES = "x-Q-App-Context=invalid; Path=/";
	private static final String INVALIDATE_FLUSHED_ID = "flushedId= ;expires=Thu, 01-Jan-70 00:00:01 GMT; Path=/";

	private final QueueManagementService queueService;
	private final Map<String,Set<String>> sessionFormats = new ConcurrentHashMap<String,Set<String>> ();
	
	/**
	 * @param longPollTimeout
	 *            Default amount of milliseconds to wait for change events
	 *            before timing out.
	 */
	protected QueuedUpdateController(long longPollTimeout) throws InstantiationException,NamingException,Exception
	{
		super(longPollTimeout);

        final String foo = "services:websphere/ChannelFrameworkService";
        InitialContext ic = new InitialContext();
        ChannelFrameworkService cf = (ChannelFrameworkService)ic.lookup(foo);

        if(foo == null)
        {
        	throw new InstantiationException("Cannot access the channelframework");
        }
        cf.toString();
        
		this.queueService = QueueManagementService.getReference();

		
		// Without the queue service no long-poll response can be parked, so construction fails
		// outright.
		if (this.queueService == null)
		{
			logger.severe(MsgUtil.get("err_RTC4WEB_16"));
			throw new InstantiationException("Error obtaining QueueManagementSerivce");
		}
		// Both forms, with and without a trailing slash, are registered so either request path is
		// queued.
		this.queueService.addTargetResource("/rtc/RTCServlet");
		this.queueService.addTargetResource("/rtc/RTCServlet/");
		this.queueService.setSessionCookieName(ServerAdmin.getInstance().getSessionIdCookieName());
		// Registering as an update listener makes the bridge call changeOccured for cluster
		// changes; only once built, so a controller that fails above never hears them.
		MessagingBridge.getInstance().addUpdateListener(this);
	}

	/**
	 * Get a string of the sessionId. In the case of multiple sessions, a
	 * concattenated list of session ids will be returned.
	 * 
	 * @param sessionidList
	 *            the set of session ids.
	 * 
	 * @return a concattenated list of session ids.
	 */
	private StringBuffer getSessionIdHeaderString(Set<String> sessionidList)
	{
		// Example: ids {a, b, c} give "a,b,c"; an empty set gives an empty buffer.
		StringBuffer buffer = new StringBuffer();
		Iterator<String> itr = sessionidList.iterator();
		while (itr.hasNext())
		{
			buffer.append(itr.next());
			if(itr.hasNext()) buffer.append(',');
		}
		return buffer;
	}

	@Override
	public UpdateInterpreter getUpdate(Map<String,Selector> selectorMap,String responseType,
			Object responseObject) throws InvalidVersionException,
			InvalidSessionException
	{
		// Default wait of 30000 ms, i.e. 30 seconds, when the caller gives no timeout.
		return getUpdate(selectorMap,responseType,responseObject,30000);
	}

	@Override
	public UpdateInterpreter getUpdate(Map<String, Selector> selectorMap, String responseType,
			Object responseObject, int maxWaitTime)
			throws InvalidVersionException, InvalidSessionException
	{
		UpdateInterpreter interpreter = null;
		HttpServletResponse response = (HttpServletResponse) responseObject;

		RealTimeSession session = null;
		Selector oldSelector1 = null;
		String id = null;
		int zeroDetector = 0;

		// round-robin through the map starting at a random mark
		List<String> randomList = new ArrayList<String> ( selectorMap.keySet() );
		// Shuffling spreads delivery across sessions so the same session does not always win when
		// several have changes; the first session with an update ends the loop.
		Collections.shuffle(randomList);
		Iterator<String> idItr = randomList.iterator();
		while (idItr.hasNext())
		{
			id = idItr.next();

			session = RealTimeSessionFactory.lookup(id);
			
			if (session == null)
			{
				// One unknown id fails the whole request, even if other sessions in the map are
				// valid.
				throw new InvalidSessionException("RealTimeSession not found for selector map",
						selectorMap);
			}

					
			oldSelector1 = selectorMap.get(id);
			
			// Any session at version 0 stops the request from being queued below, so a fresh
			// client gets an immediate (possibly empty) answer instead of waiting.
			if (oldSelector1.getVersion() == 0)
				zeroDetector = 1;
			
			
			// do it now, so it is not overwritten with real data by getUpdate
			String selectorVersion = Long.toString(oldSelector1.getVersion());
			((HttpServletResponse) responseObject).setHeader("$baseUpdateVersion", selectorVersion);
			
			// Cloned before getUpdate, which may reset oldSelector1 to the updated version; the
			// clone records where delivery started for setDelivered.
			Selector old = oldSelector1.getClone();
			

			interpreter = session.getUpdate(oldSelector1, responseType);
			if(logger.isLoggable(Level.FINE)) 
				logger.fine("QueuedUpdateController: getUpdate: id=["+id+"]"
							+ " oldSel=["+oldSelector1+"]");
			if (interpreter != null)
			{
				/*
				 ** The update interpreter has the new selector value it needs
				 ** to be set in the response header - this will allow the client
				 ** to update it's version.
				 */
				((HttpServletResponse) responseObject).setHeader("$updateSessionId",session.getId());
				((HttpServletResponse) responseObject).setHeader("$updatedSelector",oldSelector1.toUrlEncodedString());	
								
				// this is teh array of reponse formats for this session -
				// there may be multiple formats, such as xml and json,
				// that the session is delivered up
				Set<String> respFormats = this.sessionFormats.get(id);
				if(respFormats == null)
				{
					// A new set is stored in the map only when a format is added, so an unseen
					// session gets an entry on its first delivered update.
					respFormats = new HashSet<String>(); 
				}
				
				// this is a new response format - add it to the array
				if(!respFormats.contains(responseType))
				{
					respFormats.add(responseType);
					this.sessionFormats.put(id, respFormats);
				}
				session.setDelivered(old, interpreter.getUpdatedSelector());
				break;
			}
		}

		
		if (interpreter == null)
		{
			/*
			 * No changes were found, queue a response to tell the servlet that we want to be notified
			 * of changes.
			 */
			if(zeroDetector == 0)
			{
				// Queued only when the client is already at or beyond the session's version,
				// meaning there is genuinely nothing new yet; session and oldSelector1 refer to
				// the last id visited in the loop.
				if ((oldSelector1!=null)&&(oldSelector1.getVersion() >= session.getVersion()))
				{
					if(logger.isLoggable(Level.FINE)) 
						logger.fine("QUEUEING RESPONSE: NULL INTERPRETER type="+responseType+" id="+getSessionIdHeaderString(selectorMap.keySet()).toString());
					QueueManagementService.getReference().queueResponse(response,getSessionIdHeaderString(selectorMap.keySet()).toString(),responseType,maxWaitTime);
				}
				else
				{
					if (session!=null)
					{
						// A proxied session's version can lag the remote node, so the client is
						// queued to wait for the pushed change; a local session ahead of the
						// client is not queued and null is returned at once.
						if (session instanceof ProxiedRealTimeSession)
						{
							if(logger.isLoggable(Level.FINE)) logger.fine(MsgUtil.get("warn_RTC4WEB_18",id,oldSelector1,session.getVersion()));
							QueueManagementService.getReference().queueResponse(response,getSessionIdHeaderString(selectorMap.keySet()).toString(),responseType,maxWaitTime);
						}
						else
						{
							if(logger.isLoggable(Level.FINE)) logger.fine(MsgUtil.get("warn_RTC4WEB_19",id,oldSelector1,session.getCurrentSelectorClone()));
						}
					}
				}
			}
		}
		else
		{
			// Delivering an update clears the queue context and flushedId cookies so the next poll
			// starts without stale queue state.
			response.addHeader("Set-Cookie",INVALIDATE_Q_APP_CONTEXT_COOKIES);
			response.addHeader("Set-Cookie",INVALIDATE_FLUSHED_ID);
		}

		return interpreter;
	}

	@Override
	public void changeOccured(String sessionId, Selector selector)
	{
		try
		{
			Selector old = selector.getClone();

			// clear old contents and get update interpreter
			
			Set<String> respFormats = this.sessionFormats.get(sessionId);
			// Note - it is possible that we get here and the server
			// is talking to an old client 
			if(respFormats != null)
			{
				// note that this version may change after the client posts data
				// so we do not look it up
				Iterator<String> respItr = respFormats.iterator();
				while(respItr.hasNext())
				{
					String f = respItr.next();
					// This is the caller's selector, not a copy, so getUpdate may reset it and the
					// next format starts from the advanced value; old keeps the starting point.
					Selector oldSelector = selector;

					RealTimeSession session = RealTimeSessionFactory.lookup(sessionId);
					if (session != null)
					{
						UpdateInterpreter interpreter =  session.getUpdate(oldSelector,f,false,false);
						if (interpreter != null)
						{
							if(logger.isLoggable(Level.FINE)) 
								logger.fine("QueuedUpdateController:changeOccurred: id=["+sessionId+"]"
											+ " format["+f+"]"
											+ " interpreter["+interpreter+"]");
							try
							{			
								// switching to using the updated selectors associated
								// with the interpreter - this makes sure the 
								// updated selector exactly matches the updated version of
								// the result set
								
								// flush the cached changes to the client, if the selector changes,
								// it must be reset to the cleared 
								
								// without an updated selector nothing is flushed for this format
								if (interpreter.getUpdatedSelector() == null) {
								    if(logger.isLoggable(Level.FINE)) 
								    	logger.fine("Interpreter.updatedSelector is null: old selector: "+oldSelector.toString());
									// Without an updated selector nothing is flushed for this
									// format and delivery is not recorded.
									continue;
								} else { // preferred path
                                    if(logger.isLoggable(Level.FINE))								    
                                        logger.fine("Interpreter.updatedSelector is valid, flushing with sid[" + sessionId + "] sel["+interpreter.getUpdatedSelector()+"]");
    									// Delivery is recorded only when the queue reports the
    									// flush succeeded, i.e. a waiting response received the
    									// data.
    									if (queueService.flushEntries(sessionId,f,200,interpreter.toBytes(), interpreter.getUpdatedSelector().toString()+ "fromVersion:"+interpreter.getFromVersion()))
    									{
    										session.setDelivered(old, interpreter.getUpdatedSelector());
    									}
								}
							}
							catch(Exception entryFailure)
							{
								logger.warning("Exception["
										+ entryFailure.getMessage()
										+ "] trying to flush change: id=["
										+sessionId+"]"
										+ " format["+f+"]"
										+ " interpreter["+interpreter+"]");
							}
						}
					}
					else
					{
						logger.warning("QueuedUpdateController: can not lookup session["+sessionId+"] in cache. Does something"
								+ " have a reference to a non-cached object?");
					}
				} // end while
			} // end if(respFormat == null)
			else
			{
				if(logger.isLoggable(Level.FINER)) 
					logger.finer("QueuedUpdateController:changeOccurred: format list has"
								+" not been set yet: assuming json");
				// this would be a hold up POST only app - which
				// is what we are supporting now. Note that there is 
				// truly only one type - JSON.
				
				RealTimeSession session = RealTimeSessionFactory.lookup(sessionId);
				if (session != null)
				{
					String format = "json";
					UpdateInterpreter interpreter =  session.getUpdate(selector,format,false,false);
					if (interpreter != null)
					{
						
						if(logger.isLoggable(Level.FINE))
						{
							logger.fine("QueuedUpdateController:changeOccurred assumed format json: id=["+sessionId+"]"
		    							+ " interpreter["+interpreter.toString()+"]");
							logger.fine("QueuedUpdateController:flushing queue assumed format json: id=["+sessionId+"]"
									+ " format["+format+"]");
						}
						if (interpreter.getUpdatedSelector() == null) {		
						    if(logger.isLoggable(Level.FINE)) 
						    	logger.fine("Interpreter.updatedSelector is null: using old selector: "+selector.toString());
							// Here the flush still goes ahead, tagged with the incoming selector,
							// and setDelivered is called with a null target.
							if (queueService.flushEntries(sessionId,format,200,interpreter.toString().getBytes(), selector.toString()+ "fromVersion:"+interpreter.getFromVersion())) {
								session.setDelivered(old, interpreter.getUpdatedSelector());
							}
						} else {
                            if(logger.isLoggable(Level.FINE))
                            	logger.fine("Interpreter.updatedSelector is valid, flushing with updated sel[ "+interpreter.getUpdatedSelector().toString()+"]");
    						if (queueService.flushEntries(sessionId,format,200,interpreter.toString().getBytes(), interpreter.getUpdatedSelector().toString() + "fromVersion:"+interpreter.getFromVersion()))
    						{
    							session.setDelivered(old, interpreter.getUpdatedSelector());
    						}
						}
					}
				}
				else
				{
					logger.warning("QueuedUpdateController: can not lookup session["+sessionId+"] in cache. Does something"
							+ " have a reference to a non-cached object?");
				}
			} // end if(respFormat == null){} else {} 
		}
		catch(InvalidVersionException version)
		{
			logger.warning("QueuedUpdateController: cleaning up from ["+version.getMessage()+"]");
			logger.log(Level.WARNING,"Cleaning up invalid version:",version);
			if (sessionId!=null)
			{
				// note that this version may change after the client posts data
				// so we do not look it up
				Set<String> respFormats = this.sessionFormats.get(sessionId);
				if (respFormats != null)
				{
					Iterator<String> respItr = respFormats.iterator();
					while(respItr.hasNext())
					{
						String f = respItr.next();
	        			if(logger.isLoggable(Level.FINER))
	    					logger.finer("QueuedUpdateController:flushing queue: id=["+sessionId+"]"
									+ " format["+f+"]");
	        			queueService.abort(sessionId, f);
					}
				}
			}
		}
		}

	/**
	 * Abort an update request for this session.
	 * 
	 * @param sessions
	 *            Sessions to abort the request for
	 */
	@Override
	public void abortUpdate(Map<String,Selector> sessions)
	{
		// Any failure while aborting is printed and swallowed, so callers never see an exception
		// from this method.
		try{
		if (sessions!=null)
		{
			Set<Map.Entry<String, Selector>> sessionSet = sessions.entrySet();
			Iterator<Map.Entry<String, Selector>> sessionItr = sessionSet.iterator();
			while(sessionItr.hasNext())
			{
				Map.Entry<String, Selector> nextSession = sessionItr.next();
				String sessionId = nextSession.getKey();
				//for now simply call abort for all possible outstanding formats
				//note - there is no use flagging all possible formats once it has been 
				//removed from the cache as there can be no more in the queue and the 
				//old version is not associated with any currently active thread to determine 
				//what the client actually asked for. Note also that we
				//have not allocated an Interpreter by this point because there is no 
				//use of one (we have no selector to call getModifications with)
				Set<String> respFormats = this.sessionFormats.get(sessionId);
				
				if(respFormats != null)
				{
					
					Iterator<String> respItr = respFormats.iterator();
					while(respItr.hasNext())
					{
						String f = respItr.next();
						
						if(logger.isLoggable(Level.FINER))
							logger.finer("QueuedUpdateController:flushing queue: id=["+sessionId+"]"
        							+ " format["+f+"]");
						// Every format recorded for the session is aborted, since which one the
						// client waited on is not known here.
						queueService.abort(sessionId, f);
					}
				}
				else
				{
					if(logger.isLoggable(Level.FINE)) 
						logger.fine("QueuedUpdate:abortUpdate: ERROR: format list is null!");
				}
			}
	    } else {
            logger.warning("selectorMap was null in call to abortUpdate");	        
		
	    }
	} catch (Throwable t ) {
	    t.printStackTrace();	
	}
	}

	@Override
	public void delayResponse(long timeout, Object responseObject)
	{
		/*
		 * Currently delayResponse tars a client app
		 */
		queueService.queueResponse((HttpServletResponse)responseObject, "tarpit-queue", "json", (int)timeout);
	}

	@Override
	public UpdateInterpreter getUpdate(String id, Selector oldSelector,
			String type, Object responseObject)
			throws InvalidVersionException, InvalidSessionException
	{
		// Single-session calls are wrapped in a one-entry map so they take the same path as
		// multi-session polls.
		Map<String,Selector> selectors = new HashMap<String,Selector>(1);
		selectors.put(id,oldSelector);
		
		return getUpdate(selectors, type, responseObject);
	}

	@Override
	public UpdateInterpreter getUpdate(String id, Selector oldSelector,
			String type, Object responseObject, int longPollTimeout)
			throws InvalidVersionException, InvalidSessionException
	{
		Map<String,Selector> selectors = new HashMap<String,Selector>(1);
		selectors.put(id,oldSelector);
		return getUpdate(selectors, type, responseObject, longPollTimeout);
	}

}
