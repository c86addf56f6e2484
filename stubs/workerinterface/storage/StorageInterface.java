/*
 * Stand-in for the worker messaging library (not served by any registry): storage jobs run by the
 * workers.
 */
package workerinterface.storage;

import java.util.ArrayList;
import java.util.List;

import workerinterface.WorkerMessage;
import workerinterface.WorkerMessenger;
import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;
import workerinterface.storage.identifier.HdfsIdentifier;

public class StorageInterface {

	/**
	 * Submits one Sqoop import of the tables, each into a new HDFS folder. The listener hears of
	 * the reply on the messenger's thread; a failure to submit throws instead.
	 */
	public static void sql2hdfs(String jdbc, List<String> tables, final StorageListener<HdfsIdentifier> listener) throws StorageException {
		WorkerMessage message = new WorkerMessage();
		final List<HdfsIdentifier> ids = new ArrayList<HdfsIdentifier>();
		message.addPayload("sqoop.--connect", jdbc);
		for (int i = 0; i < tables.size(); i++) {
			HdfsIdentifier id = new HdfsIdentifier();
			ids.add(id);
			message.addPayload("table" + i, tables.get(i));
			message.addPayload("hdfs" + i, id.getHDFSFolder());
		}
		try {
			WorkerMessenger.submitJob(MessageChannelEnum.SQOOP_IMPORT_CHANNEL.getName(), message, reply -> {
				if (reply.isSuccessfulMessage()) {
					listener.storageCompleted(ids);
				} else {
					listener.storageFailed(reply.toJson());
				}
			}, 0);
		} catch (MessageException e) {
			throw new StorageException(e);
		}
	}
}
