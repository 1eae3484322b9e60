/*
 * Maps each of the four exception classes to a fixed pair of error codes, major then minor, for a
 * response to carry. For example, NodeLockedException yields 4 and 23.
 */
package org.ellenix.exceptions;

import java.util.Map;

/**
 * Gives the error codes that a response carries for each exception.
 */
public final class VslExceptionFactory {

    /** The major and minor code of each exception. */
    private static final Map<Class<? extends Exception>, int[]> CODES = Map.of(
            RequiredDataMissingException.class, new int[] { 4, 0 },
            NoPermissionException.class, new int[] { 4, 3 },
            NodeNotExistingException.class, new int[] { 4, 4 },
            NodeLockedException.class, new int[] { 4, 23 });

    private VslExceptionFactory() {
    }

    /**
     * @param exception
     *            the exception's class
     * @return its major error code
     */
    public static int getMajorCode(final Class<? extends Exception> exception) {
        // Lookup is by exact class, so a subclass or any unlisted class finds no entry, and the
        // array access then throws NullPointerException.
        return CODES.get(exception)[0];
    }

    /**
     * @param exception
     *            the exception's class
     * @return its minor error code
     */
    public static int getMinorCode(final Class<? extends Exception> exception) {
        return CODES.get(exception)[1];
    }
}
