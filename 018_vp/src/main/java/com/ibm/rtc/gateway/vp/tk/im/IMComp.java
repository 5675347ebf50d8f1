/*
 * Bridges one-to-one IM channels between the chat service and gateway code. It registers itself as
 * a component of the given session and listens for channels from the channel service. Outgoing:
 * createIMSession writes a create-data block, opens a channel and wraps it in an IMSession.
 * Incoming: channelReceived filters the channel by service type, protocol and login status.
 * handleChannelReceived then reads back the same create-data layout and closes channels it
 * rejects. pendChannel pends the rest, prepares accept data and an acceptor identity, and hands
 * the session to every registered IMServiceListener.
 */
package com.ibm.rtc.gateway.vp.tk.im;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.util.VPUtil;
import com.pelrara.sametime.community.Channel;
import com.pelrara.sametime.community.ChannelEvent;
import com.pelrara.sametime.community.ChannelService;
import com.pelrara.sametime.community.ChannelServiceListener;
import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.community.Login;
import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * The implementation of the external component that provides 1:1 IM service to the other external user
 *
 */
public class IMComp extends STComp implements IMService, ChannelServiceListener
{

  public static final int OM_DATA_TYPE_INFO = 1;

  public static final int OM_VPO_TEXT = 1;

  private static String s_className = IMComp.class.getName();

  private static final Logger s_logger = Logger.getLogger(s_className, LoggerMultiLangUtil
      .getRsrcBundleName(IMComp.class));

  /**
   * Written first in every create-data block built here and also the only IM type accepted on
   * incoming channels; writeInt widens it, so it takes four bytes despite being a short.
   */
  private static final short GW_IM_TYPE = 0x1;

  private ChannelService _channelService;

  private CommunityService _commService;

  /**
   * Each listener hears of every pended incoming channel; adding the same listener twice makes it
   * called twice, since the list does not deduplicate.
   */
  private Collection<IMServiceListener> _listeners = new ArrayList<IMServiceListener>();

  /**
   * @param g_cs
   * @throws DuplicateObjectException
   */
  public IMComp(STSession g_cs) throws DuplicateObjectException
  {
    super(COMP_NAME, g_cs);

    // A DuplicateObjectException from registration or from the superclass constructor aborts
    // construction.
    g_cs.registerComponent(getName(), this);

    if (s_logger.isLoggable(Level.FINEST))
      s_logger.logp(Level.FINEST, s_className, "IMComp", "Creating IMComp for ST session: "+g_cs);

    // Both services come from the same component API lookup cast to two interfaces; adding the
    // listener here means channelReceived can fire as soon as the constructor has run.
    this._channelService = (ChannelService) g_cs.getCompApi("com.pelrara.sametime.community.STBase");
    _channelService.addChannelServiceListener(this);

    this._commService = (CommunityService) g_cs.getCompApi("com.pelrara.sametime.community.STBase");
  }

  public void addIMServiceListener(IMServiceListener listener)
  {
    this._listeners.add(listener);
  }

  public void removeIMServiceListener(IMServiceListener listener)
  {
    this._listeners.remove(listener);
  }

