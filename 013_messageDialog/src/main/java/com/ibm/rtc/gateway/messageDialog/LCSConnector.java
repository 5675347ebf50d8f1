/*
 * Configures the message-dialog SIP connector for LCS: presence goes through
 * LCSPresenceImplementor and sessions through MessageDialogSessionImplementor. Secure transport is
 * turned off on both the request URI and the secured flag.
 */
package com.ibm.rtc.gateway.messageDialog;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipURI;

public class LCSConnector extends MessageDialogSipConnector
{
  /* PRIVATE */
  private static final String s_className =
    LCSConnector.class.getName ().intern ();
  private static final Logger s_logger =
    Logger.getLogger (s_className, LoggerMultiLangUtil.getRsrcBundleName (LCSConnector.class));


  /* PUBLIC */
  public LCSConnector (Community community)
  {
    super (community, new LCSPresenceImplementor (),
      new MessageDialogSessionImplementor ());
    if (s_logger.isLoggable(Level.FINER))
      s_logger.entering(s_className, "LCSConnector");
  }

  protected SipURI requestUriExtension (SipURI ref, String sender)
  {
    // Forces the plain sip scheme on every request URI, whatever the sender.
    ref.setSecure(false);
    return ref;
  }
  
  public boolean securedExtension (boolean secured)
  {
    // Ignores the argument and always reports an unsecured connection.
    return false;
  }
  
  public StringBuffer getSdpMessageHeader (int recievePort)
  {
    StringBuffer bf = new StringBuffer (32);
    // Builds the SDP media line; for port 5060 it yields "m=message 5060 sip/tcp *".
    bf.append("m=message ").append(recievePort).append(" sip/tcp *");
    return bf;
  }
}
