package org.vayala.message;

/** A message as it came from the network. */
public class MessageReceivedEvent {

	/**
	 * One event is shared by all listeners of a received message.
	 */
	private Message message;

	public MessageReceivedEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
