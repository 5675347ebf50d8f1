// Stand-in for the community server toolkit: the listener of one channel.
package com.pelrara.sametime.community;

public interface ChannelListener {
    void channelOpened(ChannelEvent event);

    void channelOpenFailed(ChannelEvent event);

    void channelClosed(ChannelEvent event);

    void channelMsgReceived(ChannelEvent event);
}
