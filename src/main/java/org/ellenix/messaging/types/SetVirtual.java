/*
 * Asks a connector service to set a virtual object at an address to a string value, optionally
 * naming a user. Non-null fields serialize as escaped addr, value and usrId elements and are read
 * back from a map under the same keys. toString gives a separate, readable multi-line view that
 * also shows the response and error state inherited from Message.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This message asks a connector service to set the value of a virtual object.
 */
public class SetVirtual extends Message {
	private String address;
	private String value;
	private String userId;

	public final String getAddress() {
		return address;
	}

	public final void setAddress(final String newAddress) {
		this.address = newAddress;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(final String newValue) {
		this.value = newValue;
	}

	public final void setUserId(final String newUserId) {
		this.userId = newUserId;
	}

	public final String getUserId() {
		return userId;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		final StringBuilder result = new StringBuilder();

		if (address != null) {
			result.append("<addr>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</addr>");
		}

		if (value != null) {
			result.append("<value>");
			result.append(StringEscapeUtils.escapeXml(value));
			result.append("</value>");
		}

		if (userId != null) {
			result.append("<usrId>");
			result.append(StringEscapeUtils.escapeXml(userId));
			result.append("</usrId>");
		}

		return result.toString();

	}

	@Override
	public final void finishDeserializationFromHashMap(final Map<String, String> map) {
		// A null or empty map, like any absent key, keeps the current field values.
		if (map == null || map.size() < 1) {
			return;
		}

		if (map.containsKey("addr")) {
			this.address = map.get("addr");
		}

		if (map.containsKey("value")) {
			this.value = map.get("value");
		}

		if (map.containsKey("usrId")) {
			setUserId(map.get("usrId"));
		}
	}

	/**
	 * Builds the text without XML escaping and leaves out userId; a null field is appended as the
	 * word null, so an unset value yields <value>null</value>.
	 */
	@Override
	public final String toString() {
		final StringBuilder s = new StringBuilder();
		s.append("<message type=\"set\">\n");
		s.append("<response>");
		s.append(this.isResponse());
		s.append("</response>\n");
		s.append("<error>");
		s.append(this.isError());
		s.append("</error>\n");
		s.append("<errorMsg>");
		s.append(this.getErrorMessage());
		s.append("</errorMsg>\n");
		s.append("<address>");
		s.append(this.getAddress());
		s.append("</address>\n");
		s.append("<value>");
		s.append(this.getValue());
		s.append("</value>\n");
		s.append("</message>");
		return s.toString();

	}

}
