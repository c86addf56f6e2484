/*
 * Stand-in for the worker messaging library (not served by any registry).
 */
package workerinterface;

public interface WorkFinishedCallback {

	/** Called once, with the worker's completion of the job. */
	void taskFinished(WorkerMessage message);
}
