package org.vayala.message;

/** Told of every message the server receives, and of its errors. */
public interface MessageListener {

	/**
	 * Called on the server's receiving thread, not on the UI thread.
	 */
	void messageReceived(MessageReceivedEvent event);

	void errorOccurred(Exception e);
}
