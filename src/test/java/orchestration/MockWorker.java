/*
 * Test double that records every message delivered on one channel, replies to each with a
 * completion message, and lets a test block until a message has arrived. receiveMessage appends to
 * the list and then notifies the shared mutex. waitForCompletion waits on that mutex only while
 * the list is still empty.
 */
package orchestration;

import java.util.ArrayList;
import java.util.List;

import org.fest.assertions.Assertions;
import org.fest.assertions.Fail;

import workerinterface.Worker;
import workerinterface.WorkerMessage;
import workerinterface.messages.MessageException;

public class MockWorker extends Worker {

    private String channelId;
    /**
     * Kept in arrival order and returned directly by getMessageBodies.
     */
    private List<WorkerMessage> messageBodies = new ArrayList<WorkerMessage>();

    final Object mutex = new Object();

    public MockWorker(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public String getChannelID() {
        return this.channelId;
    }

    public List<WorkerMessage> getMessageBodies() {
        return messageBodies;
    }

    @Override
    public void receiveMessage(WorkerMessage body) throws MessageException {
        try {
            // mark the message as completed, before a waiter can read it from the list
            body.setStatus(200);
            messageBodies.add(body);
            synchronized (mutex) {
                mutex.notify();
            }

            // The reply is sent after the message is recorded; a failed send fails the test
            // through the assertion.
            boolean status = sendCompleteMessage(body);
            Assertions.assertThat(status).as("Sending complete message failed").isTrue();

        } catch (MessageException e) {
            Fail.fail("MessageException", e);
        }
    }

    /**
     * Returns at once if a message is already recorded, otherwise after a notify or the timeout.
     * The caller must check the list to tell which.
     */
    public void waitForCompletion(long timeout) {
        synchronized (mutex) {
            try {
                if (messageBodies.size() == 0) {
                    mutex.wait(timeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
