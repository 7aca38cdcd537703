package org.vayala.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.vayala.message.Message;
import org.vayala.message.MessageListener;
import org.vayala.message.MessageReceivedEvent;
import org.vayala.message.PeerInformation;
import org.vayala.message.commands.Ping;

/** Sends every message over UDP to the broadcast address and the friends, and receives the peers' messages on the same port. */
public class Server implements Runnable {

	private static Logger LOG = Logger.getLogger(Server.class);

	private Configuration configuration;
	private int port;
	private DatagramSocket socket;
	/**
	 * Copy-on-write, so other threads may add entries while the receiver or a sender iterates.
	 */
	private List<InetAddress> friends = new CopyOnWriteArrayList<InetAddress>();
	private List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
	private List<PeerListener> peerListeners = new CopyOnWriteArrayList<PeerListener>();
	/** by id, as peers on one machine send from one address; only the receiving thread uses it */
	private Map<String, PeerInformation> peers = new HashMap<String, PeerInformation>();

	/** binds the port, shared with other peers on this machine, and starts receiving */
	public Server(Configuration configuration) throws IOException {
		this.configuration = configuration;
		port = configuration.getPort();
		// Created unbound so that reuse can be set before binding; without it a second peer on
		// this machine could not bind the same port.
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		// Required for sending to a broadcast address.
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress(port));
		Thread receiver = new Thread(this, "vayala server");
		// A daemon thread, so the receiver does not keep the JVM running.
		receiver.setDaemon(true);
		receiver.start();
	}

	/** a ping carries our own information */
	public void send(Message message) throws IOException {
		// Sets our information on the caller's Ping object itself.
		if (message instanceof Ping) {
			((Ping) message).setPeerInformation(configuration.getPeerInformation());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(message);
		out.close();
		byte[] data = bytes.toByteArray();
		// The broadcast address is resolved on every send, so a changed setting applies at once. A
		// message too big for one datagram fails here with a SocketException.
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(configuration.getBroadcast()), port));
		for (InetAddress friend : friends) {
			socket.send(new DatagramPacket(data, data.length, friend, port));
		}
	}

	/** a host outside the broadcast range that gets every message too */
	public void addFriend(InetAddress friend) {
		friends.add(friend);
	}

	public void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}

	public void addPeerListener(PeerListener listener) {
		peerListeners.add(listener);
	}

	/** stops receiving; sending fails from then on */
	public void close() {
		socket.close();
	}

	/** hands every message received to the listeners until the socket is closed */
	public void run() {
		// 65536 bytes hold the largest UDP payload; the buffer is reused for every packet.
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				// Only the received length is read, because buf may still hold bytes from an
				// earlier, longer packet.
				Message message = (Message) new ObjectInputStream(new ByteArrayInputStream(buf, 0, packet.getLength())).readObject();
				if (message instanceof Ping) {
					pingReceived(((Ping) message).getPeerInformation());
				}
				MessageReceivedEvent event = new MessageReceivedEvent(message);
				for (MessageListener listener : messageListeners) {
					listener.messageReceived(event);
				}
			}catch(Exception e) {
				// Closing the socket makes receive throw; that is the normal way to stop and is
				// not reported.
				if (!socket.isClosed()) {
					LOG.error(e);
					for (MessageListener listener : messageListeners) {
						listener.errorOccurred(e);
					}
				}
			}
		}
	}

	/** a peer new or changed goes to the peer listeners and gets our ping, so that it knows us too */
	private void pingReceived(PeerInformation peer) throws IOException {
		// put replaces the old entry, so each id maps to the latest information.
		PeerInformation known = peers.put(peer.getId(), peer);
		// Only a change in nickname or status, as the buddy line shows it, counts. Identical
		// repeat pings stop here, so two peers do not answer each other forever.
		if (known == null || !known.getBuddyInfo().equals(peer.getBuddyInfo())) {
			ArrayList<PeerInformation> peerList = new ArrayList<PeerInformation>(peers.values());
			for (PeerListener listener : peerListeners) {
				listener.peerListChanged(peerList);
			}
			// Answers so that the sender learns about us as well.
			send(new Ping());
		}
	}
}
