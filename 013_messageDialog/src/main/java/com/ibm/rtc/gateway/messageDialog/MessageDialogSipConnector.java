/*
 * Wires the message-dialog presence and session implementors into a NativeSipConnector for one
 * community. The public constructor builds a new MessageDialogPresenceImplementor and a new
 * MessageDialogSessionImplementor, then passes them to the protected constructor. The protected
 * constructor hands the community and both implementors to the base class and only then logs
 * entry.
 */
package com.ibm.rtc.gateway.messageDialog;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.nativesip.NativeSipConnector;
import com.ibm.rtc.gateway.nativesip.NativeSipPresenceImplementor;
import com.ibm.rtc.gateway.sip.BaseSipSessionImplementor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageDialogSipConnector extends NativeSipConnector  {

  private static final String s_name = MessageDialogSipConnector.class.getName().intern();
  private static final Logger s_logger = Logger.getLogger(s_name, LoggerMultiLangUtil.getRsrcBundleName(MessageDialogSipConnector.class));

  /**
   * Each connector built this way gets its own new presence and session implementor instances.
   */
  public MessageDialogSipConnector(Community community) {
   this(community, new MessageDialogPresenceImplementor(), new MessageDialogSessionImplementor());
  }
  
  /**
   * Lets a subclass supply other implementors. The entry log comes after super because Java
   * requires the superclass constructor call to come first.
   */
  protected MessageDialogSipConnector(Community community, NativeSipPresenceImplementor presenceImplementor, BaseSipSessionImplementor sessionImplentor) {
    super(community, presenceImplementor, sessionImplentor );
    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.entering(s_name, "MessageDialogSipConnector");
    }
  }

}
