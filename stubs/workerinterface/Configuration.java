/*
 * Stand-in for the worker messaging library (not served by any registry): the broker and HDFS
 * settings that WorkerMessenger, Worker and HdfsIdentifier use.
 */
package workerinterface;

public class Configuration {

	private static final Configuration INSTANCE = new Configuration();

	private String rmqAmqpUserName, rmqAmqpPassword, rmqAmqpVHost, rmqAmqpHost, rmqAmqpPort;
	private String hdfsBaseFolder, hdfsUser;

	public static Configuration get() {
		return INSTANCE;
	}

	public String getRmqAmqpUserName() { return rmqAmqpUserName; }
	public void setRmqAmqpUserName(String rmqAmqpUserName) { this.rmqAmqpUserName = rmqAmqpUserName; }
	public String getRmqAmqpPassword() { return rmqAmqpPassword; }
	public void setRmqAmqpPassword(String rmqAmqpPassword) { this.rmqAmqpPassword = rmqAmqpPassword; }
	public String getRmqAmqpVHost() { return rmqAmqpVHost; }
	public void setRmqAmqpVHost(String rmqAmqpVHost) { this.rmqAmqpVHost = rmqAmqpVHost; }
	public String getRmqAmqpHost() { return rmqAmqpHost; }
	public void setRmqAmqpHost(String rmqAmqpHost) { this.rmqAmqpHost = rmqAmqpHost; }
	public String getRmqAmqpPort() { return rmqAmqpPort; }
	public void setRmqAmqpPort(String rmqAmqpPort) { this.rmqAmqpPort = rmqAmqpPort; }
	public String getHdfsBaseFolder() { return hdfsBaseFolder; }
	public void setHdfsBaseFolder(String hdfsBaseFolder) { this.hdfsBaseFolder = hdfsBaseFolder; }
	public String getHdfsUser() { return hdfsUser; }
	public void setHdfsUser(String hdfsUser) { this.hdfsUser = hdfsUser; }
}
