package org.ellenix.transport;

/**
 * Receives what a transport takes in.
 */
public interface IReceiveListener {

	/**
	 * Called for each payload that a transport receives.
	 * 
	 * @param payload
	 *            the bytes received
	 * @param sender
	 *            the address of the sender
	 */
	void receive(byte[] payload, TransportAddress sender);

}
