/*
 * Receives network events as a packet type number plus the packet itself.
 */
package com.syleren.framework.inf;

import com.syleren.network.NetworkPacket;

public interface ILptNetworkListener {

	void networkEvent(int packetType, NetworkPacket packet);
}
