package org.vayala.message;

import java.io.File;
import java.io.IOException;

/** A picture file, shown inline by the receivers. */
public class PictureMessage extends FileMessage {

	/**
	 * Same content as FileMessage; only its type tells receivers to show it inline.
	 */
	public PictureMessage(File file) throws IOException {
		super(file);
	}
}
