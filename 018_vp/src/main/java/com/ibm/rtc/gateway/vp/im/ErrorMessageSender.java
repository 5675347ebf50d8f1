/*
 * Sends one error text to a recipient over a short-lived Sametime channel that carries only that
 * message. The constructor creates the channel from the sender instance to the recipient,
 * registers this object as its listener and opens it. When the open succeeds, channelOpened sends
 * the stored text, closes the channel and detaches. Failed opens and closes are only logged, and
 * nothing retries. The text in _errorMessage is the only state the constructor hands to that later
 * callback.
 */
package com.ibm.rtc.gateway.vp.im;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sending IM messages to pointed user via special closed channel
 *
 */
public class ErrorMessageSender implements ChannelListener {
    private static String s_className = ErrorMessageSender.class.getName();
    private static final Logger s_logger = Logger.getLogger(s_className, 
                                                            LoggerMultiLangUtil.getRsrcBundleName(ErrorMessageSender.class));
    private String _errorMessage;

    ErrorMessageSender(String errorMessage, STUserInstance senderUserInstance, STId recipientUser, STSession session) {
        if (s_logger.isLoggable(Level.FINER)) {
            StringBuilder builder = new StringBuilder(500);
            builder.append("Creating new channel for sending IM error message from user: ");
            builder.append(senderUserInstance).append(", to user: ").append(recipientUser);
            builder.append(", ST session: ").append(session);
            s_logger.logp(Level.FINER, s_className, "ErrorMessageSender", builder.toString());
        }
        // Stored before the channel is opened, so the text is already in place when channelOpened
        // fires.
        _errorMessage = errorMessage;
        // The passed session must already have the STBase component loaded, since its API is cast
        // straight to ChannelService.
        ChannelService channelService = (ChannelService)session.getCompApi("com.pelrara.sametime.community.STBase");
        NdrOutputStream ndrOut = new NdrOutputStream();
        try {
            // Two NDR-encoded ints form the creation data handed to createChannel below. If
            // writing fails, the error is logged and whatever bytes were written are still used.
            ndrOut.writeInt(1);
            ndrOut.writeInt(1);
        } catch (IOException e) {
            if (s_logger.isLoggable(Level.SEVERE)) s_logger.logp(Level.SEVERE, s_className, "ErrorMessageSender", 
                                                                 e.getLocalizedMessage());
        }
        Channel channel = channelService.createChannel(4096, 4096, 
                                                       3, EncLevel.ENC_LEVEL_DONT_CARE, 
                                                       ndrOut.toByteArray(), recipientUser, senderUserInstance);
        // Registered before open() so the open result, success or failure, reaches this object.
        channel.addChannelListener(this);
        channel.open();
    }

    /**
     * Invoked when the channel is successfully opened.
     * @param evt Message data.
     */
    public void channelOpened(ChannelEvent evt) { 
        // Runs asynchronously after open() in the constructor, so the channel is taken from the
        // event.
        Channel channel = evt.getChannel();
        NdrOutputStream ndrOut = new NdrOutputStream();
        try {
            // The message payload is an int followed by the UTF-encoded error text.
            ndrOut.writeInt(1);
            ndrOut.writeUTF(_errorMessage);
        } catch (IOException e) {
            if (s_logger.isLoggable(Level.SEVERE)) s_logger.logp(Level.SEVERE, s_className, "channelOpened", 
                                                                 e.getLocalizedMessage());
        }
        if (s_logger.isLoggable(Level.FINEST)) s_logger.logp(Level.FINEST, s_className, "channelOpened", 
                                                             "Sending error message on channel, creator: " + channel.getCreator());
        // The text is sent with message type 100, and the channel is closed right after with
        // reason 0 and no data.
        channel.sendMsg((short)100, ndrOut.toByteArray(), true);
        channel.close(0, null);
        // Detaching once the message is sent makes each instance single-use; a new error needs a
        // new ErrorMessageSender.
        channel.removeChannelListener(this);
    }

    /**
     * Invoked when a channel open request fails.
     * @param evt Message data.
     */
    public void channelOpenFailed(ChannelEvent evt) { 
        if (s_logger.isLoggable(Level.FINE)) {
            // The reason is read and turned into its ST error description only inside the logging
            // guard, so a failed open has no effect when logging is off.
            int reason = evt.getReason();
            StringBuilder builder = new StringBuilder(250);
            builder.append("Channel creator: ").append(evt.getChannel().getCreator());
            builder.append(", reason: ").append(reason).append(", description: ");
            builder.append(STError.getMessageString(reason));
            s_logger.logp(Level.FINEST, s_className, "channelOpenFailed", builder.toString());
        }
    }

    /**
     * Invoked when a message is received on the channel.
     * @param evt Message data.
     */
    public void channelMsgReceived(ChannelEvent evt) { }

    /**
     * Invoked when the channel closed.
     * @param evt Message data.
     */
    public void channelClosed(ChannelEvent evt) { 
        // Logs the close reason code together with its ST error description for diagnosis.
        if (s_logger.isLoggable(Level.FINE)) {
            int reason = evt.getReason();
            StringBuilder builder = new StringBuilder(250);
            builder.append("Channel creator: ").append(evt.getChannel().getCreator());
            builder.append(", reason: ").append(reason).append(", description: ");
            builder.append(STError.getMessageString(reason));
            s_logger.logp(Level.FINE, s_className, "channelClosed", builder.toString());
        }

    }

}
