/*
 * Carries an IMSession plus optional text and reason; its type id selects which IMSessionListener
 * method IMSession.dispatchEvent calls.
 */
package com.ibm.rtc.gateway.vp.tk.im;

import com.pelrara.sametime.core.comparch.STEvent;

public class IMEvent
    extends STEvent
{
  private static final long serialVersionUID = -4748028282229131749L;

  public static final int IM_OPENED = 1;

  public static final int IM_OPEN_FAILED = 2;

  public static final int IM_CLOSED = 3;

  public static final int IM_TEXT_RECEIVED = 4;
  
  public static final int IM_RECEIVED = 5;

  private IMSession _imSession;

  /**
   * Set only for IM_TEXT_RECEIVED events, otherwise null.
   */
  private String _text;

  /**
   * Set for IM_OPEN_FAILED and IM_CLOSED events, otherwise zero.
   */
  private int _reason;

  public IMEvent(Object source, int type, IMSession session)
  {
    super(source, type);
    _imSession = session;
  }

  public IMSession getIMSession()
  {
    return _imSession;
  }

  public String getText()
  {
    return _text;
  }

  public void setText(String _text)
  {
    this._text = _text;
  }

  public int getReason()
  {
    return _reason;
  }

  public void setReason(int _reason)
  {
    this._reason = _reason;
  }
}
