/*
 * Extends the client register with this agent's own id, registered with its own address on
 * construction, so self and peers share one lookup.
 */
package org.ellenix.kor.clientregister;

import org.ellenix.transport.TransportAddress;

/**
 * This agent and its peer agents, with their transport addresses.
 */
public class AgentRegister extends ClientRegister {

    /** The id of this agent. */
    private final String myId;

    /**
     * @param id
     *            the id of this agent
     * @param address
     *            its own transport address
     */
    public AgentRegister(final String id, final TransportAddress address) {
        this.myId = id;
        // Lets getTransportAddress(getMyId()) find this agent's own address.
        addClient(id, address);
    }

    /**
     * @return the id of this agent
     */
    public final String getMyId() {
        return myId;
    }
}
