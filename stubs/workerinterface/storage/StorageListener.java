/*
 * Stand-in for the worker messaging library (not served by any registry).
 */
package workerinterface.storage;

import java.util.List;

public interface StorageListener<T extends Identifier> {

	void storageCompleted(List<T> ids);

	void storageFailed(String msg);
}
