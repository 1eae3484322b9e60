/*
 * Registers a connector's transport under its bundle name, marked as not the agent, and sends
 * every message to the transport registered as the agent.
 */
package org.ellenix.transport.osgi;

import org.ellenix.messaging.Message;
import org.ellenix.transport.IReceiveListener;
import org.osgi.framework.BundleContext;

/**
 * A connector's side of the OSGi transport: it sends messages to the agent.
 */
public class OSGiConnectorTransport extends OSGiTransport {

	/**
	 * Makes the connector reachable through the service registry of the bundle's framework.
	 * 
	 * @param listener
	 *            the listener that gets what the agent sends
	 * @param context
	 *            the connector bundle's context
	 */
	public OSGiConnectorTransport(final IReceiveListener listener, final BundleContext context) {
		super(listener, context, false);
	}

	/**
	 * Delivers a message to the agent.
	 * 
	 * @param message
	 *            the message
	 */
	public final void send(final Message message) {
		// Ignores the message's destination address, because the agent transport is found by its
		// agent property alone.
		deliver("(" + AGENT + "=true)", message);
	}

}