  public IMSession createIMSession(STUserInstance sender, STId receiver, EncLevel encLevel, int imType)
  {
    if (s_logger.isLoggable(Level.FINEST))
    {
      StringBuilder msgBuilder = new StringBuilder();
      msgBuilder.append("Creating an IM session for external user: ");
      msgBuilder.append(sender).append(", ST user: ");
      msgBuilder.append(receiver).append(", IM type: ");
      msgBuilder.append(imType);

      s_logger.logp(Level.FINEST, s_className, "createIMSession", msgBuilder.toString());
    }

    IMSession session = null;
    // Layout is the format number then the IM type, four bytes each; handleChannelReceived reads
    // incoming create data in this same order.
    NdrOutputStream createData = new NdrOutputStream();
    try
    {
      createData.writeInt(GW_IM_TYPE);
      createData.writeInt(imType);

      int channelPriority = 3;
      Channel channel = _channelService.createChannel(4096, 4096, channelPriority, encLevel,
          createData.toByteArray(), receiver, sender);

      // True marks the session as gateway-created, so its channelOpened dispatches IM_OPENED to
      // session listeners.
      session = new IMSession(channel, sender, receiver, true);
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.SEVERE))
        s_logger.logp(Level.SEVERE, s_className, "createIMSession", e.getLocalizedMessage());
    }

    // Null when writing the create data threw an IOException, so callers must check before use.
    return session;
  }

  /**
   * Handle incoming channels.
   * 
   * @param ce
   *          The channel received event.
   */
  public void channelReceived(ChannelEvent ce)
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "channelReceived");

    final Channel channel = ce.getChannel();

    // Other service types are ignored without closing the channel, unlike unsupported IM types
    // below.
    if (channel.getServiceType() != 4096)
      return;

    int protocol = channel.getProtocolType();
    if (protocol != 4096 && protocol != 4097)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp(Level.FINEST, s_className, "channelReceived", "Protocol type " + protocol
            + " not supported, returning");

      return;
    }

    // With no login or no status the channel is also left untouched; the status is needed for the
    // do-not-disturb check and is copied into the accept data.
    final Login login = _commService.getLogin();
    if (null == login)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp(Level.FINEST, s_className, "channelReceived", "Login is null, returning");
      
      return;
    }

    final STUserStatus status = login.getMyStatus();
    if (null == status)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp(Level.FINEST, s_className, "channelReceived", "Login status is null, returning");

      return;
    }

    handleChannelReceived(ce, channel, status);

    if (s_logger.isLoggable(Level.FINER))
      s_logger.exiting(s_className, "channelReceived");
  }

  private void handleChannelReceived(ChannelEvent ce, Channel channel, STUserStatus status)
  {
    if (s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "handleChannelReceived");

    try
    {
      NdrInputStream instream = new NdrInputStream(channel.getCreateData());

      /** skip the IM format number */
      instream.readInt();
      // The first int is the format number and the second the IM type; a channel made by
      // createIMSession with imType 1 reads 1 here and passes isTypeSupported.
      int type = instream.readInt();

      if (!isTypeSupported(type))
      {
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.logp(Level.FINEST, s_className, "handleChannelReceived", "IM type " + type
              + " not supported, closing channel");
        
        // Rejection closes the channel with a reason code rather than ignoring it, so the remote
        // side is told.
        channel.close(-2147475451, null);
        return;
      }

      /** 128 is the DND status */
      if (type == GW_IM_TYPE && status.isStatus((short) 128))
      {
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.logp(Level.FINEST, s_className, "handleChannelReceived", "IM type is " + type
              + " and user status is DND, closing channel");
        
        channel.close(-2147475455, null);
        return;
      }

      // Reached only for a supported type when the user is not in do-not-disturb.
      pendChannel(ce, type, status);

    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.SEVERE))
        s_logger.logp(Level.SEVERE, s_className, "handleChannelReceived", e.getLocalizedMessage());
    }

    if (s_logger.isLoggable(Level.FINER))
      s_logger.exiting(s_className, "channelReceivedHelper");
  }

  private void pendChannel(ChannelEvent ce, int type, STUserStatus status)
  {
    final Channel channel = ce.getChannel();
    final STUserInstance fromUser = channel.getRemoteInfo();
    final STId toUser = ce.getToUser().getId();

    // Accept data is the format number, type, the int 2, the status type as a char, the int 0 and
    // the status description; IMSession.accept later hands these bytes to the channel.
    NdrOutputStream createData = new NdrOutputStream();
    try
    {
      /** add the IM format number */
      createData.writeInt(GW_IM_TYPE);

      /** add the IM type */
      createData.writeInt(type);

      /** add the user status type long **/
      createData.writeInt(2);

      /** add the user status type short */
      createData.writeChar(status.getStatusType());

      /** add the user status description format */
      createData.writeInt(0);

      /** add the user status description */
      createData.writeUTF(status.getStatusDescription());

      STUserInstance myInstance = _commService.getLogin().getMyUserInstance();

      /**
       * create an acceptor instance of IM user using myUserInstance as strawMan but have to modify some fields
       */
      String userIdStr = toUser.getId();

      /**
       * Build the login name of the acceptor: "@E " followed by the server host and the user's e-mail.
       */
      String chatUserFullName = VPUtil.convertExternalUserToEmail(userIdStr);
      // For host h and converted e-mail e the login name is "@E " followed directly by h and e,
      // with no separator; a null host contributes nothing.
      StringBuffer sb = new StringBuffer(1024);

      sb.append("@E ");
      String serverHost = _commService.getConnectionInfo().getHostName();
      if (serverHost == null)
        serverHost = "";

      sb.append(serverHost);

      sb.append(chatUserFullName);
      String newLoginName = sb.toString();

      // The login ID takes this login's community, while acceptorId keeps the destination user's
      // community.
      STLoginId gateLoginId = new STLoginId(newLoginName, myInstance.getCommunityName());

      STId acceptorId = new STId(userIdStr, toUser.getCommunityName());

      // InetAddress.getLocalHost can throw UnknownHostException, an IOException, which lands in
      // the catch below before pend runs, so the channel stays unpended and no listener is told.
      STUserInstance acceptor = new STUserInstance(gateLoginId, (short) 4097, acceptorId, chatUserFullName, "",
          InetAddress.getLocalHost(), myInstance.getServerId());

      // Pending before notifying lets a listener later call IMSession.accept on the waiting
      // channel.
      channel.pend();

      // False means not gateway-created, so this session's channelOpened dispatches no IM_OPENED
      // event.
      IMSession session = new IMSession(channel, fromUser, toUser, false);
      session.setData(createData.toByteArray());
      session.setAcceptor(acceptor);

      if (s_logger.isLoggable(Level.FINEST))
        s_logger.logp(Level.FINEST, s_className, "pendChannel", "Channel from user: " + fromUser + " to user: "
            + chatUserFullName + " was pended, sending notification to listeners");

      notifyImReceived(session);
    }
    catch (IOException e)
    {
      if (s_logger.isLoggable(Level.SEVERE))
        s_logger.logp(Level.SEVERE, s_className, "pendChannel", e.getLocalizedMessage());

    }
  }

  private void notifyImReceived(IMSession session)
  {
    if (s_logger.isLoggable(Level.FINEST))
    {
      StringBuilder msgBuilder = new StringBuilder();
      msgBuilder.append("Got IM from ST to GW, notifying listeners.");
      msgBuilder.append(" From user: ").append(session.getFromUser());
      msgBuilder.append(" to user: ").append(session.getToUser());

      s_logger.logp(Level.FINEST, s_className, "notifyImReceived", msgBuilder.toString());
    }

    // The event's source is this component; listeners are called synchronously, in order of
    // addition, on the thread that delivered the channel.
    IMEvent event = new IMEvent(this, IMEvent.IM_RECEIVED, session);

    for (IMServiceListener listener : _listeners)
      listener.imReceived(event);
  }

  private boolean isTypeSupported(int i)
  {
    // Only the gateway format number is accepted as an IM type.
    return GW_IM_TYPE == i;
  }
}
