package com.ibm.rtc.primarybuddies;

import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;

/**
 * A simple adapter class implementing the Community Listener. It can be extended by Sub-classing.
 *
 */
public class CommunityAdapter implements CommunityListener {
  /* (non-Javadoc)
   * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLifecycleEvent(com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent)
   */
  @Override
  public void handleCommunityLifecycleEvent(CommunityLifecycleEvent cle) {}

  /* (non-Javadoc)
   * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityLoginEvent(com.ibm.collaboration.realtime.im.community.CommunityLoginEvent)
   */
  @Override
  public void handleCommunityLoginEvent(CommunityLoginEvent cle) {}

  /* (non-Javadoc)
   * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityServiceEvent(com.ibm.collaboration.realtime.im.community.CommunityServiceEvent)
   */
  @Override
  public void handleCommunityServiceEvent(CommunityServiceEvent cse) {}

  /* (non-Javadoc)
   * @see com.ibm.collaboration.realtime.im.community.CommunityListener#handleCommunityStatusEvent(com.ibm.collaboration.realtime.im.community.CommunityStatusEvent)
   */
  @Override
  public void handleCommunityStatusEvent(CommunityStatusEvent cse) {}
}
