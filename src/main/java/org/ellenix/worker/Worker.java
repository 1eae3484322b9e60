package org.ellenix.worker;

import org.ellenix.messaging.Message;

/**
 * A worker handles one message, given by {@link #setTask(Message)}, when it runs.
 */
public interface Worker extends Runnable {

    /**
     * Sets the message to be handled.
     * 
     * @param task
     *            the message
     * @throws IllegalArgumentException
     *             where the worker does not handle the message's class
     */
    void setTask(Message task);
}
