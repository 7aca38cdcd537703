package org.vayala.message;

import java.io.Serializable;
import java.util.Date;

/** A message for all peers: who sent it and when it was made. */
public abstract class Message implements Serializable {

	private String from;
	/**
	 * Set when the object is made, so the sender's clock dates the message.
	 */
	private Date date = new Date();

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Date getDate() {
		return date;
	}
}
