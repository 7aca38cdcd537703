/*
 * Drives the chat view end to end: each test builds alice's Activator and view in a plain Shell,
 * then a bare Server for bob on the same port, and feeds the view typed lines and drops. Each peer
 * reads its settings from a fresh user.home whose broadcast is the loopback broadcast, so
 * datagrams stay on this machine. Checks go two ways: bob's listeners record what he receives,
 * while the browser page and buddy list show what alice's view made of it. Widgets change only
 * while the display dispatches events, so every wait pumps the display instead of sleeping.
 */
package branozo.views;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vayala.message.FileMessage;
import org.vayala.message.Message;
import org.vayala.message.MessageListener;
import org.vayala.message.MessageReceivedEvent;
import org.vayala.message.PeerInformation;
import org.vayala.message.PictureMessage;
import org.vayala.message.StringMessage;
import org.vayala.server.Configuration;
import org.vayala.server.PeerListener;
import org.vayala.server.Server;

import branozo.Activator;

/** What a user types into the view or drops on it, as Activator and Server join it, with a second peer "bob" on the same port. */
public class VayalaViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Display display = Display.getDefault();
	private Shell shell = new Shell(display);
	private int port;
	private File home;
	private File tempDir;
	private Text input;
	private Browser browser;
	private List list;
	private Server bob;
	private BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
	private ArrayList<String> bobsBuddies = new ArrayList<String>();

	@Before
	public void open() throws Exception {
		// Binding port 0 lets the system pick a free UDP port; the socket is closed at once so
		// alice and bob can both bind it.
		DatagramSocket free = new DatagramSocket();
		port = free.getLocalPort();
		free.close();
		tempDir = tmp.newFolder();
		// user.home must point at alice's settings before the Activator builds its Configuration,
		// which reads the file only at construction.
		home = home("alice", "tempDir=" + tempDir);
		new Activator();
		new VayalaView().createPartControl(shell);
		// The child indices follow the view's layout: the input line first, then a composite
		// holding the browser and then the buddy list.
		input = (Text) shell.getChildren()[0];
		browser = (Browser) ((Composite) shell.getChildren()[1]).getChildren()[0];
		list = (List) ((Composite) shell.getChildren()[1]).getChildren()[1];
		page("Help:");
		pump(300);
		// Alice's Configuration is already loaded, so moving user.home now affects only bob's; bob
		// has no tempDir line and keeps the default.
		home("bob");
		// Both servers set SO_REUSEADDR, so bob can bind the port alice already holds and both get
		// each broadcast.
		bob = new Server(new Configuration());
		bob.addMessageListener(new MessageListener() {
			public void messageReceived(MessageReceivedEvent event) {
				// Runs on bob's receiving thread; the blocking queue hands each message to next()
				// on the test thread.
				received.add(event.getMessage());
			}

			public void errorOccurred(Exception e) {
			}
		});
		bob.addPeerListener(new PeerListener() {
			// Every list bob is handed is appended and never cleared, so a contains check matches
			// any earlier state of his buddy list.
			public void peerListChanged(ArrayList<PeerInformation> peerList) {
				for (PeerInformation peer : peerList) {
					bobsBuddies.add(peer.getBuddyInfo());
				}
			}
		});
	}

	@After
	public void close() {
		Activator.getDefault().getServer().close();
		bob.close();
		// Lets the view handle events still pending from the closed sockets before the shell goes
		// away.
		pump(300);
		shell.dispose();
	}

	@Test
	public void chat() throws Exception {
		type("<b>hi</b> & bye");
		StringMessage m = next(StringMessage.class);
		assertEquals("alice", m.getFrom());
		assertEquals("<b>hi</b> & bye", m.getMessage());
		assertThat(page("&lt;b&gt;hi&lt;/b&gt; &amp; bye"), containsString("alice : "));
	}

	@Test
	public void filesAndPictures() throws Exception {
		File picture = tmp.newFile("p.png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		File file = tmp.newFile("f.txt");
		Files.write(file.toPath(), "text".getBytes());
		// Expects one message per dropped path, in drop order, with the .png sent as a
		// PictureMessage.
		drop(new String[] { picture.getPath(), file.getPath() });

		// next(FileMessage.class) also accepts a PictureMessage, since that is a subclass.
		assertEquals("p.png", ((PictureMessage) next(FileMessage.class)).getFilename());
		FileMessage m = next(FileMessage.class);
		assertFalse(m instanceof PictureMessage);
		assertEquals("f.txt", m.getFilename());
		String page = page("f.txt");
		assertThat(page, containsString("<img src=\"" + new File(tempDir, "p.png")));
		assertThat(page, containsString("<a href=\"" + new File(tempDir, "f.txt")));
		// Bob is a bare Server and writes nothing, so these files can only come from alice's view
		// receiving its own broadcast.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(tempDir, "p.png").toPath()));
		assertEquals("text", new String(Files.readAllBytes(new File(tempDir, "f.txt").toPath())));
		File big = tmp.newFile("big.bin");
		// 70000 bytes plus serialization overhead exceed the 65507-byte maximum UDP payload, so
		// the send fails and the page is expected to show the exception.
		Files.write(big.toPath(), new byte[70000]);
		drop(new String[] { big.getPath() });
		page("java.net.SocketException: Message too long");
		// A dropped string, unlike file paths, is expected to land in the input line.
		drop("dropped text");
		assertEquals("dropped text", input.getText());
	}

	@Test
	public void peersAndStatus() throws Exception {
		type(":ping");
		pump(1000);
		// Both rows appear because alice's server also receives its own ping, and bob answers the
		// new peer with a ping of his own.
		assertArrayEquals(new String[] { "alice (active)", "bob (active)" }, list.getItems());
		type(":set status=busy");
		pump(1000);
		assertTrue(bobsBuddies.contains("alice (busy)"));
		// away is no PeerStatus constant, so PeerStatus.valueOf in Configuration.set throws, and
		// the exception message names the value.
		type(":set status=away");
		assertThat(page("IllegalArgumentException"), containsString("away"));
	}

	@Test
	public void friends() throws Exception {
		DatagramSocket friend = new DatagramSocket(null);
		friend.setReuseAddress(true);
		friend.bind(new InetSocketAddress("127.0.0.5", port));
		// Receive fails after 5 s instead of blocking the test forever.
		friend.setSoTimeout(5000);
		type(":friend 127.0.0.5");
		type("hello friend");
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		friend.receive(packet);
		friend.close();
		Object m = new ObjectInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())).readObject();
		assertEquals("hello friend", ((StringMessage) m).getMessage());
		// The reserved .invalid domain never resolves, so the lookup fails with
		// UnknownHostException.
		type(":friend no.such.host.invalid");
		assertThat(page("UnknownHostException"), containsString("no.such.host.invalid"));
	}

	@Test
	public void settings() throws Exception {
		type(":set");
		String page = page("tempDir = ");
		for (String key : new String[] { "broadcast", "maxPageLength", "nickname", "port", "status", "tray" }) {
			assertThat(page, containsString(key + " = "));
		}
		type(":set nickname=carol");
		type("from carol");
		assertEquals("carol", next(StringMessage.class).getFrom());
		Properties saved = new Properties();
		// home is alice's folder; Configuration fixed its file path at construction, so the later
		// switch of user.home to bob's folder does not matter.
		saved.load(new FileInputStream(new File(home, ".vayala.properties")));
		assertEquals("carol", saved.getProperty("nickname"));
		type(":set foo=1");
		page("Unknown key: foo");
		type(":set foo");
		type(":bogus");
		pump(500);
		// Three help texts (at start, after ':set foo' and after ':bogus') split the page into
		// four pieces, provided text follows the last one.
		assertEquals(4, page("Help:").split("Help:").length);
	}

	@Test
	public void tray() throws Exception {
		Tray tray = display.getSystemTray();
		type(":set tray=true");
		pump(1000);
		assertEquals(1, tray.getItemCount());
		type("ding");
		pump(1000);
		assertTrue(tray.getItem(0).getToolTip().isVisible());
		type(":set status=busy");
		type("ding");
		pump(1000);
		// Expects no tooltip at all on the item while the status is busy.
		assertNull(tray.getItem(0).getToolTip());
		type(":set tray=false");
		pump(500);
		assertEquals(0, tray.getItemCount());
	}

	@Test
	public void masstest() throws Exception {
		type(":masstest");
		for (int i = 0; i < 3; i++) {
			assertThat(next(StringMessage.class).getMessage(), containsString("Feuerwerk"));
		}
		Thread sender = null;
		// Looks for a thread whose class is declared inside VayalaView, taken to be the one
		// sending the mass test.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == VayalaView.class) {
				sender = t;
			}
		}
		// Closing the socket makes the sender's next send fail, which is expected to end that
		// thread within 2 s.
		Activator.getDefault().getServer().close();
		sender.join(2000);
		assertFalse(sender.isAlive());
	}

	/** a settings file in a new user.home */
	private File home(String nickname, String... settings) throws Exception {
		File dir = tmp.newFolder();
		FileWriter out = new FileWriter(new File(dir, ".vayala.properties"));
		// Later lines of settings are loaded after these, so they override any key already written
		// here.
		out.write("nickname=" + nickname + "\nbroadcast=127.255.255.255\nport=" + port + "\n");
		for (String setting : settings) {
			out.write(setting + "\n");
		}
		out.close();
		// Global to the JVM, so it affects every Configuration built after this call.
		System.setProperty("user.home", dir.getPath());
		return dir;
	}

	/** drops the files, or a text, on the view's input line */
	private void drop(Object data) throws Exception {
		DropTarget target = (DropTarget) input.getData(DND.DROP_TARGET_KEY);
		// DNDEvent is not public, so reflection builds one; DropTargetEvent's constructor copies
		// the widget from it.
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event event = (Event) dndEvent.newInstance();
		event.widget = target;
		DropTargetEvent drop = (DropTargetEvent) DropTargetEvent.class.getConstructors()[0].newInstance(event);
		drop.data = data;
		// Calls the first drop listener directly, skipping the system's drag and drop.
		target.getDropListeners()[0].drop(drop);
	}

	/** types the text into the view's input line and presses Enter */
	private void type(String text) {
		input.setText(text);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// notifyListeners runs the view's key listeners synchronously, so the line is handled
		// before type returns.
		input.notifyListeners(SWT.KeyDown, enter);
	}

	/** bob's next message of that type */
	private <T extends Message> T next(Class<T> type) throws InterruptedException {
		Message m;
		do {
			// Messages of other types, such as pings, are skipped; a 5 s timeout yields null,
			// which ends the loop and fails the assertion.
			m = received.poll(5, TimeUnit.SECONDS);
		}while (m != null && !type.isInstance(m));
		assertNotNull(m);
		return type.cast(m);
	}

	/** the view's page, once it shows the text within 5 s */
	private String page(String text) {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 50 ms while dispatching events, since the browser only updates while the
		// display runs.
		while (!browser.getText().contains(text) && System.currentTimeMillis() < end) {
			pump(50);
		}
		assertThat(browser.getText(), containsString(text));
		return browser.getText();
	}

	private void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// readAndDispatch returns false when no event is queued, so the loop sleeps briefly
			// instead of spinning; an interrupt ends the wait early.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				}catch(InterruptedException e) {
					return;
				}
			}
		}
	}
}
