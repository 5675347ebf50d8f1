/*
 * Assembles a PIDF presence XML string from separate buffers: a header with the entity attribute,
 * one tuple whose id is always im, optional activity elements and an optional note. The expected
 * order is setEntityId, then addTuple, optionally addExtendedStatus and
 * addExtendedStatusDescription, and finally getPDoc. getPDoc joins the buffers in a fixed order
 * and closes status, tuple and presence. Because getPDoc appends to the header buffer, reset must
 * run before the next document is built. Entity, status and note text are XML-escaped; activity
 * strings are constants.
 */
package com.ibm.rtc.gateway.messageDialog.doc.handler;

import com.ibm.rtc.gateway.parsers.interfaces.PresenceDocumentServices;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the PIDF presence document.
 */

public class LCSPresenceDocument implements PresenceDocumentServices {
  private static String s_className = PresenceDocument.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);
  /**
   * _tupleBuffer holds the tuple opening and basic value, _statusBuffer the closing basic tag plus
   * activities, and _statusInfo the note. getPDoc joins them after _globalBuffer.
   */
  private StringBuffer _tupleBuffer = new StringBuffer();
  private StringBuffer _globalBuffer = new StringBuffer();
  private StringBuffer _statusBuffer = new StringBuffer();
  private StringBuffer _statusInfo = new StringBuffer();
  /**
   * True once addExtendedStatus has written </basic>, so getPDoc does not add another one.
   */
  private boolean _basicClosed = false;

  /**
   * Ends inside the open entity attribute. setEntityId appends the escaped id, and TAG_END closes
   * both the attribute and the presence tag.
   */
  private static final String INIT = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ep=\"urn:ietf:params:xml:ns:pidf:status:rpid-status\" xmlns:r=\"urn:ietf:params:xml:ns:pidf:rpid\" xmlns:ci=\"urn:ietf:params:xml:ns:pidf:cipid\" xsi:schemaLocation=\"urn:ietf:params:xml:ns:pidf pidf.xsd urn:ietf:params:xml:ns:pidf:data-model data-model.xsd urn:ietf:params:xml:ns:pidf:rpid rpid.xsd\" entity=\"";

  
  /**
   * getStatus maps type codes onto three of these status strings.
   */
  static final String STATUS_ACTIVE = "open";
  static final String STATUS_ACTIVE_DESC = "I am online";
  static final String STATUS_AWAY = "away";
  static final String STATUS_BUSY = "busy";
  static final String STATUS_DND = "closed";
  private static final String STATUS_AWAY_EXT = "<r:user-input>active</r:user-input>";
  
  
  private static final String TAG_END = "\">";
  private static final String TUPLE_BEGIN = "<tuple id=\"im\"><status><basic>";
  private static final String BASIC_END = "</basic>";
  private static final String STATUS_START = "<ep:activities><ep:activity>";
  private static final String STATUS_END = "</ep:activity></ep:activities>";
  private static final String STATUS_DESC_START = "<note>";
  private static final String STATUS_DESC_END = "</note>";
  private static final String END = "</presence>";

  public static final String SIP_MSG_PIDF_CONTENT_TYPE = "application/pidf+xml"; 
  
  public void setEntityId(String entityId) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { entityId };
      s_logger.entering(s_className, "setEntityId", arguments);
    }
    _globalBuffer.append(INIT).append(escapeXml(entityId)).append(TAG_END);
  }

  /**
   * Escapes the five XML special characters, so "a<b" becomes "a&lt;b"; null passes through as
   * null and appends as "null".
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
    // The caps argument is ignored: the tuple id is always im. The basic element is left open for
    // addExtendedStatus or getPDoc to close.
    _tupleBuffer.append(TUPLE_BEGIN).append(escapeXml(status));
  }
  
  public void addTuple(String tupleId, String activity, String comment) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { tupleId, activity, comment };
      s_logger.entering(s_className, "addTuple", arguments);
    }  
    /*
     * Not implemented for this presence document
     */
  }
  


  public void addExtendedStatus(int type) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { new Integer(type)};
      s_logger.entering(s_className, "addExtendedStatus", arguments);
    }  
    
    // Types 1, 2 and 3 close basic and add an away activity with user input active. Any other type
    // adds nothing, and getPDoc closes basic later.
    if (type == 1 || type == 3 ||  type == 2) {
      _statusBuffer.append(BASIC_END);
      _basicClosed = true;
      _statusBuffer.append(STATUS_START).append(STATUS_AWAY).append(STATUS_END);
      _statusBuffer.append(STATUS_AWAY_EXT);
    }
     
  }
  
  public void addExtendedStatusDescription(String extInfo) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = { extInfo };
      s_logger.entering(s_className, "addExtendedStatusDescription", arguments);
    }    
    _statusInfo.append(STATUS_DESC_START).append(escapeXml(extInfo)).append(STATUS_DESC_END);
  }
  
  /**
   * For example, setEntityId("u1"), addTuple("x", "open") and addExtendedStatus(1) produce
   * ...entity="u1"><tuple
   * id="im"><status><basic>open</basic><ep:activities><ep:activity>away</ep:activity></ep:activities><r:user-input>active</r:user-input></status></tuple></presence>.
   */
  public Object getPDoc() {
    /*
     * Append the field values..
     */
    _globalBuffer.append(_tupleBuffer);
    _globalBuffer.append(_statusBuffer);
    // Closes basic only when addExtendedStatus has not already done so, avoiding a duplicate
    // </basic>.
    if (!_basicClosed) _globalBuffer.append(BASIC_END);
    _globalBuffer.append("</status>");
    // The note is written after </status>, as a direct child of the tuple.
    _globalBuffer.append(_statusInfo);
    _globalBuffer.append("</tuple>");
    _globalBuffer.append(END);
    
    String ret = _globalBuffer.toString();
    if (s_logger.isLoggable(Level.FINEST)) {
      s_logger.logp(Level.FINEST, s_className, "getPDoc", "The final presence document is " + ret); 
    }    
    
    return ret;
  }

 
  /**
   * Type 0 gives open, 1 and 2 give away, 14 gives closed, and any other type gives an empty
   * string; for example, getStatus(2) returns away.
   */
  public String getStatus(int type) {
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
      case 2:
        ret = STATUS_AWAY;
        break;
      case 14:
        ret = STATUS_DND;
        break;
    }
    return ret;
  }

  /**
   * Replaces every buffer and clears the basic flag, so the next document starts from an empty
   * header.
   */
  public void reset() {
    _tupleBuffer = new StringBuffer();
    _globalBuffer = new StringBuffer();
    _statusBuffer = new StringBuffer();
    _statusInfo = new StringBuffer();
    _basicClosed = false;    
  }

  /**
   * Returns an empty string for every type.
   */
  public String getStatusDescription(int type) {
    if (s_logger.isLoggable(Level.FINER)) {
      Object[] arguments = {new Integer(type)};
      s_logger.entering(s_className, "getStatusDescription", arguments);
    }  
    
    return "";
  }

   /**
    * Icons are not kept: setIcon discards its argument and getIcon returns an empty string.
    */
   public void setIcon(String iconPath) {}
   public String getIcon() {return "";}

}
