/*
 * Round-trips messages through toXML and fromXML. It checks that the concrete class, the routing
 * and error fields and each type's own fields come back intact, including text with XML-special
 * characters and bytes across the full signed range. It also checks that createResponseMessage
 * swaps source and destination, and that fromXML rejects a class that is no message as well as
 * input that is never closed.
 */
package org.ellenix.messaging;

import java.net.InetAddress;
import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.messaging.types.GetBinary;
import org.ellenix.messaging.types.GetVirtual;
import org.ellenix.messaging.types.SetBinary;
import org.ellenix.messaging.types.SetVirtual;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

/**
 * Messages written as XML and read back.
 */
public class TestMessage extends TestCase {

	@Test
	public void testResponseTravelsBack() throws Exception {
		final GetVirtual request = new GetVirtual("/agent/node");
		request.setSourceId("client");
		request.setDestinationId("/agent");
		request.setSourceAddress(new TransportAddress(InetAddress.getLoopbackAddress(), 4000));
		final Message response = request.createResponseMessage();
		// The response reuses the request's source address object as its destination; it is not a
		// copy.
		assertSame(request.getSourceAddress(), response.getDestinationAddress());
		response.setSourceAddress(new TransportAddress(InetAddress.getLoopbackAddress(), 5000));
		response.setAccessId("reader");
		response.setResponse(true);
		response.setError(true);
		response.setErrorCodeMajor(4);
		response.setErrorCodeMinor(23);
		response.setErrorMessage("locked <node> & more");

		final Message read = Message.fromXML(response.toXML());
		assertSame(GetVirtual.class, read.getClass());
		// createResponseMessage swapped the ids, so the request's source client is now the
		// destination.
		assertEquals("client", read.getDestinationId());
		assertEquals("/agent", read.getSourceId());
		assertEquals("reader", read.getAccessId());
		// The string form of a TransportAddress, as pinned here, has a leading space and a tcp:
		// prefix.
		assertEquals("[ tcp:127.0.0.1:5000]", read.getSourceAddress().toString());
		assertTrue(read.isResponse());
		assertTrue(read.isError());
		assertEquals(4, read.getErrorCodeMajor());
		assertEquals(23, read.getErrorCodeMinor());
		// Angle brackets and the ampersand in the error text come back exactly as they were set.
		assertEquals("locked <node> & more", read.getErrorMessage());
	}

	@Test
	public void testTypesKeepTheirFields() {
		// The address and the knowledge both hold characters that must be escaped in XML.
		final GetVirtual get = new GetVirtual("/a/<b>");
		get.setKnowledge("x & y");
		get.setUserId("user");
		final GetVirtual getRead = (GetVirtual) Message.fromXML(get.toXML());
		assertEquals("/a/<b>", getRead.getAddress());
		assertEquals("x & y", getRead.getKnowledge());
		assertEquals("user", getRead.getUserId());

		final SetVirtual set = new SetVirtual();
		set.setAddress("/a/b");
		set.setValue("\"quoted\" 'value'");
		set.setUserId("user");
		final SetVirtual setRead = (SetVirtual) Message.fromXML(set.toXML());
		assertEquals("/a/b", setRead.getAddress());
		assertEquals("\"quoted\" 'value'", setRead.getValue());
		assertEquals("user", setRead.getUserId());

		// The bytes include 0, -1, -128 and 127, so the round trip must keep both ends of the
		// signed range.
		final byte[] bytes = { 0, -1, 60, 38, 127, -128 };
		final GetBinary getBinary = new GetBinary();
		getBinary.setAddress("/a/bin");
		getBinary.setResult(bytes);
		getBinary.setReturnAddress("/client/ret");
		getBinary.setUserId("user");
		final GetBinary getBinaryRead = (GetBinary) Message.fromXML(getBinary.toXML());
		assertEquals("/a/bin", getBinaryRead.getAddress());
		assertTrue(Arrays.equals(bytes, getBinaryRead.getResult()));
		assertEquals("/client/ret", getBinaryRead.getReturnAddress());
		assertEquals("user", getBinaryRead.getUserId());

		final SetBinary setBinary = new SetBinary();
		setBinary.setAddress("/a/bin");
		setBinary.setBinaryPayload(bytes);
		setBinary.setUserId("user");
		final SetBinary setBinaryRead = (SetBinary) Message.fromXML(setBinary.toXML());
		assertEquals("/a/bin", setBinaryRead.getAddress());
		assertTrue(Arrays.equals(bytes, setBinaryRead.getBinaryPayload()));
		assertEquals("user", setBinaryRead.getUserId());
	}

	@Test
	public void testRejectsWhatIsNoMessage() {
		// The first names a real class that is not a Message, and the second is never closed; both
		// must fail with IllegalArgumentException and no other exception.
		for (final String text : new String[] { "<message type=\"java.lang.String\"/>",
				"<message type=\"org.ellenix.messaging.types.GetVirtual\">" }) {
			try {
				Message.fromXML(text);
				fail("read " + text);
			} catch (final IllegalArgumentException e) {
				assertNotNull(e.getMessage());
			}
		}
	}
}
