/*
 * Handles one set request per worker. setTask stores the message, and run either forwards it to
 * the service behind a virtual node or writes the value into the knowledge object register and
 * sends a reply through the dispatcher. The routing part matches the get worker step for step,
 * including the serviceId read under the virtual node and the choice between client and agent
 * register. The stored value is XML-escaped first, and register failures are mapped to error codes
 * on the reply. setTask must be called before run, since msg starts out null.
 */
package org.ellenix.worker.getset;

import org.apache.commons.lang3.StringEscapeUtils;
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
import org.ellenix.messaging.types.SetVirtual;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SetKnowledgeWorker answers set requests to the KOr.
 */
public class SetKnowledgeWorker implements Worker {

    /** The stored message. */
    private SetVirtual msg;

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(SetKnowledgeWorker.class);

    /** The parent. */
    private final IWorkerDispatcher parent;

    /** The local agent register. */
    private final AgentRegister ar;

    /** The local client register. */
    private final ClientRegister cr;

    /** The local knowledge object register. */
    private final IKnowledgeObjectRegister kor;

    /**
     * Instantiates a new set knowledge worker.
     * 
     * @param dispatcher
     *            The dispatcher specifying the parent dispatcher
     * @param myKor
     *            The local knowledge object register
     * @param myRegister
     *            the agent register
     * @param registry
     *            The local client register
     */
    public SetKnowledgeWorker(final IWorkerDispatcher dispatcher,
            final AgentRegister myRegister, final ClientRegister registry,
            final IKnowledgeObjectRegister myKor) {
        this.parent = dispatcher;
        this.ar = myRegister;
        this.cr = registry;
        this.kor = myKor;
    }

    @Override
    public final void run() {
        // Without a prior setTask, msg is null and handleRequest fails with a NullPointerException
        // before any reply exists.
        handleRequest();
    }

