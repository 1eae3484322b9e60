package org.ellenix.kor.nodetree;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The tree of an agent's nodes.
 */
public class NodeTree {

    /**
     * Brings an address into its well-formed shape: one leading slash, and no trailing or doubled
     * ones.
     * 
     * @param address
     *            the address
     * @return the well-formed address, "/" for the root
     */
    public static String makeWellFormedAddress(final String address) {
        return "/" + Arrays.stream(address.split("/")).filter(part -> !part.isEmpty())
                .collect(Collectors.joining("/"));
    }
}
