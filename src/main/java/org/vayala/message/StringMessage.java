package org.vayala.message;

/** A line of text. */
public class StringMessage extends Message {

	private String message;

	public StringMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/** the text, escaped for the view's html page */
	public String getMessageAsHtml() {
		// The & is replaced first; otherwise the entities added after it would be escaped twice.
		return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
