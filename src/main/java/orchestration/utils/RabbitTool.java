/*
 * Loads config.properties from the classpath, copies the RabbitMQ AMQP and HDFS settings into the
 * shared Configuration object, and initialises MetaInfo with the META_JDBC value. The ServiceTask
 * constructor calls initWorkers, so building any handler triggers it. Once a load succeeds, later
 * calls return without doing any work.
 */
package orchestration.utils;

import java.io.InputStream;
import java.util.Properties;

import models.MetaInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import workerinterface.Configuration;

public class RabbitTool {

	/**
	 * Set only after every setting and MetaInfo.init have succeeded; a failed load leaves it
	 * false, so the next call tries again.
	 */
	private static volatile boolean init = false;
	private static Object token = new Object();
	static final Logger LOG = LoggerFactory.getLogger(RabbitTool.class);

	public static void initWorkers() {
		// Double-checked lock on token. init is volatile, so a thread that sees it set also sees
		// the settings written before it.
		if (!init) {
			synchronized (token) {
				if (!init) {
					// If the resource is missing, the stream is null, load throws, and the error
					// is logged with init left false.
					Properties configProp = new Properties();
					InputStream in = RabbitTool.class
							.getClassLoader()
							.getResourceAsStream("config.properties");
					try {
						configProp.load(in);
						Configuration.get().setRmqAmqpUserName(
								configProp.getProperty("RMQ_AMQP_USER_NAME"));
						Configuration.get().setRmqAmqpPassword(
								configProp.getProperty("RMQ_AMQP_PASSWORD"));
						Configuration.get().setRmqAmqpVHost(
								configProp.getProperty("RMQ_AMQP_VHOST"));
						Configuration.get().setRmqAmqpHost(
								configProp.getProperty("RMQ_AMQP_HOST"));
						Configuration.get().setRmqAmqpPort(
								configProp.getProperty("RMQ_AMQP_PORT"));
						Configuration.get().setHdfsBaseFolder(
								configProp.getProperty("HDFS_BASE_FOLDER"));
						Configuration.get().setHdfsUser(
								configProp.getProperty("HDFS_USER"));
						
						// Runs before any ServiceTask queries MetaInfo, because the constructor
						// calls initWorkers first.
						MetaInfo.init(configProp.getProperty("META_JDBC"));

						init = true;
					} catch (Exception ex) {
						ex.printStackTrace();
						LOG.error("Could not load properties ", ex);
					} finally {
						// Close errors are ignored, including the null-stream case.
						try {
							in.close();
						} catch (Exception ex) {							
						}
					}
				}
			}

		}

	}

}
