package branozo;

import java.io.IOException;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.vayala.server.Configuration;
import org.vayala.server.Server;

/** The bundle's activator: loads the settings and starts the server. */
public class Activator extends AbstractUIPlugin {

	/** the shared instance */
	private static Activator plugin;

	private Configuration configuration;
	private Server server;

	/** needs no OSGi framework, so that a test can open the view in a plain Shell */
	public Activator() throws IOException {
		// Read first, because the server takes its port from the configuration.
		configuration = new Configuration();
		server = new Server(configuration);
		// Set last, so if reading the settings or binding the port throws, getDefault still
		// returns the earlier value.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Closing the socket ends the receiving thread's loop.
		server.close();
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public Server getServer() {
		return server;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
