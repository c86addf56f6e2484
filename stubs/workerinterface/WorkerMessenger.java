/*
 * Stand-in for the worker messaging library (not served by any registry): submits jobs to the
 * workers' queues on RabbitMQ and routes the workers' replies back to the submitter's callbacks.
 */
package workerinterface;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import workerinterface.messages.MessageException;

public class WorkerMessenger {

	static final Charset UTF8 = Charset.forName("UTF-8");
	/** The AMQP type of a progress reply; any other reply is the job's completion. */
	static final String PROGRESS = "progress";
	static final String FINISHED = "finished";

	private static Connection connection;
	private static Channel publisher;
	private static String replyQueue;
	private static final Map<String, WorkFinishedCallback> finishedCallbacks = new ConcurrentHashMap<String, WorkFinishedCallback>();
	private static final Map<String, WorkStatusCallback> statusCallbacks = new ConcurrentHashMap<String, WorkStatusCallback>();

	static synchronized Connection connection() throws IOException, TimeoutException {
		if (connection == null) {
			Configuration conf = Configuration.get();
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(conf.getRmqAmqpHost());
			factory.setPort(Integer.parseInt(conf.getRmqAmqpPort()));
			factory.setVirtualHost(conf.getRmqAmqpVHost());
			factory.setUsername(conf.getRmqAmqpUserName());
			factory.setPassword(conf.getRmqAmqpPassword());
			connection = factory.newConnection();
		}
		return connection;
	}

	public static void submitJob(String channel, WorkerMessage message, WorkFinishedCallback finishedCallback, long delay) throws MessageException {
		submitJob(channel, message, finishedCallback, null, delay);
	}

	/**
	 * Publishes the message to the channel's queue after delay ms. Synchronized, since one AMQP
	 * channel publishes for every thread, callbacks included.
	 */
	public static synchronized void submitJob(String channel, WorkerMessage message, WorkFinishedCallback finishedCallback,
			WorkStatusCallback statusCallback, long delay) throws MessageException {
		String tag = message.getDeliveryTag();
		try {
			Thread.sleep(delay);
			if (publisher == null) {
				Channel replies = connection().createChannel();
				replyQueue = replies.queueDeclare().getQueue();
				replies.basicConsume(replyQueue, true, (consumerTag, delivery) -> reply(delivery), consumerTag -> { });
				publisher = connection().createChannel();
			}
			publisher.queueDeclare(channel, false, false, false, null);
			finishedCallbacks.put(tag, finishedCallback);
			if (statusCallback != null) {
				statusCallbacks.put(tag, statusCallback);
			}
			publisher.basicPublish("", channel, new AMQP.BasicProperties.Builder().replyTo(replyQueue).build(),
					message.toJson().getBytes(UTF8));
		} catch (Exception e) {
			finishedCallbacks.remove(tag);
			statusCallbacks.remove(tag);
			throw new MessageException(e);
		}
	}

	private static void reply(Delivery delivery) {
		WorkerMessage message = WorkerMessage.fromJson(delivery.getBody());
		String tag = message.getDeliveryTag();
		try {
			if (PROGRESS.equals(delivery.getProperties().getType())) {
				WorkStatusCallback callback = statusCallbacks.get(tag);
				if (callback != null) {
					callback.taskProgress(message);
				}
			} else {
				statusCallbacks.remove(tag);
				WorkFinishedCallback callback = finishedCallbacks.remove(tag);
				if (callback != null) {
					callback.taskFinished(message);
				}
			}
		} catch (RuntimeException e) {
			// An exception left to the client would close the channel and lose every later reply.
			e.printStackTrace();
		}
	}
}
