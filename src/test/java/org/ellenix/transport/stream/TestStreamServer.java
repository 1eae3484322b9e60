package org.ellenix.transport.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Before;
import org.junit.Test;

/**
 * Streaming server test cases.
 */
public class TestStreamServer extends TestCase {

	private Socket socket;
	private int testPort;
	private Random rnd;
	private static final int SLEEP_TIMER = 20;
	/**
	 * The port is 6666 plus nextInt of this range, which gives 6666 to 11665. The random offset
	 * lowers the chance of reusing a port still held by an earlier run.
	 */
	private static final int RND_PORT_OFFSET_RANGE = 5000;

	@Before
	public final void setUp() throws IOException {
		this.rnd = new Random();
		// re-randomize the test port to some value between 6666 and (6666 +
		// RND_PORT_OFFSET_RANGE)
		this.testPort = 6666 + rnd.nextInt(RND_PORT_OFFSET_RANGE);
	}

	@Test
	/**
	 * Sends the server two ByteBuffer arrays and listens for them in a MockListener
	 * implementation.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public final void testReceiveViaThreads() throws IOException, InterruptedException {
		// The server binds the current testPort before the field moves on by one. setUp draws a
		// new port before each test, so increments in other tests do not carry over.
		final InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				testPort++);
		final StreamServer server = new StreamServer(isa);

		final MockListener receiver = new MockListener();
		server.setReceiveListener(receiver);

		new Thread(server).start(); // now the server listens.

		// now a socket client connects to the server
		socket = new Socket();

		// The constructor already binds the port, as testAlreadyUsedBind relies on, so the connect
		// can happen before the server thread starts accepting.
		socket.connect(isa);

		final OutputStream out = socket.getOutputStream();

		final byte[] payload = new byte[255];
		rnd.nextBytes(payload);

		// make it a stream (with an int representing its size, big endian)
		final byte[] prefix = ByteBuffer.allocate(4).putInt(payload.length).array();
		// Each frame is a four-byte big-endian length followed by the payload. A length of 255
		// gives the prefix 00 00 00 FF and a 259-byte frame.
		final byte[] original = new byte[payload.length + prefix.length];
		System.arraycopy(prefix, 0, original, 0, prefix.length);
		System.arraycopy(payload, 0, original, prefix.length, payload.length);

		// send the same payload two times
		out.write(original);
		out.flush();
		Thread.sleep(SLEEP_TIMER);
		out.write(original);
		out.flush();

		Thread.sleep(SLEEP_TIMER);

		// Both frames carry the same bytes, so the check holds whichever frame the listener kept.
		final byte[] rcvMsg = receiver.payload;

		assertTrue(rcvMsg != null);
		assertTrue(Arrays.equals(payload, rcvMsg));

		out.close();
		socket.close();
		server.shutdown();
	}

	@Test
	/**
	 * Tries to bind two servers to the same port and expects an exception to rise when trying to
	 * establish the second.
	 * 
	 * @throws UnknownHostException
	 *             not expected to be thrown in this test
	 * @throws BindException
	 *             The expected exception when trying to bind to an already used port.
	 */
	public final void testAlreadyUsedBind() throws UnknownHostException, BindException {
		// The second constructor on the same port must throw IOException, and reaching fail()
		// means it bound anyway. The finally block shuts down whichever servers were created.
		StreamServer server1 = null, server2 = null;
		try {
			InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
					++testPort);
			server1 = new StreamServer(isa);
			isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), testPort);
			server2 = new StreamServer(isa);
			fail("Exception not thrown as expected");
		} catch (final IOException e) {
			System.out.println("This exception is thrown correctly.");
		} finally {
			if (server1 != null) {
				server1.shutdown();
			}
			if (server2 != null) {
				server2.shutdown();
			}
		}
	}

	@Test
	/**
	 * Tests a large message to be transfered and received correctly.
	 * 
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public final void testLargeMessage() throws InterruptedException, IOException {
		final InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				testPort + 2);
		final StreamServer server = new StreamServer(isa);
		try {
			final StreamClient client = new StreamClient();
			final MockListener receiver = new MockListener();
			server.setReceiveListener(receiver);
			new Thread(server).start(); // now the server listens.

			// Gives the server thread time to start before the client sends.
			Thread.sleep(100);

			// 65535 is the largest count an unsigned 16-bit field holds. The four-byte length prefix
			// has to carry it intact, and the bytes may reach the server over several reads.
			final byte[] payload = new byte[65535];
			rnd.nextBytes(payload);

			try {
				final TransportAddress destination = new TransportAddress(isa.getAddress(), isa.getPort());
				client.send(destination, payload);
			} catch (final NullPointerException e) {
				e.printStackTrace();
			}

			Thread.sleep(100);

			final byte[] rcvMsg = receiver.payload;

			assertTrue(payload != null);
			assertTrue(Arrays.equals(payload, rcvMsg));
		} finally {
			server.shutdown();
		}

	}

}
