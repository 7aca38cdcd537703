package org.vayala.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TreeSet;

import org.vayala.message.PeerInformation;
import org.vayala.message.PeerStatus;

/** The settings, kept in a properties file in the user's home. */
public class Configuration {

	/**
	 * The path is taken from user.home when the object is made, so user.home must be set before
	 * then.
	 */
	private File file = new File(System.getProperty("user.home"), ".vayala.properties");
	private Properties properties;
	private PeerInformation peerInformation;

	/** the defaults, overridden by the settings file where there is one */
	public Configuration() throws IOException {
		Properties defaults = new Properties();
		defaults.setProperty("nickname", System.getProperty("user.name"));
		defaults.setProperty("status", PeerStatus.active.name());
		defaults.setProperty("tray", "false");
		defaults.setProperty("port", "4711");
		defaults.setProperty("broadcast", "255.255.255.255");
		defaults.setProperty("maxPageLength", "100000");
		defaults.setProperty("tempDir", System.getProperty("java.io.tmpdir"));
		// Defaults stay separate: getProperty falls back to them, and store writes only the keys
		// set here or loaded from the file.
		properties = new Properties(defaults);
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			properties.load(in);
			in.close();
		}
		// An unknown status in the file makes valueOf throw, so construction fails.
		peerInformation = new PeerInformation(properties.getProperty("nickname"), PeerStatus.valueOf(properties.getProperty("status")));
	}

	/** our own nickname and status, as the pings carry them */
	public PeerInformation getPeerInformation() {
		return peerInformation;
	}

	public boolean isUseTrayIcon() {
		return Boolean.parseBoolean(properties.getProperty("tray"));
	}

	/** the UDP port of all peers; a change takes effect at the next start */
	public int getPort() {
		// Throws NumberFormatException if the file holds something other than a number.
		return Integer.parseInt(properties.getProperty("port"));
	}

	public String getBroadcast() {
		return properties.getProperty("broadcast");
	}

	public int getMaxPageLength() {
		return Integer.parseInt(properties.getProperty("maxPageLength"));
	}

	/** where received files are written */
	public String getTempDir() {
		return properties.getProperty("tempDir");
	}

	/** changes one setting and saves them all; refuses an unknown key or a bad value */
	public void set(String key, String value) throws IOException {
		// Every known key has a default, so null means the key is unknown.
		if (properties.getProperty(key) == null) {
			throw new IllegalArgumentException("Unknown key: " + key);
		}
		if (key.equals("nickname")) {
			peerInformation.setNickname(value);
		}else if (key.equals("status")) {
			// valueOf throws on an unknown status such as "away", before anything is stored.
			peerInformation.setStatus(PeerStatus.valueOf(value));
		}else if (key.equals("tray") && !value.matches("true|false")) {
			throw new IllegalArgumentException("tray is true or false");
		}else if (key.equals("port") || key.equals("maxPageLength")) {
			// Parsed only to reject a value that is not a number; it is still stored as text.
			Integer.parseInt(value);
		}else if (key.equals("broadcast")) {
			// Throws UnknownHostException for a name that does not resolve, so nothing is stored.
			InetAddress.getByName(value);
		}else if (key.equals("tempDir") && !new File(value).isDirectory()) {
			throw new IOException("No directory: " + value);
		}
		properties.setProperty(key, value);
		save();
	}

	/** writes the settings file, with our current nickname and status */
	public void save() throws IOException {
		// The live PeerInformation is written back, so the file matches what pings send.
		properties.setProperty("nickname", peerInformation.getNickname());
		properties.setProperty("status", peerInformation.getStatus().name());
		FileOutputStream out = new FileOutputStream(file);
		properties.store(out, null);
		out.close();
	}

	public String toHtmlString() {
		StringBuilder sb = new StringBuilder();
		// Sorted, so the listing has the same order on every call.
		for (String key : new TreeSet<String>(properties.stringPropertyNames())) {
			sb.append(key).append(" = ").append(properties.getProperty(key)).append("<br/>");
		}
		return sb.toString();
	}
}
