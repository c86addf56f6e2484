/*
 * Stand-in for the worker messaging library (not served by any registry).
 */
package workerinterface.storage;

public class StorageException extends Exception {

	public StorageException(Throwable cause) {
		super(cause);
	}
}
