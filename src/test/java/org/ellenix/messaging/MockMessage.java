/*
 * Leaves both per-type serialization hooks empty, so a test gets a message that carries only the
 * common fields.
 */
package org.ellenix.messaging;

import java.util.Map;

/**
 * A message with no content of its own.
 */
public class MockMessage extends Message {

	@Override
	public String getTypeSpecificContentAsXML() {
		return "";
	}

	@Override
	public void finishDeserializationFromHashMap(final Map<String, String> map) {
	}
}
