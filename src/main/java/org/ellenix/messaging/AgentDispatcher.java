/*
 * Starts a knowledge agent from a text file. The constructor fills the node tree, agent register
 * and client register, and main binds a stream server on this agent's own TCP address with the
 * dispatcher as listener. Each received payload is parsed as a Message. Responses are forwarded to
 * the client or peer their destination id names, while get and set requests each run on a fresh
 * thread in a worker that shares these registers and answers through send.
 */
package org.ellenix.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.types.GetVirtual;
import org.ellenix.messaging.types.SetVirtual;
import org.ellenix.transport.IReceiveListener;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.stream.StreamClient;
import org.ellenix.transport.stream.StreamServer;
import org.ellenix.worker.Worker;
import org.ellenix.worker.getset.GetKnowledgeWorker;
import org.ellenix.worker.getset.SetKnowledgeWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The knowledge agent. It reads its agents, clients and nodes from a file, listens on its own TCP
 * address, hands get and set requests to workers, passes the responses of services on to their
 * destinations, and sends what the workers answer.
 */
public class AgentDispatcher implements IWorkerDispatcher, IReceiveListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentDispatcher.class);

	private final NodeTree nodeTree = new NodeTree();
	private final ClientRegister clientRegister = new ClientRegister();
	private final StreamClient streamClient = new StreamClient();
	/**
	 * Stays null until the first agent line, and main dereferences it, so the file needs at least
	 * one.
	 */
	private AgentRegister agentRegister;

	/**
	 * Reads the agent's file, one entry a line: {@code agent ID HOST PORT}, the first for this
	 * agent and any others for its peers; {@code client ID HOST PORT}; and
	 * {@code node ADDRESS TYPES READERS WRITERS VALUE}, with comma lists and the value, which may
	 * be absent, as the rest of the line. Lines starting with # are comments.
	 * 
	 * @param file
	 *            the file
	 * @throws IOException
	 *             where the file cannot be read or holds an unknown entry
	 */
	public AgentDispatcher(final Path file) throws IOException {
		for (final String line : Files.readAllLines(file)) {
			// A limit of six keeps spaces inside a node's value, so "node /a t r w hello world"
			// gives the value "hello world".
			final String[] fields = line.trim().split("\\s+", 6);
			// A blank line trims to "", whose split yields one empty field, so it is skipped here.
			if (fields[0].isEmpty() || fields[0].startsWith("#")) {
				continue;
			}
			switch (fields[0]) {
			case "agent":
				// Only the first agent line names this agent, and later ones are added as peers.
				if (agentRegister == null) {
					agentRegister = new AgentRegister(fields[1], tcpAddress(fields));
				} else {
					agentRegister.addClient(fields[1], tcpAddress(fields));
				}
				break;
			case "client":
				clientRegister.addClient(fields[1], tcpAddress(fields));
				break;
			case "node":
				// Types, readers and writers are comma lists without spaces, and with no sixth
				// field the value is null.
				nodeTree.addNode(fields[1], List.of(fields[2].split(",")),
						List.of(fields[3].split(",")), List.of(fields[4].split(",")),
						fields.length > 5 ? fields[5] : null);
				break;
			default:
				throw new IOException("Unknown entry in " + file + ": " + line);
			}
		}
	}

	private static TransportAddress tcpAddress(final String[] fields) throws IOException {
		// The host is resolved here, so an unknown host fails with UnknownHostException, and a
		// non-numeric port throws NumberFormatException.
		return new TransportAddress(InetAddress.getByName(fields[2]), Integer.parseInt(fields[3]));
	}

	/**
	 * Starts the agent.
	 * 
	 * @param args
	 *            the agent's file
	 * @throws IOException
	 *             where the file cannot be read or the agent's address cannot be bound
	 */
	public static void main(final String[] args) throws IOException {
		final AgentDispatcher dispatcher = new AgentDispatcher(Path.of(args[0]));
		final String myId = dispatcher.agentRegister.getMyId();
		final TransportAddress own = dispatcher.agentRegister.getTransportAddress(myId);
		final StreamServer server = new StreamServer(new InetSocketAddress(own.getInetAddress(),
				own.getPort()));
		server.setReceiveListener(dispatcher);
		// The server runs on its own thread, so main returns after logging while the agent keeps
		// serving.
		new Thread(server).start();
		LOGGER.info("Agent {} listens on {}", myId, own);
	}

	/**
	 * Reads a received message and hands it on: a request to its worker, a response to its
	 * destination.
	 */
	@Override
	public final void receive(final byte[] payload, final TransportAddress sender) {
		final Message message;
		try {
			message = Message.fromXML(new String(payload, StandardCharsets.UTF_8));
		} catch (final IllegalArgumentException e) {
			LOGGER.warn("Dropped what {} sent: {}", sender, e.getMessage());
			return;
		}
		final Worker worker;
		if (message.isResponse()) {
			final String id = message.getDestinationId();
			// XML carries no destination address, so it is looked up here: clients first, then
			// peer agents by the same id.
			message.setDestinationAddress(clientRegister.containsClient(id) ? clientRegister
					.getTransportAddress(id) : agentRegister.getTransportAddress(id));
			send(message);
			return;
		} else if (message instanceof GetVirtual) {
			// The two worker constructors take the node tree and client register in different
			// orders.
			worker = new GetKnowledgeWorker(this, agentRegister, nodeTree, clientRegister);
		} else if (message instanceof SetVirtual) {
			worker = new SetKnowledgeWorker(this, agentRegister, clientRegister, nodeTree);
		} else {
			LOGGER.warn("Dropped a {} from {}", message.getClass().getName(), sender);
			return;
		}
		worker.setTask(message);
		// Each request runs on its own thread, so workers may touch the node tree concurrently,
		// which its concurrent map allows.
		new Thread(worker).start();
	}

	/**
	 * Sends a message as XML to its destination address over TCP.
	 */
	@Override
	public final void send(final Message message) {
		try {
			// A failure is only logged: the message is lost and no error goes back to its source.
			streamClient.send(message.getDestinationAddress(),
					message.toXML().getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			LOGGER.warn("Cannot send to {}: {}", message.getDestinationAddress(), e.getMessage());
		}
	}

}
