/*
 * Runs a three-stage import chain for one process work item. It builds a per-run meta record from
 * the item's tenant and interval parameters, then checks a stored per-tenant mail-table record to
 * decide whether the mail-table import must widen the interval it already covers. Each stage
 * submits a job through WorkerMessenger with this object as both finished and status callback.
 * taskFinished advances current_status from MAILTABLE to IMPORTING to CASCADING, merging job
 * outputs into the two meta records and submitting the next job. A failure inside
 * getMailingInterval or any later stage completes the item as FAILED, with code 400 or the
 * returned message status.
 */
package orchestration.servicetask;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import models.MetaInfo;

import orchestration.utils.RabbitTool;
import orchestration.utils.ServiceTask;
import orchestration.utils.WorkItemStatus;

import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import workerinterface.WorkFinishedCallback;
import workerinterface.WorkStatusCallback;
import workerinterface.WorkerMessage;
import workerinterface.WorkerMessenger;
import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;
import workerinterface.storage.identifier.HdfsIdentifier;

public class SilverpopWorkItem extends ServiceTask implements WorkItemHandler, WorkFinishedCallback, WorkStatusCallback {

	/**
	 * Stages in the order they run; taskFinished reads the current one to know which job's result
	 * just arrived.
	 */
	private static enum Status {
		MAILTABLE,
		IMPORTING,
		CASCADING
	}

	final static Logger LOG = LoggerFactory.getLogger(SilverpopWorkItem.class);

	/**
	 * Set once per run and read by every callback to complete the right work item.
	 */
	private WorkItem item;
	private WorkItemManager itemManager;

	private Status current_status = Status.MAILTABLE;

	/**
	 * meta is this run's record; mailtableMeta is the tenant's record found again on later runs,
	 * holding the covered interval as epoch-millisecond strings, the joined HDFS paths and the
	 * parent lists.
	 */
	private MetaInfo meta, mailtableMeta = null;
	private StatefulKnowledgeSession session;

	/**
	 * The session is kept so executeServiceTask can hand it to the fresh instance it creates.
	 */
	public SilverpopWorkItem(StatefulKnowledgeSession _session) {
		super(_session);
		this.session = _session;
	}

	/**
	 * Builds an instance with no session; a fresh instance made from it by executeServiceTask also
	 * gets a null session.
	 */
	public SilverpopWorkItem() {
		super(null);
		this.session = null;
	}

	/**
	 * Does nothing, so a job already submitted and the current stage are left as they are.
	 */
	@Override
	public void abortWorkItem(WorkItem workItem, WorkItemManager manager) {
	}

	/**
	 * Each item gets its own instance because the callbacks and per-run fields (item, manager,
	 * meta records, stage) live on that instance; reusing this one would let overlapping items
	 * overwrite each other.
	 */
	@Override
	public void executeServiceTask(WorkItem _item, WorkItemManager _manager) {
		(new SilverpopWorkItem(this.session)).executeServiceTaskInternal(_item, _manager);
	}

	/**
	 * Resets every per-run field before use, so a reused instance always starts at the MAILTABLE
	 * stage with no cached mail-table record.
	 */
	public void executeServiceTaskInternal(WorkItem _item, WorkItemManager _manager) {

		RabbitTool.initWorkers();

		mailtableMeta = null;
		meta = null;
		current_status = Status.MAILTABLE;

		item = _item;
		itemManager = _manager;

		// The parameter is turned into text with + "" before parsing, so a missing tenant.id
		// becomes "null" and throws NumberFormatException here, outside the try below.
		meta = MetaInfo.createMeta(Long.parseLong(item.getParameter("tenant.id") + ""),
				"JBPM_ESP_" + item.getParameter("tenant.id"),
				"ESP_SILVERPOP1_PF");

		meta.putMeta("start.date", item.getParameter("interval.start") + "");
		meta.putMeta("end.date", item.getParameter("interval.end") + "");
		meta.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());
		// Epoch milliseconds; later passed into the cascading JSON.
		meta.putMeta("workitem.starttime", System.currentTimeMillis() + "");
		meta.putMeta("tenant.id", item.getParameter("tenant.id") + "");

