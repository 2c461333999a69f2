/*
 * Seven states whose ordinals are the values passed around, so inserting or reordering a constant
 * changes what every receiver reads.
 */
package com.telvalin.xmpp.client.util;

/**
 * The XMPP connection's states. The service sends them to the screens as ordinals, so this one order
 * serves both sides (and R.array.connection_states follows it).
 */
public enum ConnectionState {
	OFFLINE, CONNECTING, ONLINE, DISCONNECTING, DISCONNECTED, RECONNECT_NETWORK, RECONNECT_DELAYED
}
