/*
 * Each test writes a temporary configuration naming the agent, three client ids that all point at
 * one loopback port, and a set of nodes, then starts the agent from it through main. A
 * StreamServer on that client port collects whatever the agent sends into a MockListener. The
 * helpers send a message as XML over a StreamClient and then poll that listener. Because every
 * client shares one port and the listener keeps only the last payload, requests are sent one at a
 * time and each reply is read before the next request.
 */
package org.ellenix.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import junit.framework.TestCase;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.messaging.types.GetVirtual;
import org.ellenix.messaging.types.SetVirtual;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.stream.StreamClient;
import org.ellenix.transport.stream.StreamServer;
import org.junit.Test;

/**
 * Starts the agent on a loopback port and talks to it over TCP as its clients and its service,
 * which share one listener.
 */
public class TestAgentDispatcher extends TestCase {
	private TransportAddress agent;
	private TransportAddress clients;
	private MockListener listener;
	private StreamServer clientServer;

	@Override
	protected void setUp() throws Exception {
		final InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// freePort closes its probe socket before returning, so the agent can bind the port it
		// reports.
		agent = new TransportAddress(loopback, freePort());
		clients = new TransportAddress(loopback, freePort());
		final Path file = Files.createTempFile("agent", ".conf");
		// The orphan node's serviceId names NOBODY, which no client line declares, and the second
		// test relies on that.
		Files.writeString(file, String.join("\n", "# a test agent",
				"agent AGENT 127.0.0.1 " + agent.getPort(),
				"client CLIENT 127.0.0.1 " + clients.getPort(),
				"client READER 127.0.0.1 " + clients.getPort(),
				"client SERVICE 127.0.0.1 " + clients.getPort(),
				"node /AGENT/text /basic/text CLIENT CLIENT old",
				"node /AGENT/virtual /system/virtualNode CLIENT CLIENT",
				"node /AGENT/virtual/serviceId /basic/text system system SERVICE",
				"node /AGENT/orphan /system/virtualNode CLIENT CLIENT",
				"node /AGENT/orphan/serviceId /basic/text system system NOBODY"));
		file.toFile().deleteOnExit();
		AgentDispatcher.main(new String[] { file.toString() });
		listener = new MockListener();
		clientServer = new StreamServer(new InetSocketAddress(loopback, clients.getPort()));
		clientServer.setReceiveListener(listener);
		new Thread(clientServer).start();
	}

	@Override
	protected void tearDown() {
		// The agent started by main is not stopped here; fresh ports are taken in every setUp.
		clientServer.shutdown();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Sends a message and waits for what comes back to the clients' listener. */
	private Message exchange(final Message message, final TransportAddress to) throws Exception {
		// Cleared first so that the poll below waits for a new payload and does not return the
		// previous reply.
		listener.payload = null;
		new StreamClient().send(to, message.toXML().getBytes(StandardCharsets.UTF_8));
		// Polls every 50 ms up to 100 times, so it gives up after about 5 seconds.
		for (int i = 0; i < 100 && listener.payload == null; i++) {
			Thread.sleep(50);
		}
		return Message.fromXML(new String(listener.payload, StandardCharsets.UTF_8));
	}

	/** Sends a request from a client to the agent and waits for the answer. */
	private Message ask(final Message request, final String clientId) throws Exception {
		request.setSourceId(clientId);
		// The agent answers to this address, the shared client port, and not to the socket the
		// request was sent from.
		request.setSourceAddress(clients);
		return exchange(request, agent);
	}

	private static void assertError(final Class<? extends Exception> expected, final Message answer) {
		assertTrue(answer.isResponse());
		assertTrue(answer.isError());
		assertEquals(VslExceptionFactory.getMajorCode(expected), answer.getErrorCodeMajor());
		assertEquals(VslExceptionFactory.getMinorCode(expected), answer.getErrorCodeMinor());
	}

	@Test
	public void testGetAndSet() throws Exception {
		final SetVirtual set = new SetVirtual();
		set.setAddress("/AGENT/text");
		set.setValue("a <b>");
		final Message setAnswer = ask(set, "CLIENT");
		assertTrue(setAnswer.isResponse());
		assertFalse(setAnswer.isError());

		final GetVirtual got = (GetVirtual) ask(new GetVirtual("/AGENT/text"), "CLIENT");
		assertFalse(got.isError());
		assertEquals("CLIENT", got.getDestinationId());
		// The stored text comes back with its angle brackets escaped, unlike the value that was
		// set.
		assertEquals("a &lt;b&gt;", got.getKnowledge());

		// READER is on neither list of the node, so its read is refused; an unknown path and an
		// empty address give their own error codes.
		assertError(NoPermissionException.class, ask(new GetVirtual("/AGENT/text"), "READER"));
		assertError(NodeNotExistingException.class, ask(new GetVirtual("/AGENT/none"), "CLIENT"));
		assertError(RequiredDataMissingException.class, ask(new GetVirtual(""), "CLIENT"));
	}

	@Test
	public void testVirtualNodeReachesItsService() throws Exception {
		final GetVirtual forwarded = (GetVirtual) ask(new GetVirtual("/AGENT/virtual/level"),
				"CLIENT");
		// A request below a virtual node is not answered but passed on, address unchanged, to the
		// client that serviceId names; it arrives at the shared port because SERVICE uses it too.
		assertFalse(forwarded.isResponse());
		assertEquals("/AGENT/SERVICE", forwarded.getDestinationId());
		assertEquals("/AGENT/virtual/level", forwarded.getAddress());

		// Acts as the service: the reply goes to the agent address the forwarded message came
		// from, and the agent relays it to the original client.
		final GetVirtual answer = (GetVirtual) forwarded.createResponseMessage();
		answer.setResponse(true);
		answer.setKnowledge("80");
		final GetVirtual back = (GetVirtual) exchange(answer, answer.getDestinationAddress());
		assertTrue(back.isResponse());
		assertEquals("CLIENT", back.getDestinationId());
		assertEquals("80", back.getKnowledge());

		// A virtual node whose service no register knows answers with an error.
		assertError(NodeNotExistingException.class, ask(new GetVirtual("/AGENT/orphan/level"),
				"CLIENT"));
		// A set below the same node fails in the same way.
		final SetVirtual set = new SetVirtual();
		set.setAddress("/AGENT/orphan/level");
		assertError(NodeNotExistingException.class, ask(set, "CLIENT"));
	}
}
