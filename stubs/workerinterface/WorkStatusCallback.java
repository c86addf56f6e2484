/*
 * Stand-in for the worker messaging library (not served by any registry).
 */
package workerinterface;

public interface WorkStatusCallback {

	/** Called for each progress report of the job. */
	void taskProgress(WorkerMessage message);
}
