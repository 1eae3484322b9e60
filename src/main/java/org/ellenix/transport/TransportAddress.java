/*
 * Represents an endpoint as either an OSGi bundle name or a TCP host and port, never both.
 * toString writes a bracketed text form that fromString parses back.
 */
package org.ellenix.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The address of a transport end point: an OSGi bundle by its name, or a TCP host and port.
 */
public class TransportAddress {
	private static final String OSGI = "osgi";
	private static final String TCP = "tcp";

	private final String bundleName;
	private final InetAddress inetAddress;
	private final int port;

	/**
	 * An OSGi address.
	 * 
	 * @param bundleName
	 *            the bundle's symbolic name and version joined by an underscore
	 */
	public TransportAddress(final String bundleName) {
		this.bundleName = bundleName;
		this.inetAddress = null;
		this.port = 0;
	}

	/**
	 * A TCP address.
	 * 
	 * @param inetAddress
	 *            the host
	 * @param port
	 *            the port
	 */
	public TransportAddress(final InetAddress inetAddress, final int port) {
		this.bundleName = null;
		this.inetAddress = inetAddress;
		this.port = port;
	}

	/**
	 * Reads an address written by {@link #toString()}.
	 * 
	 * @param text
	 *            the address as {@code [ osgi:NAME]} or {@code [ tcp:HOST:PORT]}
	 * @return the address
	 * @throws UnknownHostException
	 *             where the host of a TCP address cannot be resolved
	 */
	public static TransportAddress fromString(final String text) throws UnknownHostException {
		// Takes the text after the first colon up to the closing bracket: "[ tcp:localhost:4000]"
		// gives "localhost:4000", and "[ osgi:NAME]" gives "NAME".
		final String inner = text.substring(text.indexOf(':') + 1, text.lastIndexOf(']'));
		if (text.startsWith("[ " + OSGI + ":")) {
			return new TransportAddress(inner);
		}
		// Any text without the osgi prefix is read as TCP. The last colon splits off the port, so
		// an IPv6 host such as "::1" keeps its colons.
		final int colon = inner.lastIndexOf(':');
		return new TransportAddress(InetAddress.getByName(inner.substring(0, colon)),
				Integer.parseInt(inner.substring(colon + 1)));
	}

	public final String getBundleName() {
		return bundleName;
	}

	public final InetAddress getInetAddress() {
		return inetAddress;
	}

	public final int getPort() {
		return port;
	}

	@Override
	public final String toString() {
		if (bundleName != null) {
			return "[ " + OSGI + ":" + bundleName + "]";
		}
		// The numeric host address is written, so fromString resolves it without a name lookup.
		return "[ " + TCP + ":" + inetAddress.getHostAddress() + ":" + port + "]";
	}

}
