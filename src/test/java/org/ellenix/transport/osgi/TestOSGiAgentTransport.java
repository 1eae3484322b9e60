/*
 * Starts an embedded OSGi framework, installs helper bundles plus an agent and a connector bundle,
 * and checks that messages pass between OSGiAgentTransport and OSGiConnectorTransport in both
 * directions. setUp builds and starts the framework, then initiateBundles installs and starts the
 * bundles. The test reads agent and connector from those fields, so setUp must run first. The
 * sender seen by a shared MockListener identifies which bundle sent each message.
 */
package org.ellenix.transport.osgi;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import junit.framework.TestCase;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class TestOSGiAgentTransport extends TestCase {
	private BundleContext systemContext;
	private List<Bundle> installedBundles;
	private Bundle agent;
	private Bundle connector;
	private Framework framework;
	/**
	 * Bundle jars are loaded by file URL from the lib directory under the working directory, so
	 * that directory must hold the jars named in initiateBundles.
	 */
	private final String pluginBase = "file:" + System.getProperty("user.dir") + "/lib/";

	/**
	 * Takes the first FrameworkFactory found through ServiceLoader; with none on the classpath,
	 * next() throws NoSuchElementException when the class loads.
	 */
	private static FrameworkFactory frameworkFactory = ServiceLoader
			.load(FrameworkFactory.class).iterator().next();

	@Before
	public void setUp() throws Exception {

		final Map<String, String> props = new HashMap<String, String>();
		props.put("consoleLog", "console");
		props.put("org.eclipse.jdt.launching.SOURCE_PATH_PROVIDER",
				"org.eclipse.pde.ui.workbenchClasspathProvider");
		props.put("org.eclipse.jdt.launching.VM_ARGUMENTS",
				"-Declipse.ignoreApp=true -Dosgi.noShutdown=true");
		// Wipes the framework's bundle storage on first initialisation, so bundles left from an
		// earlier run don't linger.
		props.put("org.osgi.framework.storage.clean", "onFirstInit");

		framework = frameworkFactory.newFramework(props);

		framework.start();
		systemContext = framework.getBundleContext();
		initiateBundles();
	}

	@Override
	protected void tearDown() throws Exception {
		// Stops the framework also when the test fails before its own stop.
		framework.stop();
	}

	@Test
	public void test() {
		final OSGiAgentTransport at = new OSGiAgentTransport(agent.getBundleContext());
		final MockListener listener = new MockListener();
		final OSGiConnectorTransport ct = new OSGiConnectorTransport(listener,
				connector.getBundleContext());

		final Message msg = new MockMessage();

		try {
			final TransportAddress destination = new TransportAddress("org.ellenix.ConnectorBundle_1.0.0");
			msg.setDestinationAddress(destination);

			at.send(msg);
			// Gives delivery a short time before the listener is checked.
			Thread.sleep(100);
			assertTrue(listener.payload != null);
			assertTrue(listener.getLastSender().toString()
					.equals("[ osgi:org.ellenix.AgentBundle_1.0.0]"));
			// From here the same listener also receives what arrives at the agent side, and the
			// next assertion expects the connector as the last sender.
			at.registerReceiveCallBack(listener);
			ct.send(msg);
			assertTrue(listener.getLastSender().toString()
					.equals("[ osgi:org.ellenix.ConnectorBundle_1.0.0]"));
			framework.stop();
		} catch (final NullPointerException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} catch (final BundleException e) {
			e.printStackTrace();
		}

	}

	private void initiateBundles() {
		installedBundles = new LinkedList<Bundle>();

		try {
			installedBundles.add(systemContext.installBundle(pluginBase
					+ "org.eclipse.equinox.registry-3.12.600.jar"));
			installedBundles.add(systemContext.installBundle(pluginBase
					+ "org.eclipse.ecf.identity-3.10.0.jar"));
			installedBundles.add(systemContext.installBundle(pluginBase
					+ "org.eclipse.equinox.common-3.21.0.jar"));
			installedBundles.add(systemContext.installBundle(pluginBase
					+ "log4j-1.2.13.jar"));
			installedBundles.add(systemContext.installBundle(pluginBase
					+ "org.eclipse.equinox.transforms.hook-1.4.400.jar"));
			installedBundles.add(systemContext.installBundle(pluginBase
					+ "org.eclipse.equinox.weaving.hook-1.4.0.jar"));
			agent = systemContext.installBundle(pluginBase + "org.ellenix.AgentBundle_1.0.0.jar");
			installedBundles.add(agent);
			connector = systemContext.installBundle(pluginBase
					+ "org.ellenix.ConnectorBundle_1.0.0.jar");
			installedBundles.add(connector);
			// Starting begins only after every install, so bundles later in the list are already
			// present when an earlier one starts.
			for (Bundle bundle : installedBundles) {
				// fragments cannot be started
				if (bundle.getHeaders().get("Fragment-Host") == null)
					bundle.start();
			}
		} catch (final BundleException e) {
			e.printStackTrace();
		}

	}
}
