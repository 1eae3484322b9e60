/*
 * Carries a peer address, a binary payload, a return address and a user id, both in requests and
 * in the replies that bring the data back. getTypeSpecificContentAsXML writes each non-null field
 * as an element (addr, data, retAddr, usrId). finishDeserializationFromHashMap reads the same
 * names back from a map, so the two methods must keep their tag names in step. Text fields are
 * XML-escaped, and the payload travels as Base64.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This message is used to retrieve binary data from a peer. It is used for requests as well as in
 * their replies to transport the data.
 */
public class GetBinary extends Message {
	private String address;
	/**
	 * Copied on both set and get, so no caller can change the array the message holds; both
	 * accessors throw NullPointerException when given or holding null.
	 */
	private byte[] result;
	private String returnAddress;
	private String userId;

	public final String getAddress() {
		return address;
	}

	public final void setAddress(final String newAddress) {
		this.address = newAddress;
	}

	public final byte[] getResult() {
		return result.clone();
	}

	public final void setResult(final byte[] newResult) {
		this.result = newResult.clone();
	}

	public final String getReturnAddress() {
		return returnAddress;
	}

	public final void setReturnAddress(final String returnAddress) {
		this.returnAddress = returnAddress;
	}

	public final String getUserId() {
		return userId;
	}

	public final void setUserId(final String newId) {
		this.userId = newId;
	}

	@Override
	public final String getTypeSpecificContentAsXML() {
		final StringBuilder sb = new StringBuilder();

		if (address != null) {
			sb.append("<addr>");
			sb.append(StringEscapeUtils.escapeXml(address));
			sb.append("</addr>");
		}

		if (result != null) {
			sb.append("<data>");
			// Base64 keeps raw bytes valid as element text; for example, the bytes 1, 2, 3 become
			// AQID.
			sb.append(DatatypeConverter.printBase64Binary(result));
			sb.append("</data>");
		}

		if (returnAddress != null) {
			sb.append("<retAddr>");
			sb.append(StringEscapeUtils.escapeXml(returnAddress));
			sb.append("</retAddr>");
		}

		if (userId != null) {
			sb.append("<usrId>");
			sb.append(StringEscapeUtils.escapeXml(userId));
			sb.append("</usrId>");
		}

		return sb.toString();
	}

	@Override
	public final void finishDeserializationFromHashMap(final Map<String, String> map) {
		// A null or empty map leaves every field as it was, and so does any absent key.
		if (map == null || map.size() < 1) {
			return;
		}

		if (map.containsKey("addr")) {
			this.address = map.get("addr");
		}

		if (map.containsKey("data")) {
			this.result = DatatypeConverter.parseBase64Binary(map.get("data"));
		}

		if (map.containsKey("retAddr")) {
			this.returnAddress = map.get("retAddr");
		}

		if (map.containsKey("usrId")) {
			this.userId = map.get("usrId");
		}
	}

}
