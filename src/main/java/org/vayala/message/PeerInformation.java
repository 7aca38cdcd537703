package org.vayala.message;

import java.io.Serializable;
import java.util.UUID;

/** A peer's nickname and status, as its pings carry them. */
public class PeerInformation implements Serializable {

	/** tells peers apart, as several may send from one address */
	private String id = UUID.randomUUID().toString();
	private String nickname;
	private PeerStatus status;

	public PeerInformation(String nickname, PeerStatus status) {
		this.nickname = nickname;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public PeerStatus getStatus() {
		return status;
	}

	public void setStatus(PeerStatus status) {
		this.status = status;
	}

	/** the line shown in the buddy list */
	public String getBuddyInfo() {
		// Ping handling compares this line to detect a change, so a field left out of it is never
		// noticed, e.g. "alice (busy)".
		return nickname + " (" + status + ")";
	}
}
