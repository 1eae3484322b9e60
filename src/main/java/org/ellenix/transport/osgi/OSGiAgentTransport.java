/*
 * Registers the agent's transport in the OSGi service registry and sends each message to the
 * connector transport whose name matches the message's destination bundle name.
 */
package org.ellenix.transport.osgi;

import org.ellenix.messaging.Message;
import org.ellenix.transport.IReceiveListener;
import org.osgi.framework.BundleContext;

/**
 * The agent's side of the OSGi transport: it sends messages to the connectors by their names.
 */
public class OSGiAgentTransport extends OSGiTransport {

	/**
	 * Makes the agent reachable through the service registry of the bundle's framework.
	 * 
	 * @param context
	 *            the agent bundle's context
	 */
	public OSGiAgentTransport(final BundleContext context) {
		// Starts without a listener, so registerReceiveCallBack must be called before connectors
		// deliver anything.
		super(null, context, true);
	}

	/**
	 * Sets the listener that gets what the connectors send.
	 * 
	 * @param callBack
	 *            the listener
	 */
	public final void registerReceiveCallBack(final IReceiveListener callBack) {
		setListener(callBack);
	}

	/**
	 * Delivers a message to the connector that its destination address names.
	 * 
	 * @param message
	 *            the message
	 */
	public final void send(final Message message) {
		// Builds a filter on the name property, such as "(org.ellenix.transport.name=NAME)", from
		// the destination's bundle name.
		deliver("(" + NAME + "=" + message.getDestinationAddress().getBundleName() + ")", message);
	}

}
