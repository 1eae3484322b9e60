package org.ellenix.messaging;

/**
 * The dispatcher that hands messages to workers and sends what they answer.
 */
public interface IWorkerDispatcher {

	/**
	 * Sends a message to its destination address.
	 * 
	 * @param message
	 *            the message
	 */
	void send(Message message);

}
