package com.zendavel.login.servermanager.component;

/**
 * Called by UDPControllPoint, on its receive thread, once for every datagram that arrives.
 */
public interface PacketReceivedEvent {

	void fire(PacketReceivedEventParam e);
}
