/*
 * Answers one get request per worker. setTask stores the message, and run builds a reply, reads
 * the knowledge from the knowledge object register and sends the reply through the dispatcher. If
 * the requested address lies under a node typed /system/virtualNode, the original request is
 * readdressed to the service that owns that node and handed to the dispatcher, and no reply is
 * produced here. Failures from the register become error codes and a message on the reply rather
 * than thrown exceptions. Each worker holds one message, so setTask must be called before run.
 */
package org.ellenix.worker.getset;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.GetVirtual;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class GetKnowledgeWorker uses the knowledge object register to retrieve
 * knowledge and answers to get requests.
 * 
 */
public class GetKnowledgeWorker implements Worker {

    /** The message to be processed. */
    private GetVirtual msg;

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(GetKnowledgeWorker.class);

    /** The parent. */
    private final IWorkerDispatcher parent;

    /** The local agent register. */
    private final AgentRegister ar;

    /** The local client register. */
    private final ClientRegister cr;

    /** The local knowledge object register. */
    private final IKnowledgeObjectRegister kor;

    /**
     * Generates a new GetKnowledgeWorker with a dispatcher, agent register,
     * client register and the local knowledge object register.
     * 
     * @param dispatcher
     *            The dispatcher specifying the parent dispatcher to send back
     *            the response
     * @param register
     *            The agent register
     * @param myKor
     *            The knowledge object register
     * @param cRegister
     *            The local client register
     */
    public GetKnowledgeWorker(final IWorkerDispatcher dispatcher,
            final AgentRegister register, final IKnowledgeObjectRegister myKor,
            final ClientRegister cRegister) {
        this.parent = dispatcher;
        this.ar = register;
        this.cr = cRegister;
        this.kor = myKor;
    }

    /**
     * run relies on setTask having stored a message; without it msg is null and handleRequest
     * fails with a NullPointerException on its first line.
     */
    @Override
    public final void run() {
        handleRequest();
    }

