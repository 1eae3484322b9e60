/*
 * Base class for every message. It holds routing ids, transport addresses, the response flag and
 * error codes, and converts to and from a flat XML element. toXML writes a message element whose
 * type attribute is the concrete class name, followed by the common fields and the subclass's own
 * elements. fromXML loads that class, creates it with its no-argument constructor, fills the
 * common fields from the child elements and then hands the same tag-to-text map to the subclass.
 */
package org.ellenix.messaging;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.transport.TransportAddress;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The base of all message types. It holds the fields that every message carries, and writes and
 * reads a message as XML: a message element named by its type, with the common fields and then
 * the type's own content as child elements.
 */
public abstract class Message {
	private String sourceId;
	private String destinationId;
	private String accessId;
	private TransportAddress sourceAddress;
	/**
	 * Never written by toXML, so a message read by fromXML has none until the receiver sets one.
	 */
	private TransportAddress destinationAddress;
	private boolean response;
	private boolean error;
	private int errorCodeMajor;
	private int errorCodeMinor;
	private String errorMessage;

	/**
	 * Writes the fields of the message type as XML elements, whose tags differ from the common
	 * ones.
	 * 
	 * @return the type's own elements, or an empty string
	 */
	public abstract String getTypeSpecificContentAsXML();

	/**
	 * Sets the fields of the message type from the child elements of a message read as XML.
	 * 
	 * @param map
	 *            every child element's tag and its text
	 */
	public abstract void finishDeserializationFromHashMap(Map<String, String> map);

	/**
	 * Creates the response to this message: a new message of the same class, addressed back to
	 * this message's sender.
	 * 
	 * @return the empty response
	 * @throws ReflectiveOperationException
	 *             where the class cannot be created with its constructor without arguments
	 */
	public final Message createResponseMessage() throws ReflectiveOperationException {
		// Needs an accessible no-argument constructor on the concrete class.
		final Message result = getClass().getDeclaredConstructor().newInstance();
		// Swaps the ids and aims the reply at the original source address. The response flag,
		// access id and error fields stay at their defaults, so setResponse(true) is still needed
		// for isResponse to report a reply.
		result.destinationId = sourceId;
		result.destinationAddress = sourceAddress;
		result.sourceId = destinationId;
		return result;
	}

	/**
	 * Writes this message as XML, the form in which the transports carry it.
	 * 
	 * @return the message element with the common fields and the type's own content
	 */
	public final String toXML() {
		final StringBuilder sb = new StringBuilder();
		// The full class name is what fromXML loads, so sender and receiver need the same class
		// under the same name.
		sb.append("<message type=\"").append(getClass().getName()).append("\">");
		// Null fields are omitted, and fromXML reads a missing tag back as null, false or 0.
		appendElement(sb, "srcId", sourceId);
		appendElement(sb, "dstId", destinationId);
		appendElement(sb, "accessId", accessId);
		appendElement(sb, "srcAddr", sourceAddress == null ? null : sourceAddress.toString());
		appendElement(sb, "response", String.valueOf(response));
		appendElement(sb, "error", String.valueOf(error));
		appendElement(sb, "errMajor", String.valueOf(errorCodeMajor));
		appendElement(sb, "errMinor", String.valueOf(errorCodeMinor));
		appendElement(sb, "errorMsg", errorMessage);
		// Subclass content is appended without escaping, so subclasses escape their own text and
		// avoid the common tags, since all tags share one map on reading.
		sb.append(getTypeSpecificContentAsXML());
		sb.append("</message>");
		return sb.toString();
	}

	private static void appendElement(final StringBuilder sb, final String tag, final String text) {
		if (text != null) {
			// Escaping keeps characters such as < and & in ids or error text from breaking the
			// XML.
			sb.append('<').append(tag).append('>').append(StringEscapeUtils.escapeXml(text))
					.append("</").append(tag).append('>');
		}
	}

	/**
	 * Reads a message written by {@link #toXML()}.
	 * 
	 * @param xml
	 *            the message element
	 * @return a message of the type that the element names
	 * @throws IllegalArgumentException
	 *             where the text is no message
	 */
	public static Message fromXML(final String xml) {
		try {
			final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			// Passing false loads the class without initialising it before asSubclass rejects any
			// class that is not a Message.
			final Message message = Class
					.forName(root.getAttribute("type"), false, Message.class.getClassLoader())
					.asSubclass(Message.class).getDeclaredConstructor().newInstance();
			final Map<String, String> map = new HashMap<String, String>();
			// Only direct child elements count, each by its full text content, and if a tag
			// repeats the last one wins.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					map.put(n.getNodeName(), n.getTextContent());
				}
			}
			message.sourceId = map.get("srcId");
			message.destinationId = map.get("dstId");
			message.accessId = map.get("accessId");
			if (map.containsKey("srcAddr")) {
				// A TCP host is resolved again here, so an unknown host makes the whole message
				// unreadable.
				message.sourceAddress = TransportAddress.fromString(map.get("srcAddr"));
			}
			// parseBoolean yields false for an absent or misspelled value.
			message.response = Boolean.parseBoolean(map.get("response"));
			message.error = Boolean.parseBoolean(map.get("error"));
			// Absent codes default to 0, while non-numeric text throws and the message is
			// rejected.
			message.errorCodeMajor = Integer.parseInt(map.getOrDefault("errMajor", "0"));
			message.errorCodeMinor = Integer.parseInt(map.getOrDefault("errMinor", "0"));
			message.errorMessage = map.get("errorMsg");
			// The subclass sees the common tags as well as its own.
			message.finishDeserializationFromHashMap(map);
			return message;
		} catch (final Exception e) {
			throw new IllegalArgumentException("Cannot read message: " + e.getMessage(), e);
		}
	}

	public final String getSourceId() {
		return sourceId;
	}

	public final void setSourceId(final String newSourceId) {
		this.sourceId = newSourceId;
	}

	public final String getDestinationId() {
		return destinationId;
	}

	public final void setDestinationId(final String newDestinationId) {
		this.destinationId = newDestinationId;
	}

	public final String getAccessId() {
		return accessId;
	}

	public final void setAccessId(final String newAccessId) {
		this.accessId = newAccessId;
	}

	public final TransportAddress getSourceAddress() {
		return sourceAddress;
	}

	public final void setSourceAddress(final TransportAddress newSourceAddress) {
		this.sourceAddress = newSourceAddress;
	}

	public final TransportAddress getDestinationAddress() {
		return destinationAddress;
	}

	public final void setDestinationAddress(final TransportAddress newDestinationAddress) {
		this.destinationAddress = newDestinationAddress;
	}

	public final boolean isResponse() {
		return response;
	}

	public final void setResponse(final boolean isResponse) {
		this.response = isResponse;
	}

	public final boolean isError() {
		return error;
	}

	public final void setError(final boolean isError) {
		this.error = isError;
	}

	public final int getErrorCodeMajor() {
		return errorCodeMajor;
	}

	public final void setErrorCodeMajor(final int code) {
		this.errorCodeMajor = code;
	}

	public final int getErrorCodeMinor() {
		return errorCodeMinor;
	}

	public final void setErrorCodeMinor(final int code) {
		this.errorCodeMinor = code;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final void setErrorMessage(final String newErrorMessage) {
		this.errorMessage = newErrorMessage;
	}

}
