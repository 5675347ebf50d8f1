package com.ibm.rtc.gateway.vp.tk.im;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelListener;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * External VP toolkit IM Session that mimics an ST IM Chat.
 */
public class IMSession implements ChannelListener {

	private static String s_className = IMSession.class.getName();

	private static final Logger s_logger = Logger.getLogger(s_className,
			LoggerMultiLangUtil.getRsrcBundleName(IMSession.class));

	private STUserInstance _fromUser;

	private STId _toUser;

	private Channel _channel;

	private STUserInstance _acceptor;

	private byte[] _data;

	private ArrayList<IMSessionListener> _listeners = new ArrayList<IMSessionListener>();

	private String _coreSessionID;

	/**
	 * Set before close so channelClosed does not report the gateway's own close back to listeners
	 * as IM_CLOSED.
	 */
	private boolean _isClosedByGW;

	/**
	 * True when the gateway opened the channel; only then does channelOpened send IM_OPENED.
	 */
	private boolean _isCreatedByGW;

	/**
	 * Instantiates a new IM session with a designated user.
	 * 
	 * @param channel
	 *            the channel
	 * @param fromUser
	 *            the from user
	 * @param toUser
	 *            the to user
	 * @param isCreatedByGW
	 *            whether the IM session was created by GW
	 */
	IMSession(Channel channel, STUserInstance fromUser, STId toUser,
			boolean isCreatedByGW) {

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "IMSession",
					"Creating IM session from user: " + fromUser + " to user: "
							+ toUser);

