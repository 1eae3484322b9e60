/*
 * Keeps only the latest payload and sender; each receive overwrites the previous ones.
 */
package org.ellenix.transport;

/**
 * A listener that keeps the last payload received and its sender.
 */
public class MockListener implements IReceiveListener {
	public volatile byte[] payload;
	private volatile TransportAddress lastSender;

	@Override
	public void receive(final byte[] newPayload, final TransportAddress sender) {
		// The sender is written before the volatile payload, so a poller that sees the new payload
		// also sees its sender.
		this.lastSender = sender;
		this.payload = newPayload;
	}

	public TransportAddress getLastSender() {
		return lastSender;
	}
}
