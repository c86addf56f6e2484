/*
 * Stand-in for the worker messaging library (not served by any registry): a new folder on HDFS.
 */
package workerinterface.storage.identifier;

import java.util.UUID;

import workerinterface.Configuration;
import workerinterface.storage.Identifier;

public class HdfsIdentifier extends Identifier {

	/** A new folder, {@code <HDFS base folder>/<HDFS user>/<new UUID>/}. */
	public HdfsIdentifier() {
		super(Configuration.get().getHdfsBaseFolder() + "/" + Configuration.get().getHdfsUser() + "/" + UUID.randomUUID() + "/");
	}

	public String getHDFSFolder() {
		return toString();
	}
}
