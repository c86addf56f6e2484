package orchestration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import models.MetaInfo;
import orchestration.utils.RabbitTool;
import workerinterface.Configuration;
import workerinterface.messages.MessageChannelEnum;

/**
 * Fixed broker and HDFS settings written into the shared Configuration singleton. They point at a
 * broker on the local machine on the default AMQP port.
 */
public class TestingUtils {

    public static final String RMQ_AMQP_USER_NAME = "guest";
    public static final String RMQ_AMQP_PASSWORD = "guest";
    public static final String RMQ_AMQP_VHOST = "/";
    public static final String RMQ_AMQP_HOST = "localhost";
    public static final String RMQ_AMQP_PORT = "5672";

    public static final String HDFS_BASE_FOLDER = "/user";
    public static final String HDFS_USER = "hdfs";

    public static void setupWorkersTestConfiguration() {
        Configuration.get().setRmqAmqpUserName(RMQ_AMQP_USER_NAME);
        Configuration.get().setRmqAmqpPassword(RMQ_AMQP_PASSWORD);
        Configuration.get().setRmqAmqpVHost(RMQ_AMQP_VHOST);
        Configuration.get().setRmqAmqpHost(RMQ_AMQP_HOST);
        Configuration.get().setRmqAmqpPort(RMQ_AMQP_PORT);

        Configuration.get().setHdfsBaseFolder(HDFS_BASE_FOLDER);
        Configuration.get().setHdfsUser(HDFS_USER);
    }

    /**
     * Empties every channel's queue, so jobs left unconsumed by an earlier test or run are not
     * taken by this test's workers.
     */
    public static void purgeQueues() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(RMQ_AMQP_HOST);
        factory.setPort(Integer.parseInt(RMQ_AMQP_PORT));
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        for (MessageChannelEnum queue : MessageChannelEnum.values()) {
            channel.queueDeclare(queue.getName(), false, false, false, null);
            channel.queuePurge(queue.getName());
        }
        connection.close();
    }

    /**
     * Gives the EMO demo tenant a mail-table record that covers its interval and the 60-day
     * look-back, so Silverpop skips the mail-table import.
     */
    public static void coverDemoMailTable() {
        RabbitTool.initWorkers();
        Map<String, String> range = new HashMap<String, String>();
        range.put("interval.first", "0");
        range.put("interval.last", String.valueOf(Long.MAX_VALUE));
        MetaInfo.createMeta(8L, "JBPM_ESP_8", "ESP_SILVERPOP1_PF_MAILTABLE").putMeta(range);
    }

    /**
     * Waits up to ten seconds for the condition; the caller's assertions tell whether it came.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    public interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action with System.out and System.err caught, and returns what it printed.
     */
    public static String printedBy(Action action) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    /**
     * Does nothing, so values set by setup stay in the singleton for later tests.
     */
    public static void tearDownWorkersTestConfiguration() {
    }
}
