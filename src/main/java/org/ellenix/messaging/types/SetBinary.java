/*
 * Carries a binary payload to be written at an address, with an optional user id. Non-null fields
 * serialize as addr, data (Base64) and usrId elements. finishDeserializationFromHashMap restores
 * them from a map keyed by those names, and a null or empty map or an absent key leaves the fields
 * untouched.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This represents a message meant for binary data transmission.
 */
public class SetBinary extends Message {
	private String address;
	/**
	 * Held as a private copy: setBinaryPayload and getBinaryPayload both clone, and both throw
	 * NullPointerException on a null array.
	 */
	private byte[] binaryPayload;
	private String userId;

	public final String getAddress() {
		return address;
	}

	public final void setAddress(final String newAddress) {
		this.address = newAddress;
	}

	public final byte[] getBinaryPayload() {
		return binaryPayload.clone();
	}

	public final void setBinaryPayload(final byte[] newPayload) {
		this.binaryPayload = newPayload.clone();
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(final String newId) {
		this.userId = newId;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		final StringBuilder result = new StringBuilder();

		if (address != null) {
			result.append("<addr>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</addr>");
		}

		if (binaryPayload != null) {
			result.append("<data>");
			result.append(DatatypeConverter.printBase64Binary(binaryPayload));
			result.append("</data>");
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
		if (map == null || map.size() < 1) {
			return;
		}

		if (map.containsKey("addr")) {
			this.address = map.get("addr");
		}

		if (map.containsKey("data")) {
			// Decodes the Base64 text written by getTypeSpecificContentAsXML and assigns the
			// result directly rather than through the cloning setter.
			this.binaryPayload = DatatypeConverter.parseBase64Binary(map.get("data"));
		}

		if (map.containsKey("usrId")) {
			this.userId = map.get("usrId");
		}
	}

}
