/*
 * Stand-in for the worker messaging library (not served by any registry).
 */
package workerinterface.messages;

public class MessageException extends Exception {

	public MessageException(Throwable cause) {
		super(cause);
	}
}
