/*
 * Asks a connector service for a virtual object by address, optionally with a knowledge string and
 * a user id. The fields serialize to reqAddr, knowledge and usrId elements, skipping nulls, and
 * finishDeserializationFromHashMap reads the same keys back through the setters.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ellenix.messaging.Message;

/**
 * This message asks a connector service to retrieve a virtual object.
 */
public class GetVirtual extends Message {
	/**
	 * Address and knowledge start empty rather than null, so a fresh instance emits
	 * <reqAddr></reqAddr><knowledge></knowledge>, while userId is left out until it is set.
	 */
	private String address = "";
	private String knowledge = "";
	private String userId;

	public GetVirtual() {
		super();
	}

	public GetVirtual(final String address) {
		// Runs the no-argument constructor first, then replaces the empty default address.
		this();
		this.address = address;
	}

	public final void setAddress(final String newAddress) {
		this.address = newAddress;
	}

	public final String getAddress() {
		return address;
	}

	public final void setKnowledge(final String newKnowledge) {
		this.knowledge = newKnowledge;
	}

	public final String getKnowledge() {
		return knowledge;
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
			result.append("<reqAddr>");
			result.append(StringEscapeUtils.escapeXml(address));
			result.append("</reqAddr>");
		}

		if (knowledge != null) {
			result.append("<knowledge>");
			result.append(StringEscapeUtils.escapeXml(knowledge));
			result.append("</knowledge>");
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

		if (map.containsKey("reqAddr")) {
			setAddress(map.get("reqAddr"));
		}

		if (map.containsKey("knowledge")) {
			setKnowledge(map.get("knowledge"));
		}

		if (map.containsKey("usrId")) {
			setUserId(map.get("usrId"));
		}
	}

}
