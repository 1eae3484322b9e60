/*
 * Checked exception signalling that a request lacks required data, carrying only a message and no
 * cause.
 */
package org.ellenix.exceptions;

/**
 * A request lacks data it needs.
 */
public class RequiredDataMissingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what happened
     */
    public RequiredDataMissingException(final String message) {
        super(message);
    }
}
