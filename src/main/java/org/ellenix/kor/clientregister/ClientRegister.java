/*
 * Keeps a thread-safe map from ids to transport addresses, where adding overwrites and lookups
 * answer membership or the address.
 */
package org.ellenix.kor.clientregister;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ellenix.transport.TransportAddress;

/**
 * The clients and services of an agent, with their transport addresses.
 */
public class ClientRegister {

    /** The transport address of each id. */
    private final Map<String, TransportAddress> addresses = new ConcurrentHashMap<String, TransportAddress>();

    /**
     * Adds an id, or gives it a new address.
     * 
     * @param id
     *            the id
     * @param address
     *            its transport address
     */
    public final void addClient(final String id, final TransportAddress address) {
        // A later call with the same id replaces the earlier address, and ConcurrentHashMap
        // rejects a null id or address with NullPointerException.
        addresses.put(id, address);
    }

    /**
     * @param id
     *            the id
     * @return whether the id is registered
     */
    public final boolean containsClient(final String id) {
        return addresses.containsKey(id);
    }

    /**
     * @param id
     *            the id
     * @return its transport address, or null where it is not registered
     */
    public final TransportAddress getTransportAddress(final String id) {
        // Returns null for an unregistered id, so containsClient tells absence apart before use.
        return addresses.get(id);
    }
}
