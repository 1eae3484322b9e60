/*
 * Runs an accept loop on the bound socket and starts one reader thread per connection; each reader
 * turns the stream into length-prefixed frames and passes every frame, with the connection's
 * remote address, to whichever listener is set at that moment. All reader threads share the
 * listener field, and it may be replaced while they run. Closing the socket through shutdown makes
 * a blocked accept throw and ends the loop. So run belongs on its own thread, and the listener
 * must be set before the first frame arrives.
 */
package org.ellenix.transport.stream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.ellenix.transport.IReceiveListener;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on a TCP address and hands every frame that a connection brings, a 4-byte big-endian
 * length and then that many bytes, to its listener.
 */
public class StreamServer implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamServer.class);

	private final ServerSocket serverSocket;
	/**
	 * Volatile so that reader threads already running see a listener set after run has started.
	 */
	private volatile IReceiveListener listener;

	/**
	 * Binds the address at once.
	 * 
	 * @param address
	 *            the address to listen on
	 * @throws IOException
	 *             where the address cannot be bound, as when the port is taken
	 */
	public StreamServer(final InetSocketAddress address) throws IOException {
		// A backlog of 0 leaves the queue length to the platform default, as ServerSocket does for
		// any value below one.
		this.serverSocket = new ServerSocket(address.getPort(), 0, address.getAddress());
	}

	public final void setReceiveListener(final IReceiveListener newListener) {
		this.listener = newListener;
	}

	/**
	 * Accepts connections until {@link #shutdown()}, and reads each on a thread of its own.
	 */
	@Override
	public final void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(() -> receive(socket)).start();
			} catch (final IOException e) {
				// After shutdown, accept throws and lands here; the loop condition then sees the
				// closed socket and run returns.
				LOGGER.debug("Accepting failed: {}", e.getMessage());
			}
		}
	}

	/**
	 * Reads frames from a connection until it ends.
	 * 
	 * @param socket
	 *            the connection
	 */
	private void receive(final Socket socket) {
		final TransportAddress sender = new TransportAddress(socket.getInetAddress(),
				socket.getPort());
		try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
			while (true) {
				// A prefix of 00 00 00 03 gives a 3-byte array, and readFully then blocks until
				// all 3 bytes have arrived.
				final byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				listener.receive(payload, sender);
			}
		} catch (final EOFException e) {
			// readInt and readFully both throw EOFException when the peer closes, whether between
			// frames or inside one, so this is the usual end of a connection.
			LOGGER.trace("Connection from {} ended", sender);
		} catch (final IOException e) {
			LOGGER.debug("Reading from {} failed: {}", sender, e.getMessage());
		}
	}

	/**
	 * Stops listening.
	 */
	public final void shutdown() {
		try {
			serverSocket.close();
		} catch (final IOException e) {
			LOGGER.debug("Closing failed: {}", e.getMessage());
		}
	}

}
