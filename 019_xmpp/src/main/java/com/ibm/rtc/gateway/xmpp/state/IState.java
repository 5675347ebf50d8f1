package com.ibm.rtc.gateway.xmpp.state;

import com.ibm.rtc.gateway.xmpp.packet.XMPPPacket;

/**
 * Every state of a connection has to implement this interface
 *
 */
public interface IState
{
    /**
     * Each state shown chooses its successor through the manager's setNextState.
     */
    void stateEntered();
    void stateLeft();
    void connInEst();
    void handleXMPPPacket(XMPPPacket xmppPacket);
}
