/*
 * Stand-in for the worker messaging library (not served by any registry): a job or a reply, sent
 * as JSON between WorkerMessenger and a Worker.
 */
package workerinterface;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;

public class WorkerMessage {

	private static final Gson GSON = new Gson();

	private String deliveryTag = UUID.randomUUID().toString();
	private Map<String, String> payload = new HashMap<String, String>();
	private int status;
	/** The submitter's reply queue, set by the Worker that received the message. */
	transient String replyTo;

	public void addPayload(String key, String value) {
		payload.put(key, value);
	}

	public Map<String, String> getPayload() {
		return payload;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isSuccessfulMessage() {
		return status == 200;
	}

	/** Identifies the job; its replies carry the same tag. */
	public String getDeliveryTag() {
		return deliveryTag;
	}

	public String toJson() {
		return GSON.toJson(this);
	}

	static WorkerMessage fromJson(byte[] json) {
		return GSON.fromJson(new String(json, WorkerMessenger.UTF8), WorkerMessage.class);
	}
}
