/*
 * Carries a file across the network as its bare name plus all its bytes, read once at construction
 * so the serialized message stands alone.
 */
package org.vayala.message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A file: its name and its content. */
public class FileMessage extends Message {

	private String filename;
	private byte[] data;

	public FileMessage(File file) throws IOException {
		filename = file.getName();
		data = Files.readAllBytes(file.toPath());
	}

	public String getFilename() {
		return filename;
	}

	public byte[] getData() {
		return data;
	}
}