    /**
     * Handles a set request.
     */
    private void handleRequest() {
        final String address = this.msg.getAddress();

        final SetVirtual response;
        try {
            // A failure to create the reply, including a result that is not a SetVirtual, is only
            // logged and the request is dropped with no reply to the sender.
            response = (SetVirtual) this.msg.createResponseMessage();
        } catch (final Exception e) {
            SetKnowledgeWorker.LOGGER.debug(
                    "Cannot create response message {}", e.getMessage());
            return;
        }

        try {

            // The virtual-node check uses "system" as the access id and runs before the address is
            // validated, so a forwarded set bypasses the requester's permission check here.
            final String amIVirtual = this.kor.getAvailableSubAddress(address);
            if (this.kor.getTypes(amIVirtual, "system").contains(
                    "/system/virtualNode")) {
                final String serviceId = this.kor.get(amIVirtual
                        + "/serviceId/value", "system");

                LOGGER.debug(
                        "Calling virtual node at {} ({}) with full address {}.",
                        amIVirtual, serviceId, address);
                TransportAddress serviceTransportAddress;
                // Client register first, then agent register; a service id in neither ends as a
                // NodeNotExistingException reply naming the virtual node.
                if (cr.containsClient(serviceId)) {
                    serviceTransportAddress = cr.getTransportAddress(serviceId);
                } else if (ar.containsClient(serviceId)) {
                    serviceTransportAddress = ar.getTransportAddress(serviceId);
                } else {
                    throw new NodeNotExistingException("No service " + serviceId
                            + " serves the virtual node " + amIVirtual);
                }

                // For my id agent1 and service id svc the destination becomes
                // makeWellFormedAddress("agent1/svc"); an id already starting with the well-formed
                // agent1 is kept.
                String destinationId = NodeTree
                        .makeWellFormedAddress(serviceId);
                if (!destinationId.startsWith(NodeTree
                        .makeWellFormedAddress(ar.getMyId()))) {
                    destinationId = NodeTree.makeWellFormedAddress(ar.getMyId()
                            + "/" + serviceId);
                }
                // The original message is readdressed and sent, with this agent's transport
                // address as source, and the return means no reply is built here.
                msg.setDestinationId(destinationId);
                msg.setDestinationAddress(serviceTransportAddress);
                msg.setSourceAddress(ar.getTransportAddress(ar.getMyId()));
                LOGGER.debug("Forwarding virtual set-request from {} to {}",
                        msg.getSourceId(), msg.getDestinationId());
                parent.send(msg);
                return;
            }
            // A null or empty address flags the reply with RequiredDataMissingException, and the
            // isError check below then skips the write.
            if (this.msg.getAddress() == null
                    || this.msg.getAddress().equals("")) {
                response.setError(true);
                response.setErrorCodeMajor(VslExceptionFactory
                        .getMajorCode(RequiredDataMissingException.class));
                response.setErrorCodeMinor(VslExceptionFactory
                        .getMinorCode(RequiredDataMissingException.class));
                response.setErrorMessage("Requested address was null or empty.");

                SetKnowledgeWorker.LOGGER
                        .debug("Requested address was null or empty.");

            }

            if (!response.isError()) {
                // try to get the local client id or if not set use normal id
                final String id;
                // A non-empty access id is preferred; otherwise the source id is used as the
                // identity for the write.
                if ((this.msg.getAccessId() == null)
                        || this.msg.getAccessId().isEmpty()) {
                    id = this.msg.getSourceId();
                } else {
                    id = this.msg.getAccessId();
                }

                // escape the value as XML before storing it
                final String value = StringEscapeUtils.escapeXml(this.msg
                        .getValue());

                // escapeXml turns "a<b" into "a&lt;b" and "&" into "&amp;" before storing; a
                // successful reply carries no value, and its error fields stay as
                // createResponseMessage left them.
                this.kor.setValue(this.msg.getAddress(), id, value);
            }
        } catch (final NodeNotExistingException e) {
            // Only these three register exceptions become error replies; any other runtime
            // exception escapes run without a reply.
            SetKnowledgeWorker.LOGGER.debug(
                    "Could not set value, requested address doesn't exist: {}",
                    e.getMessage());
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeNotExistingException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeNotExistingException.class));

            // TODO: escape the address string
            response.setErrorMessage("Could not set value, invalid/unknown address specified: "
                    + this.msg.getAddress());

        } catch (final NodeLockedException e) {
            SetKnowledgeWorker.LOGGER.debug(
                    "Could not set value, node was locked: {}", e.getMessage());
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NodeLockedException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NodeLockedException.class));
            response.setErrorMessage("Could not set value, the node "
                    + this.msg.getAddress() + " is locked");
        } catch (final NoPermissionException e) {
            SetKnowledgeWorker.LOGGER
                    .debug("Could not set value, no permission to write the address {} : {}",
                            this.msg.getAddress(),
                            e.getMessage());
            response.setError(true);
            response.setErrorCodeMajor(VslExceptionFactory
                    .getMajorCode(NoPermissionException.class));
            response.setErrorCodeMinor(VslExceptionFactory
                    .getMinorCode(NoPermissionException.class));
            // Unlike the other two cases, this message omits the address, which appears only in
            // the debug log above.
            response.setErrorMessage("Could not set value, permission to write at the specified address was denied");

        }
        SetKnowledgeWorker.LOGGER
                .trace("Set-request processed, sending response");
        // Every path reaching here sends exactly one reply marked as a response.
        response.setResponse(true);
        this.parent.send(response);

    }

    @Override
    public final void setTask(final Message task) {
        // A null task fails the instanceof test and then throws a NullPointerException from
        // task.getClass().
        if (task instanceof SetVirtual) {
            this.msg = (SetVirtual) task;
        } else {
            throw new IllegalArgumentException(
                    "Worker got unsupported task class: " + task.getClass());
        }
    }
}
