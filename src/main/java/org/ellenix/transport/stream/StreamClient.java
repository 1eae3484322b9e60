/*
 * Sends each payload over a fresh TCP connection as one length-prefixed frame, then closes the
 * connection.
 */
package org.ellenix.transport.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.ellenix.transport.TransportAddress;

/**
 * Sends payloads to a {@link StreamServer}, each as one frame: a 4-byte big-endian length and then
 * the bytes.
 */
public class StreamClient {

	/**
	 * Sends one frame over a connection of its own.
	 * 
	 * @param destination
	 *            the TCP address of the server
	 * @param payload
	 *            the bytes to send
	 * @throws IOException
	 *             where the server cannot be reached
	 */
	public final void send(final TransportAddress destination, final byte[] payload)
			throws IOException {
		// One socket per payload, and try-with-resources closes stream and socket even when
		// writing fails.
		try (Socket socket = new Socket(destination.getInetAddress(), destination.getPort());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			// DataOutputStream writes the int big-endian, so a 300-byte payload starts with 00 00
			// 01 2C.
			out.writeInt(payload.length);
			out.write(payload);
		}
	}

}