		this._channel = channel;
		this._fromUser = fromUser;
		this._toUser = toUser;
		this._isCreatedByGW = isCreatedByGW;
		// The session registers itself, so every channel event reaches it as soon as it is built.
		this._channel.addChannelListener(this);
	}

	/**
	 * Add an IMSessionListener.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void addIMSessionListener(IMSessionListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Remove an IMSessionListener.
	 * 
	 * @param listener
	 *            The listener.
	 */
	public void removeIMSessionListener(IMSessionListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Open the chat.
	 */
	public void open() {
		// Locking the channel makes the state check and the open or close one step against other
		// threads using the same session.
		synchronized (_channel) {
			if (!_channel.isOpen()) {
				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST, s_className, "open",
							"Opening IM session (channel). From user: "
									+ _fromUser + ", to user: " + _toUser);

				_channel.open();
			}
		}
	}

	/**
	 * Close the chat.
	 * 
	 * @param reason
	 *            The close reason.
	 */
	public void close(int reason) {
		synchronized (_channel) {
			// A pended, unaccepted channel is closed too, so an incoming IM can be refused.
			if (_channel.isOpen() || _channel.isPending()) {
				if (s_logger.isLoggable(Level.FINEST)) {
					StringBuilder msgBuilder = new StringBuilder();
					msgBuilder.append("Closing IM session (channel). ");
					msgBuilder.append(toString()).append(", reason: ");
					msgBuilder.append(reason).append(", description: ");
					msgBuilder.append(STError.getMessageString(reason));

					s_logger.logp(Level.FINEST, s_className, "close", msgBuilder.toString());
				}

				_isClosedByGW = true;
				_channel.close(reason, null);
			}
		}
	}

	/**
	 * Send text to the other user.
	 * 
	 * @param text
	 *            The text.
	 */
	public void sendText(String text) {
		synchronized (_channel) {

			// Text sent before open is dropped, logged only at FINEST.
			if (!_channel.isOpen()) {
				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST, s_className, "sendText",
							"IM channel is not open, returning. " + this.toString());

				return;
			}

			NdrOutputStream textData = new NdrOutputStream();
			try {
				final int type = 1;

				textData.writeInt(type);
				// Message body: format 1 for UTF, then the text; channelMsgReceived accepts only
				// this format.
				textData.writeUTF(text);

				if (s_logger.isLoggable(Level.FINEST))
					s_logger.logp(Level.FINEST, s_className, "sendText",
							this.toString());

				/* 100 is the text message type */
				_channel.sendMsg((short) 100,
						textData.toByteArray(), true);
			} catch (IOException e) {
				if (s_logger.isLoggable(Level.SEVERE))
					s_logger.logp(Level.SEVERE, s_className, "sendText",
							e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Accept the channel.
	 */
	public void accept() {

		if (s_logger.isLoggable(Level.FINEST))
			s_logger.logp(Level.FINEST, s_className, "accept",
					"Accepting IM channel, acceptor: " + _acceptor);

		// Uses the data and acceptor set by IMComp.pendChannel; both are null for sessions the
		// gateway created.
		_channel.accept(_channel.getEncLevel(), this._data, this._acceptor);
	}

	/**
	 * This is invoked when first user accepted chat.
	 * 
	 * @param ce
	 *            The channel event.
	 */
	public void channelOpened(ChannelEvent ce) {
		final Channel channel = ce.getChannel();

		try {
			final NdrInputStream instream = new NdrInputStream(
					channel.getCreateData());

			/* skipped format number */
			instream.readInt();

			/* skipped QOC number */
			instream.readInt();

			// Skips a third int with no stated meaning.
			instream.readInt();

			/* skip im text type format */
			instream.readShort();

			/* skip im text type length */
			instream.readInt();

			/* skip im text type */
			instream.readUTF();

			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST, s_className, "channelOpened",
						this.toString());

			if (_isCreatedByGW) {
				IMEvent event = new IMEvent(this, IMEvent.IM_OPENED, this);
				dispatchEvent(event);
			}
		} catch (IOException e) {
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE, s_className, "channelOpened",
						e.getLocalizedMessage());

		}
	}

	/**
	 * This is invoked when open chat failed.
	 * 
	 * @param ce
	 *            The channel event.
	 */
	public void channelOpenFailed(ChannelEvent ce) {
		final int reason = ce.getReason();

		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("Reason: ").append(reason);
			msgBuilder.append(", description: ");
			msgBuilder.append(STError.getMessageString(reason));
			msgBuilder.append(this.toString());

			s_logger.logp(Level.FINEST, s_className, "channelOpenFailed", msgBuilder.toString());
		}

		IMEvent event = new IMEvent(this, IMEvent.IM_OPEN_FAILED, this);
		event.setReason(reason);
		dispatchEvent(event);
	}

	/**
	 * This is invoked when received chat message.
	 * 
	 * @param ce
	 *            The channel event.
	 */
	public void channelMsgReceived(ChannelEvent ce) {
		final int msg_type = ce.getMessageType();
		// Only message type 100, the text type sendText uses, is handled; others are ignored.
		if (msg_type != 100)
			return;

		try {
			NdrInputStream instream = new NdrInputStream(ce.getData());
			final int textMessageFormat = instream.readInt();

			final int textMessageFormatUTF = 0x00000001;
			// Other text formats are dropped without an event.
			if (textMessageFormat != textMessageFormatUTF)
				return;

			String text = instream.readUTF();

			if (s_logger.isLoggable(Level.FINEST))
				s_logger.logp(Level.FINEST, s_className, "channelMsgReceived",
						this.toString());

			IMEvent event = new IMEvent(this, IMEvent.IM_TEXT_RECEIVED, this);
			event.setText(text);
			dispatchEvent(event);
		} catch (IOException e) {
			if (s_logger.isLoggable(Level.SEVERE))
				s_logger.logp(Level.SEVERE, s_className, "channelMsgReceived",
						e.getLocalizedMessage());

		}
	}

	/**
	 * This is invoked when chat closed.
	 * 
	 * @param ce
	 *            The channel event.
	 */
	public void channelClosed(ChannelEvent ce) {
		final int reason = ce.getReason();

		if (s_logger.isLoggable(Level.FINEST)) {
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("Reason: ").append(reason);
			msgBuilder.append(", description: ");
			msgBuilder.append(STError.getMessageString(reason));
			msgBuilder.append(this.toString());

			s_logger.logp(Level.FINEST, s_className, "channelClosed",
					msgBuilder.toString());
		}
		
		// No IM_CLOSED is sent after the gateway's own close; a remote close is reported with its
		// reason.
		if (!_isClosedByGW)
		{
			final IMEvent event = new IMEvent(this, IMEvent.IM_CLOSED, this);
			event.setReason(reason);
			
			dispatchEvent(event);
		}
	}

	/**
	 * Dispatch event.
	 * 
	 * @param event
	 *            The IM event.
	 */
	private void dispatchEvent(IMEvent event) {
		// Iterates a copy so listeners may add or remove themselves during dispatch.
		ArrayList<IMSessionListener> listeners = (ArrayList<IMSessionListener>) _listeners
				.clone();

		for (IMSessionListener listener : listeners) {
			switch (event.getId()) {
			case IMEvent.IM_OPENED:
				listener.imOpened(event);
				break;

			case IMEvent.IM_OPEN_FAILED:
				listener.openIMFailed(event);
				break;

			case IMEvent.IM_TEXT_RECEIVED:
				listener.textReceived(event);
				break;

			case IMEvent.IM_CLOSED:
				listener.imClosed(event);
				break;

			// IM_RECEIVED and other ids are ignored here; IM_RECEIVED goes through
			// IMServiceListener.
			default:
				break;
			}
		}

	}

	/**
	 * @return the isOpen
	 */
	public boolean isOpen() {
		return _channel.isOpen();
	}

	/**
	 * @return the fromUser
	 */
	public STUserInstance getFromUser() {
		return _fromUser;
	}

	/**
	 * @return the toUser
	 */
	public STId getToUser() {
		return _toUser;
	}

	/**
	 * @return the coreSessionID
	 */
	public String getCoreSessionID() {
		return _coreSessionID;
	}

	/**
	 * @param coreSessionID
	 *            the coreSessionID to set
	 */
	public void setCoreSessionID(String coreSessionID) {
		this._coreSessionID = coreSessionID;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(byte[] data) {
		this._data = data;
	}

	/**
	 * @param acceptor
	 *            the acceptor to set
	 */
	public void setAcceptor(STUserInstance acceptor) {
		this._acceptor = acceptor;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder msgBuilder = new StringBuilder();
		msgBuilder.append(" Session originator: ").append(_fromUser);
		msgBuilder.append(", session designated user: ");
		msgBuilder.append(_toUser);

		return msgBuilder.toString();
	}

}