		try {

			// A ParseException from a badly formatted interval parameter, or any other exception,
			// ends the item as FAILED with code 400.
			this.getMailingInterval();

		} catch (Exception e) {

			LOG.error("Fatal exception", e);

			Map<String, Object> ret = new HashMap<String, Object>();

			ret.put("status", WorkItemStatus.FAILED.name());
			ret.put("statuscode", "400");

			this.completeServiceTask(item.getId(), ret, itemManager);

		}

	}

	/**
	 * Payload for the first job: credentials come from item parameters, and the flags ask for the
	 * mailing list only, with no event table and no lists. A parameter that is not a String throws
	 * ClassCastException at its cast.
	 */
	private WorkerMessage getWorkerMessage() {

		WorkerMessage worker = new WorkerMessage();

		worker.addPayload("username", (String) item.getParameter("api.username"));
		worker.addPayload("password", (String) item.getParameter("api.password"));
		worker.addPayload("pod", (String) item.getParameter("pod"));
		worker.addPayload("ftp.user", (String) item.getParameter("ftp.user"));
		worker.addPayload("ftp.password", (String) item.getParameter("ftp.password"));
		worker.addPayload("mailing.list", "true");
		worker.addPayload("event.table", "false");
		worker.addPayload("silverpop.lists", "none");

		return worker;

	}

	/**
	 * Loads the tenant's mail-table record, or creates one whose first and last are both
	 * interval.end. On a first run, that makes the covered range a single point at the end date,
	 * so getMailingInterval takes the "start date is smaller" branch and imports from the
	 * look-back start up to that end.
	 */
	private MetaInfo initMailingMeta() throws ParseException {

		// "aa" is the AM/PM marker, read with the 12-hour "hh".
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
		long date_end = format.parse((String) item.getParameter("interval.end")).getTime();

		// The cached record is cleared at the start of each run, so the lookup happens once per
		// run.
		if (mailtableMeta == null) {

			mailtableMeta = MetaInfo.findSingle(Long.parseLong(item.getParameter("tenant.id") + ""),
					"JBPM_ESP_" + item.getParameter("tenant.id"),
					"ESP_SILVERPOP1_PF_MAILTABLE");

			if (mailtableMeta == null) {

				mailtableMeta = MetaInfo.createMeta(Long.parseLong(item.getParameter("tenant.id") + ""),
						"JBPM_ESP_" + item.getParameter("tenant.id"),
						"ESP_SILVERPOP1_PF_MAILTABLE");

				mailtableMeta.putMeta("interval.first", date_end + "");
				mailtableMeta.putMeta("interval.last", date_end + "");
				mailtableMeta.putMeta("joint.hdfs.path", "");
				mailtableMeta.putMeta("mailing.parentlists", "");

			}

		}

		return mailtableMeta;

	}

	/**
	 * Compares the requested window [interval.start minus 60 days, interval.end] with the covered
	 * window [interval.first, interval.last]. It then skips the import, imports the one gap on
	 * either side, or fails when both sides fall outside, since one job only fills one contiguous
	 * gap.
	 */
	private void getMailingInterval() throws ParseException {

		WorkerMessage worker = getWorkerMessage();

		DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
		// The output format drops seconds.
		DateFormat format_out = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");

		/* 60-day look-back before the interval start */
		long date_start = format.parse((String) item.getParameter("interval.start")).getTime() - (60 * 24 * 3600 * 1000L);
		long date_end = format.parse((String) item.getParameter("interval.end")).getTime();

		initMailingMeta();

		long current_date_end = Long.parseLong(mailtableMeta.getMetaKey("interval.last"));
		long current_date_start = Long.parseLong(mailtableMeta.getMetaKey("interval.first"));

		// Example: covered 1 Mar to 31 Mar, requested 10 Mar to 20 Mar; both ends are inside, so
		// nothing is imported.
		if (current_date_end >= date_end && current_date_start <= date_start) {

			LOG.debug("dates are in range, no import of mail table");

			// Calls taskFinished directly, without a perform.datejob entry, so the MAILTABLE stage
			// stores nothing and goes straight on to the event import.
			worker.setStatus(200);
			taskFinished(worker);
			return;

		} else if (current_date_end < date_end && current_date_start <= date_start) {

			LOG.debug("end date is greater, running import");

			// Imports from the old covered end to the new end, so the gap touches the covered
			// range and the result stays one interval.
			worker.addPayload("start.date", format_out.format(new Date(current_date_end)));
			worker.addPayload("end.date", format_out.format(new Date(date_end)));
			worker.addPayload("perform.datejob", "true");

		} else if (current_date_end >= date_end && current_date_start > date_start) {

			LOG.debug("start date is smaller, running import");

			// Imports from the new start up to the old covered start.
			worker.addPayload("start.date", format_out.format(new Date(date_start)));
			worker.addPayload("end.date", format_out.format(new Date(current_date_start)));
			worker.addPayload("perform.datejob", "true");

		} else {

			LOG.error("both dates out of range, quitting");

			Map<String, Object> ret = new HashMap<String, Object>();

			ret.put("status", WorkItemStatus.FAILED.name());
			ret.put("statuscode", "400");

			this.completeServiceTask(item.getId(), ret, itemManager);

			return;

		}

		LOG.debug("Dates: " + (new Date(date_start)) + ": " + (new Date(current_date_start)));

		// taskFinished reads these epoch-millisecond strings back from the returned message to
		// store the widened covered interval.
		worker.addPayload("final.start.date", Math.min(current_date_start, date_start) + "");
		worker.addPayload("final.end.date", Math.max(current_date_end, date_end) + "");

		try {

			// Going back to SCHEDULED lets taskProgress move the status to STEP1 on the first
			// progress report.
			meta.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());

			WorkerMessenger.submitJob(MessageChannelEnum.SILVERPOP_IMPORT.getName(), worker, this, this, 0L);

		} catch (Exception e) {

			LOG.error("Fatal exception", e);

			Map<String, Object> ret = new HashMap<String, Object>();

			ret.put("status", WorkItemStatus.FAILED.name());
			ret.put("statuscode", "400");

			this.completeServiceTask(item.getId(), ret, itemManager);

		}

	}

	@Override
	public void taskProgress(WorkerMessage message) {

		// Only the first progress report after scheduling changes the status; during cascading the
		// status is STEP2, so progress reports leave it unchanged.
		if (WorkItemStatus.valueOf(meta.getMetaKey("workitem.status")) == WorkItemStatus.SCHEDULED)
			meta.putMeta("workitem.status", WorkItemStatus.STEP1.name());

		LOG.debug("taskProgress " + message.toJson());

	}

	/**
	 * Six positional arguments; the last is a JSON object whose values are meta entries, each
	 * wrapped in a one-element array. The hdfsout.* and mailing.hdfsdir keys are set in the
	 * IMPORTING branch and the out.* keys in performCascading, both before this is called.
	 */
	private String[] getCascadingArguments() {

		String[] arr = new String[6];

		arr[0] = "Stage_SilverPopToAGLM";
		arr[1] = "moosejaw";
		arr[2] = "silverpop";
		arr[3] = "remove#me";
		arr[4] = "hadoop#conf";
		arr[5] = "{\"Configuration\": [{" +
				"\"hdfsout.eventszip\":[\"" + meta.getMetaKey("hdfsout.eventszip") + "\"]," +
				"\"mailing.hdfsdir\": [\"" + meta.getMetaKey("mailing.hdfsdir") + "\"]," +
				"\"out.agilm.message\": [\"" + meta.getMetaKey("out.agilm.message") + "\"]," +
				"\"hdfsout.contactlist\": [\"" + meta.getMetaKey("hdfsout.contactlist") + "\"]," +
				"\"workitem.starttime\": [\"" + meta.getMetaKey("workitem.starttime") + "\"]," +
				"\"end.date\": [\"" + meta.getMetaKey("end.date") + "\"]," +
				"\"workitem.status\": [\"" + meta.getMetaKey("workitem.status") + "\"]," +
				"\"workitem.job\": [\"" + meta.getMetaKey("workitem.job") + "\"]," +
				"\"out.aglm.events\": [\"" + meta.getMetaKey("out.aglm.events") + "\"]," +
				"\"out.aglm.contact\": [\"" + meta.getMetaKey("out.aglm.contact") + "\"]," +
				"\"tenant.id\":[\"" + meta.getMetaKey("tenant.id") + "\"]," +
				"\"start.date\": [\"" + meta.getMetaKey("start.date") + "\"]}]}";

		return arr;

	}

	/**
	 * Creates three new HDFS identifiers for the outputs and stores their folders in meta before
	 * building the arguments, so the JSON includes them. Each argument is sent as a1arguments0 to
	 * a1arguments5.
	 */
	public void performCascading() {

		WorkerMessage worker = new WorkerMessage();
		HdfsIdentifier events, messages, contacts;

		events = new HdfsIdentifier();
		messages = new HdfsIdentifier();
		contacts = new HdfsIdentifier();

		meta.putMeta("out.aglm.events", events.getHDFSFolder());
		meta.putMeta("out.agilm.message", messages.getHDFSFolder());
		meta.putMeta("out.aglm.contact", contacts.getHDFSFolder());

		worker.addPayload("jarfile", "/mrjobs/cascading/Crystal-Base-Process-assembly-0.1-SNAPSHOT.jar");

		String[] arguments = getCascadingArguments();

		for (int i = 0; i < arguments.length; i++) {
			worker.getPayload().put("a1arguments" + i, arguments[i]);
			System.out.println("a1arguments" + i + ":" + arguments[i]);
		}

		worker.getPayload().put("a1jobconf.hdfsoutput", "null");
		worker.getPayload().put("a1jobconf.hdfstemp", "null");

		try {

			System.out.println(worker.toJson());

			WorkerMessenger.submitJob(MessageChannelEnum.JARFILE_CHANNEL.getName(), worker, this, this, 0L);

		} catch (MessageException e) {

			LOG.error("MessageException submitting job ", e);

			Map<String, Object> ret = new HashMap<String, Object>();

			ret.put("status", WorkItemStatus.FAILED.name());
			ret.put("statuscode", "400");

			this.completeServiceTask(item.getId(), ret, itemManager);

		} catch (Exception e) {

			LOG.error("Exception submitting job ", e);

			Map<String, Object> ret = new HashMap<String, Object>();

			ret.put("status", WorkItemStatus.FAILED.name());
			ret.put("statuscode", "400");

			this.completeServiceTask(item.getId(), ret, itemManager);

		}

	}

	/**
	 * Removes duplicates from a comma-separated list and keeps the first occurrence order. For
	 * example "a,b,a,c" gives "a,b,c" and "" gives "". Entries are compared exactly, so "b" and "
	 * b" both stay.
	 */
	private static String fixParentLists(String input) {

		String ret = "";
		Set<String> hashSet = new HashSet<String>();

		for (String data : input.split(",")) {
			if (!hashSet.contains(data)) {
				if (ret.length() == 0)
					ret = data;
				else
					ret += "," + data;
				hashSet.add(data);
			}
		}

		return ret;

	}

	@Override
	public void taskFinished(WorkerMessage message) {

		if (current_status == Status.MAILTABLE) {

			if (message.isSuccessfulMessage()) {

				// The stage moves on before the next job is submitted, so that job's completion is
				// handled by the IMPORTING branch.
				current_status = Status.IMPORTING;

				// The flag is present only when getMailingInterval submitted an import; the
				// in-range skip path has no such entry.
				if (message.getPayload().get("perform.datejob") != null && ((String) message.getPayload().get("perform.datejob")).equalsIgnoreCase("true")) {

					mailtableMeta.putMeta("interval.first", (String) message.getPayload().get("final.start.date"));
					mailtableMeta.putMeta("interval.last", (String) message.getPayload().get("final.end.date"));

					String path = mailtableMeta.getMetaKey("joint.hdfs.path") == null ? "" : mailtableMeta.getMetaKey("joint.hdfs.path");
					// Appends this import's directory to the comma-separated joint path, or starts
					// the list if the path is blank.
					mailtableMeta.putMeta("joint.hdfs.path", path.trim().length() == 0 ? ((String) message.getPayload().get("mailing.hdfsdir")) : path + "," + ((String) message.getPayload().get("mailing.hdfsdir")));

					path = mailtableMeta.getMetaKey("mailing.parentlists");

					// Blank parent lists are ignored; otherwise they are appended, and the
					// combined list is then deduplicated.
					if (((String) message.getPayload().get("mailing.parentlists")).trim().length() > 0) {

						mailtableMeta.putMeta("mailing.parentlists", path.trim().length() == 0 ? ((String) message.getPayload().get("mailing.parentlists")) : path + "," + ((String) message.getPayload().get("mailing.parentlists")));
						mailtableMeta.putMeta("mailing.parentlists", SilverpopWorkItem.fixParentLists(mailtableMeta.getMetaKey("mailing.parentlists")));

					}

					LOG.debug("MailTable import succeeded");

				} else {

					LOG.debug("MailTable import skipped");

				}

				WorkerMessage worker = new WorkerMessage();

				worker.addPayload("username", (String) item.getParameter("api.username"));
				worker.addPayload("password", (String) item.getParameter("api.password"));
				worker.addPayload("pod", (String) item.getParameter("pod"));
				worker.addPayload("ftp.user", (String) item.getParameter("ftp.user"));
				worker.addPayload("ftp.password", (String) item.getParameter("ftp.password"));

				String lists = mailtableMeta.getMetaKey("mailing.parentlists") == null ? "" : mailtableMeta.getMetaKey("mailing.parentlists");
				// Sends "none" when no parent lists are known, as the first job does.
				worker.addPayload("silverpop.lists", lists.trim().length() == 0 ? "none" : lists);

				// The event import uses the item's own interval, without the 60-day look-back.
				worker.addPayload("start.date", item.getParameter("interval.start") + "");
				worker.addPayload("end.date", item.getParameter("interval.end") + "");
				worker.addPayload("mailing.list", "false");
				worker.addPayload("event.table", "true");

				try {

					meta.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());

					WorkerMessenger.submitJob(MessageChannelEnum.SILVERPOP_IMPORT.getName(), worker, this, this, 0L);

				} catch (Exception e) {

					LOG.error("Fatal exception", e);

					Map<String, Object> ret = new HashMap<String, Object>();

					ret.put("status", WorkItemStatus.FAILED.name());
					ret.put("statuscode", "400");

					this.completeServiceTask(item.getId(), ret, itemManager);

				}

			} else {

				LOG.error("MailTable import FAILED");

				Map<String, Object> ret = new HashMap<String, Object>();

				ret.put("status", WorkItemStatus.FAILED.name());
				ret.put("statuscode", "400");

				this.completeServiceTask(item.getId(), ret, itemManager);

			}

		} else if (current_status == Status.IMPORTING) {

			if (message.isSuccessfulMessage()) {

				LOG.debug("Import succeeded");

				current_status = Status.CASCADING;

				meta.putMeta("hdfsout.eventszip", (String) message.getPayload().get("hdfsout.eventszip"));
				// Passes the joint path of all mail-table imports stored for the tenant, not only
				// this run's directory.
				meta.putMeta("mailing.hdfsdir", mailtableMeta.getMetaKey("joint.hdfs.path"));
				meta.putMeta("hdfsout.contactlist", (String) message.getPayload().get("hdfsout.contactlist"));

				meta.putMeta("workitem.status", WorkItemStatus.STEP2.name());
				this.performCascading();

			} else {

				LOG.error("Import failed");

				meta.putMeta("workitem.status", WorkItemStatus.FAILED.name());

				Map<String, Object> ret = new HashMap<String, Object>();

				ret.put("status", WorkItemStatus.FAILED.name());
				ret.put("statuscode", message.getStatus() + "");

				this.completeServiceTask(item.getId(), ret, itemManager);

			}

		} else if (current_status == Status.CASCADING) {

			LOG.debug("Cascading done");

			Map<String, Object> ret = new HashMap<String, Object>();

			// On success the item result also carries the two output folders created in
			// performCascading.
			if (message.isSuccessfulMessage()) {

				Map<String, Object> results = new HashMap<String, Object>();
				results.put("out_aglm_events", meta.getMetaKey("out.aglm.events"));
				results.put("out_agilm_message", meta.getMetaKey("out.agilm.message"));
				ret.putAll(results);

				meta.putMeta("workitem.status", WorkItemStatus.SUCCEEDED.name());

				ret.put("status", WorkItemStatus.SUCCEEDED.name());
				ret.put("statuscode", message.getStatus() + "");

			} else {

				LOG.error("Cascading failed " + message.toJson());

				meta.putMeta("workitem.status", WorkItemStatus.FAILED.name());

				ret.put("status", WorkItemStatus.FAILED.name());
				ret.put("statuscode", message.getStatus() + "");

			}

			this.completeServiceTask(item.getId(), ret, itemManager);

		}

	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	/**
	 * The serialized form is one int: writeExternal writes 5 and readExternal reads and discards
	 * it, so no field state is carried.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		input.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(5);
	}

}
