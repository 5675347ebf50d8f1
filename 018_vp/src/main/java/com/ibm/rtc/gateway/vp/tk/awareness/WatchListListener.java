package com.ibm.rtc.gateway.vp.tk.awareness;

/**
 * Receives watch list events, called by WatchList on the thread that handled the channel message.
 */
public interface WatchListListener
{
    /**
     * Called when the status of a watched user changed.
     * @param e information about the status change
     */
    public void userStatusChanged(WatchListEvent e);
}
