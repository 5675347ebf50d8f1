// Stand-in for the community server toolkit: the listener told of channels that others open to this login.
package com.pelrara.sametime.community;

public interface ChannelServiceListener {
    void channelReceived(ChannelEvent event);
}
