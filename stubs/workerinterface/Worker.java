/*
 * Stand-in for the worker messaging library (not served by any registry): a worker consumes the
 * jobs of one channel's queue and replies to each job's submitter.
 */
package workerinterface;

import java.io.IOException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import workerinterface.messages.MessageException;

public abstract class Worker {

	private Channel channel;

	public abstract String getChannelID();

	public abstract void receiveMessage(WorkerMessage message) throws MessageException;

	/**
	 * Consumes the channel's queue: each job is reported to its submitter as in progress, then
	 * handed to receiveMessage.
	 */
	public void startListening() throws MessageException {
		try {
			channel = WorkerMessenger.connection().createChannel();
			channel.queueDeclare(getChannelID(), false, false, false, null);
			channel.basicConsume(getChannelID(), true, (consumerTag, delivery) -> {
				WorkerMessage message = WorkerMessage.fromJson(delivery.getBody());
				message.replyTo = delivery.getProperties().getReplyTo();
				try {
					reply(message, WorkerMessenger.PROGRESS);
					receiveMessage(message);
				} catch (MessageException e) {
					e.printStackTrace();
				}
			}, consumerTag -> { });
		} catch (Exception e) {
			throw new MessageException(e);
		}
	}

	/** Sends the message back to its submitter as the job's completion. */
	public boolean sendCompleteMessage(WorkerMessage message) throws MessageException {
		reply(message, WorkerMessenger.FINISHED);
		return true;
	}

	private synchronized void reply(WorkerMessage message, String type) throws MessageException {
		try {
			channel.basicPublish("", message.replyTo, new AMQP.BasicProperties.Builder().type(type).build(),
					message.toJson().getBytes(WorkerMessenger.UTF8));
		} catch (IOException e) {
			throw new MessageException(e);
		}
	}
}
