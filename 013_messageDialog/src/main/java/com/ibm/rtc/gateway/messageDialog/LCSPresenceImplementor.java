/*
 * Swaps in LCS-specific presence formats: requests accept PIDF, core statuses are converted with
 * an LCSPresenceDocument, and incoming SIP statuses are parsed with an LCSPresenceDocHandler built
 * around an RPID document.
 */
package com.ibm.rtc.gateway.messageDialog;

import com.ibm.rtc.gateway.messageDialog.doc.handler.LCSPresenceDocHandler;
import com.ibm.rtc.gateway.messageDialog.doc.handler.LCSPresenceDocument;
import com.ibm.rtc.gateway.parsers.BasicRTCHandler;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;
import com.ibm.rtc.gateway.parsers.rpid.RpidPresenceDocument;

public class LCSPresenceImplementor extends MessageDialogPresenceImplementor
{
   protected String acceptHeaderContent ()
   {
     return "application/pidf+xml";
   }
   
   @Override
   protected PresenceDocumentServices presenceDocument ()
   {
     return new LCSPresenceDocument ();
   }
   
   @Override
   protected BasicRTCHandler rtcHandler ()
   {
     return new LCSPresenceDocHandler (new RpidPresenceDocument ());
   }
}
