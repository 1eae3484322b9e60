/*
 * Checked exception signalling that no node exists at a requested address, carrying only a
 * message.
 */
package org.ellenix.exceptions;

/**
 * The node does not exist.
 */
public class NodeNotExistingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what happened
     */
    public NodeNotExistingException(final String message) {
        super(message);
    }
}
