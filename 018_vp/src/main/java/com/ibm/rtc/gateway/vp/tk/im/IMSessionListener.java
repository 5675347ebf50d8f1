package com.ibm.rtc.gateway.vp.tk.im;

/**
 * 
 * The listener interface for receiving iMSession events. The class that is interested in processing a iMSession event
 * implements this interface, and the object created with that class is registered with iMSession using the
 * <code>addIMSessionListener</code> method. When the iMSession event occurs, that object's appropriate
 * method is invoked.
 * 
 */
public interface IMSessionListener
{
  /**
   * Invoked when a IM Session is opened.
   * 
   * @param ie
   *          The IMEvent object
   */
  void imOpened(IMEvent ie);

  /**
   * Invoked when open a IM session fail.
   * 
   * @param ie
   *          The IMEvent object
   */
  void openIMFailed(IMEvent ie);

  /**
   * Invoked when a IM Session text message received.
   * 
   * @param ie
   *          The IMEvent object
   */
  void textReceived(IMEvent ie);

  /**
   * Invoked when a IM Session is closed.
   * 
   * @param ie
   *          The IMEvent object
   */
  void imClosed(IMEvent ie);
}
