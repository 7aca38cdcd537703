package org.vayala.message.commands;

import org.vayala.message.PeerInformation;

/** Tells every peer who we are; the server puts our information in when it sends it. */
public class Ping extends Command {

	/**
	 * Null until Server.send sets it; receivers read it to update their peer lists.
	 */
	private PeerInformation peerInformation;

	public PeerInformation getPeerInformation() {
		return peerInformation;
	}

	public void setPeerInformation(PeerInformation peerInformation) {
		this.peerInformation = peerInformation;
	}
}
