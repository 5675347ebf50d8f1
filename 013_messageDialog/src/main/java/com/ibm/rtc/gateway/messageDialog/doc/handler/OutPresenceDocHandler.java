/*
 * Receives element text from the presence parser and turns one value into an extended status on
 * the shared PresenceDocumentServices. That value is the first one found under element code 12 in
 * namespace code 13. The last element, namespace and updated flag are inherited BasicRTCHandler
 * state, and once the flag is set, later matching values are ignored.
 */
package com.ibm.rtc.gateway.messageDialog.doc.handler;

import com.ibm.rtc.gateway.parsers.BasicRTCHandler;
import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OutPresenceDocHandler extends BasicRTCHandler {

  private static final String s_className = OutPresenceDocHandler.class.getName();
  protected static final Logger s_logger = Logger.getLogger(s_className);
  
  public OutPresenceDocHandler(PresenceDocumentServices pds) {
    super(pds);
  }

  /**
   * Will be called on element contents
   */
  protected void handlingCharacters(String value) {
    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.entering(s_className, "handlingCharacters", value);
    }  
    
    /*
     * Only the first matching element value updates the extended status
     */
    int type = convert(value);
    // The converted type is used only when the last element and namespace both match and no status
    // has been set yet; the flag then blocks any later value.
    if (_lastElement == 12 && _lastNameSpace == 13 && !_isStatusUpdated) {
      _presenceDocServices.addExtendedStatus(type);
      _isStatusUpdated = true;
    }    
    
    if (s_logger.isLoggable(Level.FINER)) {
      s_logger.exiting(s_className, "handlingCharacters", value);
    }    
  }
  
}
