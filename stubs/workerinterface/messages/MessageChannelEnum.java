/*
 * Stand-in for the worker messaging library (not served by any registry): the channels, each a
 * queue on the broker that one kind of worker consumes.
 */
package workerinterface.messages;

public enum MessageChannelEnum {
	SQOOP_IMPORT_CHANNEL, SILVERPOP_IMPORT, SILVERPOP_EXPORT, MAILCHIMP_IMPORT, JARFILE_CHANNEL, PIG;

	public String getName() {
		return name().toLowerCase();
	}
}
