/*
 * Assembles a PIDF presence XML string from separate buffers: a header with the entity attribute,
 * one tuple whose id comes from the caller, optional activity elements and an optional note. The
 * expected order is setEntityId, addTuple, optionally addExtendedStatus and
 * addExtendedStatusDescription, then getPDoc. getPDoc joins the buffers and closes the open
 * elements. addTuple remembers the tuple id so that addExtendedStatus can rebuild the tuple with a
 * closed basic status. getPDoc appends to the header buffer, so reset must run before the next
 * document.
 */
package com.ibm.rtc.gateway.messageDialog.doc.handler;

import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the PIDF presence document.
 */

public class PresenceDocument implements PresenceDocumentServices {
  private static String s_className = PresenceDocument.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);
  /**
   * Set by addTuple and read when type 2 rebuilds the tuple. reset leaves it unchanged; the next
   * addTuple overwrites it.
   */
  private String _tupleId = null;
  private StringBuffer _tupleBuffer = new StringBuffer();
  private StringBuffer _globalBuffer = new StringBuffer();
  private StringBuffer _statusBuffer = new StringBuffer();
  private StringBuffer _statusInfo = new StringBuffer();
  /**
   * True once type 1 in addExtendedStatus has written </basic>; getPDoc then leaves out its own.
   */
  private boolean _basicClosed = false;

  private static final String INIT = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ep=\"urn:ietf:params:xml:ns:pidf:status:rpid-status\" xmlns:r=\"urn:ietf:params:xml:ns:pidf:rpid\" xmlns:ci=\"urn:ietf:params:xml:ns:pidf:cipid\" xsi:schemaLocation=\"urn:ietf:params:xml:ns:pidf pidf.xsd urn:ietf:params:xml:ns:pidf:data-model data-model.xsd urn:ietf:params:xml:ns:pidf:rpid rpid.xsd\" entity=\"";

  
  
  private static final String STATUS_ACTIVE = "open";
  private static final String STATUS_AWAY = "away";
  private static final String STATUS_DND = "closed";
  private static final String STATUS_AWAY_EXT = "<r:user-input>active</r:user-input>";
  
  
  private static final String TAG_END = "\">";
  /**
   * Opens the id attribute, which TAG_END closes after the escaped id.
   */
  private static final String TUPLE_BEGIN = "<tuple id=\"";
  private static final String STATUS_BEGIN = "<status><basic>";
  private static final String BASIC_END = "</basic>";
  private static final String STATUS_START = "<ep:activities><ep:activity>";
  private static final String STATUS_END = "</ep:activity></ep:activities>";
  private static final String STATUS_NOTE_START = "<note>";
  private static final String STATUS_NOTE_END = "</note>";
  private static final String TUPLE_CLOSE = "</tuple>";
  private static final String DOC_CLOSE = "</presence>";

  
  public void setEntityId(String entityId) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { entityId };
      s_logger.entering(s_className, "setEntityId", arguments);
    }
    _globalBuffer.append(INIT).append(escapeXml(entityId)).append(TAG_END);
  }

  /**
   * Escapes the five XML special characters, so "a<b" becomes "a&lt;b"; null passes through as
   * null.
   */
  private static String escapeXml(String value) {
    if (value == null) return null;
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void addTuple(String caps, String status) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { caps, status };
      s_logger.entering(s_className, "addTuple", arguments);
    }  
    /*
     * The tuple id is kept to rebuild the tuple when the status becomes closed
     */
    _tupleId = caps;
    _tupleBuffer.append(TUPLE_BEGIN).append(escapeXml(caps)).append(TAG_END);
    // The basic element is left open for addExtendedStatus or getPDoc to close.
    _tupleBuffer.append(STATUS_BEGIN).append(escapeXml(status));
  }

  public void addExtendedStatus(int type) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { type };
      s_logger.entering(s_className, "addExtendedStatus", arguments);
    }  
     
    // Type 1 closes basic after the status given to addTuple, then adds an away activity with user
    // input active.
    if (type == 1) {
      _statusBuffer.append(BASIC_END);
      _basicClosed = true;
      _statusBuffer.append(STATUS_START).append(getStatus(type)).append(STATUS_END);
      _statusBuffer.append(STATUS_AWAY_EXT);
    } else if (type == 2) {
      _tupleBuffer = new StringBuffer();
      _tupleBuffer.append(TUPLE_BEGIN).append(escapeXml(_tupleId)).append(TAG_END);
      _tupleBuffer.append(STATUS_BEGIN).append(STATUS_DND);
    }
  }
  
  public void addExtendedStatusDescription(String extInfo) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { extInfo };
      s_logger.entering(s_className, "addExtendedStatusDescription", arguments);
    }    
    _statusInfo.append(STATUS_NOTE_START).append(escapeXml(extInfo)).append(STATUS_NOTE_END);
  }
  
  /**
   * Type 2 leaves _basicClosed false, so the example above ends as
   * <basic>closed</basic></status></tuple></presence>.
   */
  public Object getPDoc() {
    /*
     * Append the field values..
     */
    _globalBuffer.append(_tupleBuffer);
    _globalBuffer.append(_statusBuffer);
    if (!_basicClosed) 
      _globalBuffer.append(BASIC_END);
    _globalBuffer.append("</status>");
    // The note is written after </status>, as a direct child of the tuple.
    _globalBuffer.append(_statusInfo);
    _globalBuffer.append(TUPLE_CLOSE);
    _globalBuffer.append(DOC_CLOSE);
    
    String ret = _globalBuffer.toString();
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "getPDoc", "The final presence document is " + ret); 
    }    
    
    return ret;
  }

 
  /**
   * Only addExtendedStatus calls this, and only with type 1, so it returns away there. Type 0 maps
   * to open, 2 to closed, and other types log at FINEST and return an empty string.
   */
  private String getStatus(int type) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = {new Integer(type)};
      s_logger.entering(s_className, "getStatus", arguments);
    }  
    
    String ret = "";
    switch (type) {
      case 0:
        ret = STATUS_ACTIVE;
        break;
      case 1:
        ret = STATUS_AWAY;
        break;
      case 2:
        ret = STATUS_DND;
        break;
      default :
          if( s_logger.isLoggable(Level.FINEST)) {
              s_logger.logp(Level.FINEST, s_className, "getStatus", 
                      "The type" + type + " is invalid");
        }
          break;
    }
    return ret;
  }

  /**
   * Starts the next document with empty buffers and basic marked as still open.
   */
  public void reset() {
    _tupleBuffer = new StringBuffer();
    _globalBuffer = new StringBuffer();
    _statusBuffer = new StringBuffer();
    _statusInfo = new StringBuffer();
    _basicClosed = false;    
  }

  
   /**
    * Icons are not kept: setIcon discards its argument and getIcon returns an empty string.
    */
   public void setIcon(String iconPath) {}
   public String getIcon() {return "";}

}
