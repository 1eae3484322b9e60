/*
 * Shared base of the OSGi transports. The constructor registers the instance as an
 * IReceiveListener service with name and agent properties. deliver looks another such service up
 * by filter and calls its receive directly with the message's XML bytes, so delivery runs
 * synchronously on the sender's thread.
 */
package org.ellenix.transport.osgi;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.ellenix.messaging.Message;
import org.ellenix.transport.IReceiveListener;
import org.ellenix.transport.TransportAddress;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the OSGi transports share: each registers itself in the service registry of its bundle's
 * framework under its bundle's name, its symbolic name and version joined by an underscore, and
 * delivers messages as XML to the other transports found there.
 */
abstract class OSGiTransport implements IReceiveListener {
	/** The service property that holds a transport's name. */
	static final String NAME = "org.ellenix.transport.name";
	/** The service property that tells the agent's transport from the connectors'. */
	static final String AGENT = "org.ellenix.transport.agent";

	private static final Logger LOGGER = LoggerFactory.getLogger(OSGiTransport.class);

	private final BundleContext context;
	private final TransportAddress myAddress;
	/**
	 * Volatile because the agent side sets it after registration, possibly from a thread other
	 * than the one delivering.
	 */
	private volatile IReceiveListener listener;

	OSGiTransport(final IReceiveListener receiveListener, final BundleContext bundleContext,
			final boolean agent) {
		this.listener = receiveListener;
		this.context = bundleContext;
		final Bundle bundle = bundleContext.getBundle();
		// Names include the version, so two versions of one bundle get distinct names.
		final String name = bundle.getSymbolicName() + "_" + bundle.getVersion();
		this.myAddress = new TransportAddress(name);
		final Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(NAME, name);
		properties.put(AGENT, agent);
		// Registration happens in the constructor, so other transports can find this one as soon
		// as it is built.
		bundleContext.registerService(IReceiveListener.class.getName(), this, properties);
	}

	/**
	 * Hands a payload that another transport delivers to this transport's listener.
	 */
	@Override
	public final void receive(final byte[] payload, final TransportAddress sender) {
		// A listener must be set before anything arrives, and the call runs in the delivering
		// transport's thread.
		listener.receive(payload, sender);
	}

	final void setListener(final IReceiveListener receiveListener) {
		this.listener = receiveListener;
	}

	/**
	 * Delivers a message to the first transport that the filter finds.
	 * 
	 * @param filter
	 *            the filter on the transports' service properties
	 * @param message
	 *            the message
	 */
	final void deliver(final String filter, final Message message) {
		final ServiceReference<?>[] references;
		try {
			// getAllServiceReferences returns null, not an empty array, when nothing matches,
			// hence the check below.
			references = context.getAllServiceReferences(IReceiveListener.class.getName(), filter);
		} catch (final InvalidSyntaxException e) {
			LOGGER.warn("Cannot look up {}: {}", filter, e.getMessage());
			return;
		}
		if (references == null) {
			LOGGER.warn("No transport found for {}", filter);
			return;
		}
		// Only the first match is used, so with several matches this code does not fix which one
		// receives.
		final IReceiveListener receiver = (IReceiveListener) context.getService(references[0]);
		receiver.receive(message.toXML().getBytes(StandardCharsets.UTF_8), myAddress);
		context.ungetService(references[0]);
	}

}
