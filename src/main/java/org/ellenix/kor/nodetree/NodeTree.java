/*
 * Holds nodes in a concurrent map keyed by well-formed address, each an immutable record of types,
 * readers, writers and value. Every address is first normalised by makeWellFormedAddress, so
 * "a/b/" and "/a//b" reach the same node. Reads go through readable, which resolves a trailing
 * /value and checks read rights, while setValue checks write rights and puts a new record.
 * getAvailableSubAddress walks an address upward until it meets a stored node, relying on the root
 * that the constructor inserts.
 */
package org.ellenix.kor.nodetree;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.kor.IKnowledgeObjectRegister;

/**
 * The tree of an agent's nodes, which serves as its knowledge object register. The root "/"
 * always exists, with no types.
 */
public class NodeTree implements IKnowledgeObjectRegister {

    /** The id that reads every node. */
    private static final String SYSTEM_ID = "system";

    /** The last part of an address that names the value of the node before it. */
    private static final String VALUE_SUFFIX = "/value";

    /**
     * A node: its types, the ids that may read and write it, and its value.
     */
    private record Node(List<String> types, List<String> readers, List<String> writers,
            String value) {
    }

    /** The nodes by their well-formed addresses. */
    private final Map<String, Node> nodes = new ConcurrentHashMap<String, Node>();

    /**
     * Creates a tree that holds only the root.
     */
    public NodeTree() {
        // The root must exist, because getAvailableSubAddress stops only when it meets a node and
        // every upward walk ends at "/".
        nodes.put("/", new Node(List.of(), List.of(), List.of(), null));
    }

    /**
     * Adds a node, or replaces the one at the address.
     * 
     * @param address
     *            the node's address
     * @param types
     *            its types
     * @param readers
     *            the ids that may read it
     * @param writers
     *            the ids that may write it
     * @param value
     *            its value, or null
     */
    public final void addNode(final String address, final List<String> types,
            final List<String> readers, final List<String> writers, final String value) {
        // Normalising here keeps stored keys in the same shape as lookups, and the lists are
        // stored as given.
        nodes.put(makeWellFormedAddress(address), new Node(types, readers, writers, value));
    }

    /**
     * Brings an address into its well-formed shape: one leading slash, and no trailing or doubled
     * ones.
     * 
     * @param address
     *            the address
     * @return the well-formed address, "/" for the root
     */
    public static String makeWellFormedAddress(final String address) {
        // Splitting on "/" and dropping empty parts removes leading, trailing and doubled slashes:
        // "a//b/" becomes "/a/b", and "" or "/" become "/".
        return "/" + Arrays.stream(address.split("/")).filter(part -> !part.isEmpty())
                .collect(Collectors.joining("/"));
    }

    /**
     * {@inheritDoc} Null and "" give the root.
     */
    @Override
    public final String getAvailableSubAddress(final String address) {
        String subAddress = makeWellFormedAddress(address == null ? "" : address);
        // Each step drops the last part. With nodes "/" and "/a", "/a/b/c" goes to "/a/b" and then
        // stops at "/a". A lone part such as "/x" cuts to "", which becomes "/", so the loop
        // always ends.
        while (!nodes.containsKey(subAddress)) {
            subAddress = makeWellFormedAddress(subAddress.substring(0,
                    subAddress.lastIndexOf('/')));
        }
        return subAddress;
    }

    @Override
    public final List<String> getTypes(final String address, final String id)
            throws NodeNotExistingException, NoPermissionException {
        // Never throws NodeLockedException, and a /value address gives the types of the node
        // before it.
        return readable(address, id).types();
    }

    @Override
    public final String get(final String address, final String id)
            throws NodeNotExistingException, NoPermissionException {
        // Returns null for a node added without a value.
        return readable(address, id).value();
    }

    @Override
    public final void setValue(final String address, final String id, final String value)
            throws NodeNotExistingException, NoPermissionException {
        // Unlike reads, no /value fallback and no system override apply here, so only an exact
        // node whose writers list the id is changed.
        final String wellFormed = makeWellFormedAddress(address);
        final Node node = nodes.get(wellFormed);
        if (node == null) {
            throw new NodeNotExistingException("No node at " + address);
        }
        if (!node.writers().contains(id)) {
            throw new NoPermissionException(id + " may not write " + address);
        }
        // Records are immutable, so the value is changed by putting a copy that keeps the types,
        // readers and writers.
        nodes.put(wellFormed, new Node(node.types(), node.readers(), node.writers(), value));
    }

    /**
     * Finds a node that the id may read. An address that is no node but ends in /value names the
     * node before it.
     * 
     * @param address
     *            the node's address
     * @param id
     *            the id that reads
     * @return the node
     * @throws NodeNotExistingException
     *             where there is no such node
     * @throws NoPermissionException
     *             where the id is neither among the node's readers nor the system
     */
    private Node readable(final String address, final String id)
            throws NodeNotExistingException, NoPermissionException {
        final String wellFormed = makeWellFormedAddress(address);
        Node node = nodes.get(wellFormed);
        // A stored node at "/a/value" wins; only when it is absent does "/a/value" fall back to
        // "/a".
        if (node == null && wellFormed.endsWith(VALUE_SUFFIX)) {
            node = nodes.get(makeWellFormedAddress(wellFormed.substring(0,
                    wellFormed.length() - VALUE_SUFFIX.length())));
        }
        if (node == null) {
            throw new NodeNotExistingException("No node at " + address);
        }
        // "system" passes for every node, even one whose readers list is empty.
        if (!SYSTEM_ID.equals(id) && !node.readers().contains(id)) {
            throw new NoPermissionException(id + " may not read " + address);
        }
        return node;
    }
}
