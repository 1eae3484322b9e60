/*
 * Checked exception signalling that an id may not read or write a node, carrying only a message.
 */
package org.ellenix.exceptions;

/**
 * The id may not read or write the node.
 */
public class NoPermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what happened
     */
    public NoPermissionException(final String message) {
        super(message);
    }
}
