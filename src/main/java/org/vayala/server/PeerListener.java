package org.vayala.server;

import java.util.ArrayList;

import org.vayala.message.PeerInformation;

/** Told when a peer enters the network or its information changes. */
public interface PeerListener {

	/**
	 * Gets a fresh copy of all known peers, on the receiving thread.
	 */
	void peerListChanged(ArrayList<PeerInformation> peerList);
}
