package org.ellenix.kor;

import java.util.List;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;

/**
 * The knowledge object register holds the nodes of an agent, with their types, readers, writers
 * and values.
 */
public interface IKnowledgeObjectRegister {

    /**
     * Finds the node that holds an address.
     * 
     * @param address
     *            the address
     * @return the longest leading part of the address that is a node
     */
    String getAvailableSubAddress(String address);

    /**
     * @param address
     *            the node's address
     * @param id
     *            the id that reads
     * @return the node's types
     * @throws NodeNotExistingException
     *             where there is no such node
     * @throws NoPermissionException
     *             where the id may not read the node
     * @throws NodeLockedException
     *             where the node is locked
     */
    List<String> getTypes(String address, String id) throws NodeNotExistingException,
            NoPermissionException, NodeLockedException;

    /**
     * @param address
     *            the node's address
     * @param id
     *            the id that reads
     * @return the node's value
     * @throws NodeNotExistingException
     *             where there is no such node
     * @throws NoPermissionException
     *             where the id may not read the node
     * @throws NodeLockedException
     *             where the node is locked
     */
    String get(String address, String id) throws NodeNotExistingException,
            NoPermissionException, NodeLockedException;

    /**
     * @param address
     *            the node's address
     * @param id
     *            the id that writes
     * @param value
     *            the new value
     * @throws NodeNotExistingException
     *             where there is no such node
     * @throws NoPermissionException
     *             where the id may not write the node
     * @throws NodeLockedException
     *             where the node is locked
     */
    void setValue(String address, String id, String value) throws NodeNotExistingException,
            NoPermissionException, NodeLockedException;
}
