/*
 * Checks how addresses are normalised, how a path falls back to its nearest existing node, and how
 * the reader and writer lists are enforced on get and setValue.
 */
package org.ellenix.kor.nodetree;

import java.util.List;

import junit.framework.TestCase;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.junit.Test;

/**
 * The rules of the node tree that the workers rest on.
 */
public class TestNodeTree extends TestCase {

    @Test
    public void testAddresses() {
        // Repeated slashes collapse into one, a trailing slash is dropped, and a leading slash is
        // added.
        assertEquals("/a/b", NodeTree.makeWellFormedAddress("a//b/"));
        assertEquals("/", NodeTree.makeWellFormedAddress("//"));

        final NodeTree tree = new NodeTree();
        tree.addNode("/a", List.of(), List.of(), List.of(), null);
        tree.addNode("/a/b/c", List.of(), List.of(), List.of(), null);
        // /a/b is not a node itself, so its nearest existing ancestor /a comes back; with no match
        // at all, or with null, the root comes back.
        assertEquals("/a", tree.getAvailableSubAddress("/a/b"));
        assertEquals("/a/b/c", tree.getAvailableSubAddress("/a/b/c/d/"));
        assertEquals("/", tree.getAvailableSubAddress("/x/a"));
        assertEquals("/", tree.getAvailableSubAddress(null));
    }

    @Test
    public void testPermissions() throws Exception {
        final NodeTree tree = new NodeTree();
        tree.addNode("/a", List.of("/type"), List.of("reader"), List.of("writer"), "v");
        // A path ending in /value reads the node's value, and the caller system may read although
        // it is on neither list.
        assertEquals("v", tree.get("/a/value", "system"));
        assertEquals(List.of("/type"), tree.getTypes("/a", "reader"));
        try {
            tree.get("/a", "writer");
            fail("a writer that is no reader read");
        } catch (final NoPermissionException e) {
            assertNotNull(e.getMessage());
        }
        try {
            tree.setValue("/a", "reader", "w");
            fail("a reader that is no writer wrote");
        } catch (final NoPermissionException e) {
            // The refused write must leave the old value in place.
            assertEquals("v", tree.get("/a", "reader"));
        }
        try {
            tree.setValue("/b", "writer", "w");
            fail("wrote a node that does not exist");
        } catch (final NodeNotExistingException e) {
            assertNotNull(e.getMessage());
        }
    }
}
