/*
 * Keeps a time-limited, versioned queue of text messages for one session and serves it to polling
 * clients. addMessage passes each message through the shared channel filters, appends it under a
 * new container version and schedules a later purge on the shared timer. getUpdate then replays
 * every queued message (client version 0) or only those newer than the client's version.
 * getVersion, getUpdate, getFullUpdate and addMessage each call purgeIfBefore first to drop
 * expired entries from the head of the queue, and every filter is told about each dropped message
 * and whether setDelivered had marked it.
 */
package com.ibm.rtc.polled;

import com.ibm.rtc.polled.ext.PolledChannelFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PolledChannel extends PolledContainer {

    private static final long serialVersionUID = 9151548822034222958L;
    
    /**
     * Static, so one filter list serves every channel: it rewrites messages on add and is notified
     * of each purge.
     */
    protected final static transient List<PolledChannelFilter> channelPlugins = new ArrayList<PolledChannelFilter>();
    
    public static final String TYPE_CHANNEL = "channel"; //$NON-NLS-1$
    public static final int DEFAULT_TIMEOUT = 30000;//30 secs
    public static final int DEFAULT_DEPTH = 10;//ten messages
    /**
     * One Timer thread shared by all channels; each addMessage queues a one-shot purge task on it,
     * so those purges run off the caller's thread.
     */
    public static final Timer timer = new Timer("channel cleanup timer");
    
    /**
     * Retention window in milliseconds: entries whose timeStamp is below now minus timeOut are
     * purged on the next access, and it also sets the delay of the scheduled purge.
     */
    protected final int timeOut;
    /**
     * Kept in insertion order, which purgeIfBefore relies on to stop at the first unexpired entry;
     * the list also serves as the lock for appending, iterating and purging.
     */
    protected final List<VersionedEntry> messageList;
    protected long nextTimeStamp = 0;//use this to cleanup queue, we won't need to walk the entire list.
    
    private static Logger logger = Logger.getLogger(PolledChannel.class.getName());


    /**
     * Starts at the given version, so the first addMessage stores version+1; the other constructor
     * starts from the container's 0.
     */
    public PolledChannel(String sessionId, int depth, String name, int timeOut, long version) throws InvalidFormatException {
        super(name,sessionId);
        this.version = version;
        this.timeOut = timeOut;
        messageList = new LinkedList<VersionedEntry>();
    }
 
    public PolledChannel(String sessionId, int depth, String name, int timeOut) throws InvalidFormatException {
        super(name,sessionId);
        this.timeOut = timeOut;
        messageList = new LinkedList<VersionedEntry>();
    }
    
    public PolledChannel() throws InvalidFormatException {
        this("",DEFAULT_DEPTH,"",DEFAULT_TIMEOUT);//$NON-NLS-1$ //$NON-NLS-2$
    } 
    
    /**
     * remove messages that are before the time stamp provided.
     * @param purgeBefore
     */
    protected void purgeIfBefore(long purgeBefore) {

        
        // The unlocked check returns early when nothing is queued or the oldest known survivor is
        // still inside the window. Example: cutoff 100 and timestamps 50, 80, 120 remove the first
        // two and set nextTimeStamp to 120, so later calls with a cutoff up to 120 skip the walk.
        if(nextTimeStamp < purgeBefore && messageList != null && !messageList.isEmpty() ) {
            synchronized (messageList) {
                
                final Iterator<VersionedEntry> it = messageList.iterator();
                while(it.hasNext()) {
                    final VersionedEntry ve = it.next();
                    if(ve.timeStamp>=purgeBefore) {
                        nextTimeStamp = ve.timeStamp;
                        break;//messages are kept in the order they were added so no need to search any further
                    }
                    else {
                        it.remove();
                        for(PolledChannelFilter filter : channelPlugins ) {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.finest("Calling into PolledChannelFilter[" + filter.getClass().getName() + "] with messagePurged:sessionId[ " + getSessionId() + "]," + "channelName[" + getName() +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
                                        "];message["+ve.value+"];isDelivered[" + ve.getDelivered() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }
                            
                            // The cast holds because addMessage stores the filtered String.
                            filter.messagePurged(this.getSessionId(), this.getName(), (String)ve.value, ve.getDelivered());

                            if (logger.isLoggable(Level.FINEST)) {
                                logger.finest("Called into PolledChannelFilter[" + filter.getClass().getName() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * add a message to the list
     * @param obj
     * @throws InvalidFormatException
     */
    public void addMessage(Object obj) throws InvalidFormatException {
        
        // Example: timeOut 30000 at time 100000 drops entries stamped before 70000 before the new
        // one is appended.
        purgeIfBefore(System.currentTimeMillis() - timeOut);//first deal with older stuff
        // obj must be non-null; its toString result is what filters see and what is stored.
        final String value = getFilteredContent(obj.toString());
        
        synchronized(messageList){
            // Incrementing under the same lock as the append keeps versions rising along the list,
            // which the version test in getUpdate depends on.
            version++;
            final VersionedEntry newVe = new VersionedEntry(version, (byte) 1, value, 0);
            messageList.add(newVe);
        }//synch s
  
        // The captured cutoff uses this channel's timeOut, while the delay is
        // timeOut*2. With the defaults the task runs 60000 ms later and purges entries older than
        // the add time plus 30000 ms.
        final long messageTimeOut = System.currentTimeMillis()+timeOut;
        timer.schedule(new TimerTask(){                    
                public void run(){
                    if (logger.isLoggable(Level.FINEST)) {
                        logger.finest("Calling purgeIfBefore messageTimeout[" + messageTimeOut + "]");  //$NON-NLS-1$ //$NON-NLS-2$
                    }                    
                    purgeIfBefore(messageTimeOut);
                }
        }, timeOut *2);//purge after twice the timeout
    }
    
    /**
     * Filters run in registration order, each seeing the previous result; a null result keeps the
     * current text. The container's filtering flag is not consulted here.
     */
    private String getFilteredContent(String originalValue) throws InvalidFormatException {
        String value = originalValue;
        if(channelPlugins == null || channelPlugins.isEmpty()) {
            return value;
        }
        
        String currentValue = value;
        for(PolledChannelFilter filter : channelPlugins ) {
            String result = filter.filterChannelMessage(this.getSessionId(), this.getName(), currentValue);
            if(result!=null) {
                currentValue = result;
            }
                
        }
        
        value=currentValue;
        return value;
    }
    
    /**
     * Sends the whole queue with a null key for every item; an empty queue sends no container.
     * getUpdate calls this while holding the list lock.
     */
    protected void getFullUpdate(String sessionId, UpdateInterpreter ui) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("getFullUpdate sessionId["+sessionId+"]"); //$NON-NLS-1$ //$NON-NLS-2$
        }                    
        purgeIfBefore(System.currentTimeMillis() - timeOut );
        if(messageList.size()>0){            
            ui.beginContainer(sessionId, getName(), getType(), retained, purged);
            for(VersionedEntry ve : messageList){
                ui.itemAdded(sessionId, null, ve.value.toString(), ve.version, ve.timeStamp);
            }//for s
            ui.endContainer(getName());
        }
    }
    
    @Override
    public long getUpdate(String sessionId, final long _version, UpdateInterpreter ui) throws InvalidVersionException {

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("getUpdate sessionId["+sessionId+"],_version["+_version+"]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }                    
        purgeIfBefore(System.currentTimeMillis() - timeOut );
        
        if(_version == 0) {
            synchronized (messageList) {
                getFullUpdate(sessionId, ui);
               return getVersion();                
            }
            
        } else if(_version>getVersion()){
            // A client ahead of this channel cannot be served; an equal version returns without
            // calling the interpreter.
            throw new InvalidVersionException(this, _version);
        } else if(_version == getVersion()) {
            return _version;
        } else {
            synchronized (messageList) {
                ui.beginContainer(sessionId, getName(), getType(), retained, purged);
                for(VersionedEntry ve : messageList){
                    // Example: queued versions 5, 6, 7 and client version 5 send 6 and 7 and
                    // return 7; already purged entries are simply not sent.
                    if(ve.version>_version)ui.itemAdded(sessionId, null, ve.value.toString(), ve.version, ve.timeStamp);
                }//for s
                ui.endContainer(getName());
                return getVersion();
            }
        }
    }
    
    @Override
    public long getVersion() {
        // Reading the version purges expired messages and notifies filters, so even a version
        // check has that side effect.
        purgeIfBefore(System.currentTimeMillis() - timeOut);
        return super.getVersion();
    }
    
    /**
     * Equality and hashCode depend only on the queued entries, not on name or session.
     */
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof PolledChannel){
            final List messageList = ((PolledChannel)o).messageList;
            result = this.messageList.equals(messageList);
        }
        return result;
    }

    public int hashCode() {
        return messageList.hashCode();
    }

    public String toString() {
        return messageList.toString();
    }
    
    public void setDelivered(Selector fromSelector, Selector toSelector) {
        
        synchronized (messageList) {
            // Missing descriptors count as version 0. Both 0 marks every queued message delivered;
            // differing versions mark those from fromVersion to toVersion inclusive, e.g. 4 and 7
            // mark 4, 5, 6 and 7; equal non-zero versions change nothing.
            long fromVersion = 0;
            long toVersion = 0;
            Descriptor toDesc = toSelector.getDescriptor(this.getName());
            Descriptor fromDesc = fromSelector.getDescriptor(this.getName());
            if(fromDesc!=null) {
                fromVersion = fromDesc.getVersion();
            }
            if(toDesc!=null) {
                toVersion = toDesc.getVersion();
            }
            
            if(fromVersion == 0 && toVersion == 0) {
                for(VersionedEntry ve : messageList) {
                    ve.setDelivered(true);
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("setDelivered[true] message[" + ve.value.toString()+ "], ve.version[" + ve.version+ "],fromVersion[" + fromVersion + "], toVersion[" + toVersion +"]");  //$NON-NLS-1$
                    }
                }
            } else if(fromVersion != toVersion) {
                for(VersionedEntry ve : messageList) {
                    if(ve.version >= fromVersion && ve.version<=toVersion && !ve.getDelivered()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("setDelivered[true] message[" + ve.value.toString()+ "], ve.version[" + ve.version+ "],fromVersion[" + fromVersion + "], toVersion[" + toVersion +"]");  //$NON-NLS-1$
                        }
                        ve.setDelivered(true);
                    }
                }
            }
        }//synch s
    }

    /**
     * Channel messages leave only through the time-based purge, so these report zero purged and
     * leave truncated, retained and purged untouched.
     */
    @Override
    protected int purgeAndRetain() throws IllegalStateException {
        return 0;
    }

    @Override
    protected int retain(int batchSize) {
        return 0;
    }   
    
    @Override
    public String getType() {
        return TYPE_CHANNEL;
    }
    
    /**
     * Static, so it affects every channel; returns true only if the filter, matched by equals, was
     * registered.
     */
    public static boolean removeChannelFilter(PolledChannelFilter filter) {
        boolean result = false;
           synchronized(channelPlugins) {
             if(channelPlugins.contains(filter)) {
                 channelPlugins.remove(filter);
                 result = true;
             }
           }
       
        return result;
    }
    
    /**
     * Duplicates by equals are ignored, so a filter is called at most once per message.
     */
    public static void addChannelFilter(PolledChannelFilter filter) {           
        synchronized(channelPlugins) {
             if(!channelPlugins.contains(filter)) {
                 channelPlugins.add(filter);
             }
           }        
    }

}
