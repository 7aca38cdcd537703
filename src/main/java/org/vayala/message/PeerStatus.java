package org.vayala.message;

/** A peer's status: busy peers get no tray notifications. */
public enum PeerStatus {
	/**
	 * Stored by name and parsed with valueOf, so renaming one breaks existing settings files.
	 */
	active, busy
}