    /**
     * Handles a get request message: Validates if the address exists, if the
     * user has permission to get it and returns the requested knowledge.
     */
    private void handleRequest() {

        final String address = this.msg.getAddress();

        final GetVirtual response;
        try {
            // If the reply cannot be created or is not a GetVirtual, the cast failure is caught
            // here as well and the request is dropped with only a debug log, so the sender
            // receives no reply at all.
            response = (GetVirtual) this.msg.createResponseMessage();

        } catch (final Exception e) {
            GetKnowledgeWorker.LOGGER.debug(
                    "Cannot create response message {}", e.getMessage());
            return;
        }
        try {
            // The virtual-node check runs before the null/empty check below, so the raw address
            // reaches the register first; the type lookup and the serviceId read both use "system"
            // as the access id instead of the requester's id.
            final String amIVirtual = this.kor.getAvailableSubAddress(address);
            if (this.kor.getTypes(amIVirtual, "system").contains(
                    "/system/virtualNode")) {
                final String serviceId = this.kor.get(amIVirtual
                        + "/serviceId/value", "system");

                LOGGER.debug(
                        "Calling virtual node at {} ({}) with full address {}.",
                        amIVirtual, serviceId, address);
                TransportAddress serviceTransportAddress;
                // The local client register is checked before the agent register, so a service id
                // known to both resolves to the client's transport address; an id known to neither
                // ends as a NodeNotExistingException reply.
                if (cr.containsClient(serviceId)) {
                    serviceTransportAddress = cr.getTransportAddress(serviceId);
                } else if (ar.containsClient(serviceId)) {
                    serviceTransportAddress = ar.getTransportAddress(serviceId);
                } else {
                    throw new NodeNotExistingException("No service " + serviceId
                            + " serves the virtual node " + amIVirtual);
                }
                // Service ids not already under this agent's id get that id as a prefix: with my
                // id agent1 and service id svc the destination becomes
                // makeWellFormedAddress("agent1/svc"), while a service id that already starts with
                // the well-formed agent1 stays as it is.
                String destinationId = NodeTree
                        .makeWellFormedAddress(serviceId);
                if (!destinationId.startsWith(NodeTree
                        .makeWellFormedAddress(ar.getMyId()))) {
                    destinationId = NodeTree.makeWellFormedAddress(ar.getMyId()
                            + "/" + serviceId);
                }
                // The incoming message itself, not the reply, is rewritten and sent on, with this
                // agent's own transport address as its source; the return skips the reply so the
                // service answers the requester.
                msg.setDestinationId(destinationId);
                msg.setDestinationAddress(serviceTransportAddress);
                msg.setSourceAddress(ar.getTransportAddress(ar.getMyId()));
                LOGGER.debug(
                        "Forwarding virtual get-request for address {} from {} to {}",
                        address, msg.getSourceId(), msg.getDestinationId());
                parent.send(msg);
                return;
            }
            // Only reached for non-virtual addresses; a null or empty address marks the reply as a
            // RequiredDataMissingException error, which the isError check below uses to skip the
            // read.
            if (this.msg.getAddress() == null
                    || this.msg.getAddress().equals("")) {
                response.setError(true);
                response.setErrorCodeMajor(VslExceptionFactory
                        .getMajorCode(RequiredDataMissingException.class));
                response.setErrorCodeMinor(VslExceptionFactory
                        .getMinorCode(RequiredDataMissingException.class));
                response.setErrorMessage("Requested address was null or empty.");

                GetKnowledgeWorker.LOGGER
                        .debug("Requested address was null or empty.");

            }

            if (!response.isError()) {
                // try to get the local client id or if not set use normal id
                final String id;
                // The access id wins when present; a null or empty access id such as "" falls back
                // to the source id, and the chosen id is what the register is asked to read with.
                if ((this.msg.getAccessId() == null)
                        || this.msg.getAccessId().isEmpty()) {
                    id = this.msg.getSourceId();
                } else {
                    id = this.msg.getAccessId();
                }
                final String knowledge = this.kor.get(this.msg.getAddress(), id);

                response.setKnowledge(knowledge);
                GetKnowledgeWorker.LOGGER.debug("Result of get: '{}'",
                        knowledge);
                response.setError(false);
            }
        } catch (final NodeNotExistingException e) {
            // Only these three register exceptions become error replies; any other runtime
            // exception escapes run and no reply is sent.
            GetKnowledgeWorker.LOGGER.debug(
                    "The requested node does not exists: {}", e.getMessage());
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeNotExistingException.class));
            // TODO: escape the address string
            response.setErrorMessage("Invalid/unknown address: "
                    + this.msg.getAddress());
        } catch (final NoPermissionException e) {
            GetKnowledgeWorker.LOGGER.debug(
                    "No permission to read the requested node: {}",
                    e.getMessage());
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NoPermissionException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NoPermissionException.class));
            response.setErrorMessage("No permission to read address: "
                    + this.msg.getAddress());
        } catch (final NodeLockedException e) {
            GetKnowledgeWorker.LOGGER.debug(
                    "Cannot access the node because it is locked: {}",
                    e.getMessage());
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeLockedException.class));
            response.setErrorMessage("Cannot access the node because it is locked: "
                    + this.msg.getAddress());
        }

        GetKnowledgeWorker.LOGGER
                .debug("Get-request processed, sending response");
        // Every path that reaches this point, error or not, sends exactly one reply marked as a
        // response.
        response.setResponse(true);
        this.parent.send(response);

    }

    @Override
    public final void setTask(final Message task) {
        // A null task fails the instanceof test and then throws a NullPointerException from
        // task.getClass() instead of the IllegalArgumentException.
        if (task instanceof GetVirtual) {
            this.msg = (GetVirtual) task;
        } else {
            throw new IllegalArgumentException(
                    "Worker got unsupported task class: " + task.getClass());
        }

    }
}
