/*
 * Stand-in for the remote worker machines that run the Sqoop, Pig, Cascading, Silverpop and
 * MailChimp jobs. It runs no Hadoop, Sqoop or Pig: it listens on every channel and completes each
 * job at once with status 200, adding a new HDFS folder for each output that the handlers read
 * from that channel's replies.
 */
package workers;

import orchestration.utils.RabbitTool;
import workerinterface.Worker;
import workerinterface.WorkerMessage;
import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;
import workerinterface.storage.identifier.HdfsIdentifier;

public class RemoteWorkers extends Worker {

	private static final String[] SILVERPOP_OUTPUTS = { "mailing.hdfsdir", "hdfsout.eventszip", "hdfsout.contactlist" };
	private static final String[] MAILCHIMP_OUTPUTS = { "hdfsout.list", "hdfsout.listmembers", "hdfsout.listcontacts",
			"hdfsout.campaigns", "hdfsout.campaignmembers", "hdfsout.campaignunsubcribes", "hdfsout.campaignbounces",
			"hdfsout.campaignabuses", "hdfsout.campaignresponses" };

	private final MessageChannelEnum channel;

	public RemoteWorkers(MessageChannelEnum channel) {
		this.channel = channel;
	}

	@Override
	public String getChannelID() {
		return channel.getName();
	}

	@Override
	public void receiveMessage(WorkerMessage message) throws MessageException {
		System.out.println(channel.getName() + " job: " + message.toJson());
		if (channel == MessageChannelEnum.SILVERPOP_IMPORT) {
			addFolders(message, SILVERPOP_OUTPUTS);
			message.addPayload("mailing.parentlists", "");
		} else if (channel == MessageChannelEnum.MAILCHIMP_IMPORT) {
			addFolders(message, MAILCHIMP_OUTPUTS);
		}
		message.setStatus(200);
		sendCompleteMessage(message);
	}

	private static void addFolders(WorkerMessage message, String[] keys) {
		for (String key : keys) {
			message.addPayload(key, new HdfsIdentifier().getHDFSFolder());
		}
	}

	/** Reads the broker and HDFS settings from config.properties and listens until stopped. */
	public static void main(String[] args) throws MessageException {
		RabbitTool.initWorkers();
		for (MessageChannelEnum channel : MessageChannelEnum.values()) {
			new RemoteWorkers(channel).startListening();
		}
		System.out.println("Workers listening on every channel");
	}
}
