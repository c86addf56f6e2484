/*
 * Stand-in for the worker messaging library (not served by any registry): names a stored data set.
 */
package workerinterface.storage;

public class Identifier {

	private final String text;

	protected Identifier(String text) {
		this.text = text;
	}

	public static Identifier fromString(String text) {
		return new Identifier(text);
	}

	@Override
	public String toString() {
		return text;
	}
}
