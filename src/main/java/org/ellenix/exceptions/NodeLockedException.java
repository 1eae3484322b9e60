/*
 * Checked exception signalling that a node is locked, carrying only a message.
 */
package org.ellenix.exceptions;

/**
 * The node is locked.
 */
public class NodeLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what happened
     */
    public NodeLockedException(final String message) {
        super(message);
    }
}
