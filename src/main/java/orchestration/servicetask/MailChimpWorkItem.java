/*
 * Drives a work item through two worker jobs: a MailChimp import, then a Cascading jar run over
 * the imported data. executeServiceTask hands each work item to a fresh instance, whose
 * executeServiceTaskInternal parses and checks the date interval, fills metaInfo and submits the
 * import job with this object as both the finished and the progress callback. taskFinished
 * advances on current_status: after the import it stores the HDFS output paths and calls
 * performCascading; after the Cascading job it completes the work item with the three output
 * folders. Every failure path ends in completeWorkItem, which calls completeServiceTask with the
 * stored workItemManager.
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
import java.util.Map;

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

public class MailChimpWorkItem extends ServiceTask implements WorkItemHandler, WorkFinishedCallback, WorkStatusCallback {
	
	/**
	 * Pattern that formats the start and end dates sent in the import worker's payload.
	 */
	private static final String STANDARD_JAVA_DATE_STRING = "EEE MMM dd HH:mm:ss zzz yyyy";

	private static final String CASCADING_JAR_LOCATION = "/mrjobs/cascading/Crystal-Base-Process-assembly-0.1-SNAPSHOT.jar";
	/**
	 * Uses a 12-hour clock with an AM/PM marker, so the interval.start and interval.end parameters
	 * must carry one.
	 */
	private static final String JBPM_DATE_STRING = "MM/dd/yyyy hh:mm:ss aa";

	/**
	 * One per instance, since SimpleDateFormat is not thread-safe and each execution runs on an
	 * instance of its own.
	 */
	private SimpleDateFormat dateFormat;
	
	/**
	 * The two phases of one execution, telling taskFinished which job has just reported back.
	 */
	private static enum Status {
		IMPORTING, CASCADING
	};
	
	private static final Logger logger = LoggerFactory.getLogger(MailChimpWorkItem.class);

	private WorkItem workItem;
	private WorkItemManager workItemManager;
	private MetaInfo metaInfo;
	private StatefulKnowledgeSession session = null;
	/**
	 * Starts at IMPORTING on each new instance; only taskFinished moves it to CASCADING.
	 */
	private Status current_status = Status.IMPORTING;

	public MailChimpWorkItem() {
		super(null);
		dateFormat = new SimpleDateFormat(STANDARD_JAVA_DATE_STRING);
	}

	/**
	 * The session is kept so that executeServiceTask can pass it on to the per-item instance it
	 * creates.
	 */
	public MailChimpWorkItem(StatefulKnowledgeSession _session) {
		super(_session);
		dateFormat = new SimpleDateFormat(STANDARD_JAVA_DATE_STRING);
		session = _session;
	}
	
	/**
	 * Called by the worker messaging layer when either submitted job ends, so the same method
	 * handles the import result and then the Cascading result.
	 */
	public void taskFinished(WorkerMessage m) {
		if (m.isSuccessfulMessage()) {
			if (current_status == Status.IMPORTING) {
				// Each import output path is copied from the payload under the same key, where
				// getCascadingArguments later reads it into the Cascading configuration.
				metaInfo.putMeta("hdfsout.list", (String) m.getPayload().get("hdfsout.list"));
				metaInfo.putMeta("hdfsout.listmembers", (String) m.getPayload().get("hdfsout.listmembers"));
				metaInfo.putMeta("hdfsout.listcontacts", (String) m.getPayload().get("hdfsout.listcontacts"));
				metaInfo.putMeta("hdfsout.campaigns", (String) m.getPayload().get("hdfsout.campaigns"));
				metaInfo.putMeta("hdfsout.campaignmembers", (String) m.getPayload().get("hdfsout.campaignmembers"));
				metaInfo.putMeta("hdfsout.campaignunsubcribes", (String) m.getPayload().get("hdfsout.campaignunsubcribes"));
				metaInfo.putMeta("hdfsout.campaignbounces", (String) m.getPayload().get("hdfsout.campaignbounces"));
				metaInfo.putMeta("hdfsout.campaignabuses", (String) m.getPayload().get("hdfsout.campaignabuses"));				
				metaInfo.putMeta("hdfsout.campaignresponses", (String) m.getPayload().get("hdfsout.campaignresponses"));
				// Set before submitting, so a Cascading job that finishes at once is seen as
				// CASCADING and not submitted again.
				current_status = Status.CASCADING;
				performCascading();
			} else if (current_status == Status.CASCADING) {
				// Result keys use underscores, while the values are the folders that
				// performCascading stored in metaInfo under the dotted keys.
				Map<String, Object> results = new HashMap<String, Object>();
				results.put("out_aglm_events", metaInfo.getMetaKey("out.aglm.events"));
				results.put("out_aglm_message", metaInfo.getMetaKey("out.aglm.message"));
				results.put("out_aglm_contact", metaInfo.getMetaKey("out.aglm.contact"));
				metaInfo.putMeta("workitem.status", WorkItemStatus.SUCCEEDED.name());
				successfulWorkItem(workItem.getId(), results, "Cascading operation completed successfully");
			} else {
				metaInfo.putMeta("workitem.status", WorkItemStatus.FAILED.name());
				failedWorkItem(workItem.getId(), null, "Unexpected/missing step in message", null);
			}
		} else {
			// An unsuccessful message at either step fails the work item, and the error text names
			// the step that was running.
			metaInfo.putMeta("workitem.status", WorkItemStatus.FAILED.name());
			failedWorkItem(workItem.getId(), null, String.format("Job failed at step %s - returned faild message Json = %s", 
				current_status.name(), m.toJson()), null);
		}
	}

	@Override
	public void executeServiceTask(WorkItem _item,
			WorkItemManager _manager) {
		// A new instance per call gives each execution its own workItem, workItemManager, metaInfo
		// and current_status; only the session is shared.
		new MailChimpWorkItem(session).executeServiceTaskInternal(_item, _manager);
	}
	
	public void executeServiceTaskInternal(WorkItem workItem,
			WorkItemManager workItemManager) {
		// Called on every execution, before any job is submitted.
		RabbitTool.initWorkers();
		this.workItem = workItem;
		this.workItemManager = workItemManager;
		Date startDate = null;
		Date endDate = null;
		
		try {
			DateFormat format = new SimpleDateFormat(JBPM_DATE_STRING);
			// Both parameters must match JBPM_DATE_STRING. If parsing fails, the work item fails
			// before anything is submitted.
			startDate = format.parse((String)workItem.getParameter("interval.start"));
			endDate = format.parse((String)workItem.getParameter("interval.end"));
		} catch( ParseException pex ) {
			failedWorkItem(workItem.getId(), null, "Error while parsing date intervals", pex);
			return;
		}
		
		// The interval must be strictly increasing: equal start and end dates are rejected along
		// with reversed ones.
		if( startDate.after(endDate) || startDate.equals(endDate) ) {
			failedWorkItem(workItem.getId(), null, "Start date is greater or equals to end date, no import will work", null);
			return;
		}
		
		// The tenant id parameter is turned into a string and parsed as a long, so a non-numeric
		// value throws NumberFormatException from this method, outside both try blocks.
		metaInfo = MetaInfo.createMeta(
			Long.parseLong(workItem.getParameter("tenant.id") + ""), 
			"JBPM_ESP_" + workItem.getParameter("tenant.id"),
			"ESP_MAILCHIMP"
		);
		metaInfo.putMeta("tenant.id", workItem.getParameter("tenant.id").toString());
		metaInfo.putMeta("workitem.starttime", System.currentTimeMillis() + "");
		// Date.toString output, in the same shape as STANDARD_JAVA_DATE_STRING.
		metaInfo.putMeta("start.date", startDate.toString());
		metaInfo.putMeta("end.date", endDate.toString());
		try {
			WorkerMessage workerMessage = getWorkerMessage(startDate, endDate);
			// Marked SCHEDULED before submission, so a failed submit leaves SCHEDULED in metaInfo
			// while the work item is completed as failed.
			metaInfo.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());
			WorkerMessenger.submitJob(MessageChannelEnum.MAILCHIMP_IMPORT.getName(), workerMessage, this, this, 0);
		} catch( Exception exc ){
			failedWorkItem(workItem.getId(), null, "Unexpected exception while executing work item", exc);
		}
	}

	/**
	 * Does nothing, so an aborted work item leaves any submitted job running.
	 */
	public void abortWorkItem(WorkItem workItem, WorkItemManager manager) { }

	@Override
	public void taskProgress(WorkerMessage m) {
		logger.debug(String.format("Task in progress  %s", m.toJson()));
	}

	/**
	 * Builds the import payload. list.startdate and campaign.sendstartdate both take the interval
	 * start; only the campaign send end date uses the end.
	 */
	private WorkerMessage getWorkerMessage(Date startDate, Date endDate) {
		WorkerMessage workerMessage = new WorkerMessage();
		workerMessage.addPayload("tenant.id", workItem.getParameter("tenant.id").toString());
		workerMessage.addPayload("list.startdate", dateFormat.format(startDate));
		workerMessage.addPayload("campaign.sendstartdate", dateFormat.format(startDate));
		workerMessage.addPayload("campaign.sendenddate", dateFormat.format(endDate));
		workerMessage.addPayload("apikey", workItem.getParameter("apikey").toString());
		return workerMessage;
	}
	
	/**
	 * Returns six positional arguments for the jar job. The last is a JSON object whose
	 * Configuration array holds one object mapping each metaInfo key to a one-element array. It
	 * reads out.aglm.* and source.id, so performCascading must set those before calling it.
	 */
	private String[] getCascadingArguments() {
		String[] arr = new String[6];
		arr[0] = "Stage_MailChimpToAGLM";
		arr[1] = "dummytenant";
		arr[2] = "mailchimp";
		arr[3] = "remove#me";
		arr[4] = "hadoop#conf";
		// Values are joined into the JSON text as they are, without escaping.
		arr[5] = "{\"Configuration\": " + 
		"[{\"hdfsout.list\":[\"" + metaInfo.getMetaKey("hdfsout.list") + "\"]," +  
		"\"hdfsout.listcontacts\": [\"" + metaInfo.getMetaKey("hdfsout.listcontacts") + "\"]," +  
		"\"hdfsout.listmembers\": [\"" + metaInfo.getMetaKey("hdfsout.listmembers") + "\"]," + 
		"\"hdfsout.campaigns\": [\"" + metaInfo.getMetaKey("hdfsout.campaigns") + "\"]," +  
		"\"hdfsout.campaignmembers\": [\"" + metaInfo.getMetaKey("hdfsout.campaignmembers") + "\"]," +   
		"\"hdfsout.campaignunsubcribes\": [\"" + metaInfo.getMetaKey("hdfsout.campaignunsubcribes") + "\"]," +   				
		"\"hdfsout.campaignbounces\": [\"" + metaInfo.getMetaKey("hdfsout.campaignbounces") + "\"]," +   
		"\"hdfsout.campaignabuses\": [\"" + metaInfo.getMetaKey("hdfsout.campaignabuses") + "\"]," + 
		"\"hdfsout.campaignresponses\": [\"" + metaInfo.getMetaKey("hdfsout.campaignresponses") + "\"]," +
		"\"workitem.starttime\": [\"" + metaInfo.getMetaKey("workitem.starttime") + "\"]," +   			 
		"\"end.date\": [\"" + metaInfo.getMetaKey("end.date") + "\"]," +   
		"\"workitem.status\": [\"" + metaInfo.getMetaKey("workitem.status") + "\"]," +   
		"\"out.aglm.events\": [\"" + metaInfo.getMetaKey("out.aglm.events") + "\"]," +   			
		"\"out.aglm.contact\": [\"" + metaInfo.getMetaKey("out.aglm.contact") + "\"]," +   
		"\"out.aglm.message\": [\"" + metaInfo.getMetaKey("out.aglm.message") + "\"]," +   
		"\"source.id\": [\"" + metaInfo.getMetaKey("source.id") + "\"]," +   
		"\"tenant.id\":[\"" + metaInfo.getMetaKey("tenant.id") + "\"]," +   
		"\"start.date\": [\"" + metaInfo.getMetaKey("start.date") + "\"]" +   
		"}]}";
		return arr;
	}
	
	/**
	 * Creates three HdfsIdentifier folders for the Cascading outputs and records them in metaInfo
	 * before the arguments are built, so both the JSON configuration and the final results carry
	 * the same paths.
	 */
	public void performCascading() {
		WorkerMessage workerMessage = new WorkerMessage();
		HdfsIdentifier events = new HdfsIdentifier();
		HdfsIdentifier messages = new HdfsIdentifier();
		HdfsIdentifier contacts = new HdfsIdentifier();
		metaInfo.putMeta("out.aglm.events", events.getHDFSFolder());
		metaInfo.putMeta("out.aglm.message", messages.getHDFSFolder());
		metaInfo.putMeta("out.aglm.contact", contacts.getHDFSFolder());
		metaInfo.putMeta("source.id", ProcessSourceEnum.MAILCHIMP.value());
		workerMessage.addPayload("jarfile", CASCADING_JAR_LOCATION);
		String[] arguments = getCascadingArguments();
		// Each argument goes under the key a1arguments0 to a1arguments5, the same numbered form
		// MapReduceWorkItem builds from its own parameters.
		for(int i = 0; i < arguments.length; i++) {
			workerMessage.getPayload().put("a1arguments" + i, arguments[i]);
			System.out.println("a1arguments" + i + ":" + arguments[i]);
		}
		// Both job configuration entries are the literal string "null".
		workerMessage.getPayload().put("a1jobconf.hdfsoutput", "null");
		workerMessage.getPayload().put("a1jobconf.hdfstemp", "null");
		
		try {
			logger.info(String.format("Cascading Worker Message : %s", workerMessage.toJson()));
			WorkerMessenger.submitJob(MessageChannelEnum.JARFILE_CHANNEL.getName(), workerMessage, this, this, 0);
		} catch (MessageException mex) {
			metaInfo.putMeta("workitem.status", WorkItemStatus.FAILED.name());
			failedWorkItem(workItem.getId(), null, "Message exception occurred while sending cascading message", mex);
		} catch( Exception exc ) {
			logger.error("Unexpected Exception", exc);
			failedWorkItem(workItem.getId(), null, "Unexpected exception occurred while sending cascading message", exc);
		}
	}
	
	public void successfulWorkItem(long workItemId, Map<String, Object> results, String message) {
		completeWorkItem(workItemId, results, message, null, false);
	}
	
	public void failedWorkItem(long workItemId, Map<String, Object> results, String message, Exception exc) {
		completeWorkItem(workItemId, results, message, exc, true);
	}
	
	/**
	 * Ensures the results map handed back has a status entry, adding FAILED or SUCCEEDED from
	 * isFailedItem unless the caller already supplied one. For example, the CASCADING results map
	 * has three output keys and gains status SUCCEEDED here; a null map becomes a map holding only
	 * status. Both branches complete the service task in the same way and differ only in log
	 * level.
	 */
	private void completeWorkItem(long workItemId, Map<String, Object> results, String message, Exception exc, boolean isFailedItem) {
		if( results == null ) {
			results = new HashMap<String, Object>();
			if( isFailedItem ) {
				results.put("status", WorkItemStatus.FAILED.name());
			} else {
				results.put("status", WorkItemStatus.SUCCEEDED.name());
			}
		} else if( !results.containsKey("status") ) {
			if( isFailedItem ) {
				results.put("status", WorkItemStatus.FAILED.name());
			} else {
				results.put("status", WorkItemStatus.SUCCEEDED.name());
			}
		}
		
		if( isFailedItem ) {
			logger.error(String.format("WorkItem Failed | Message : %s", message), exc);
			completeServiceTask(workItemId, results, workItemManager);
		} else {
			logger.info(String.format("WorkItem Succeeded | Message : %s", message), exc);
			completeServiceTask(workItemId, results, workItemManager);
		}
	}
	
	/**
	 * Returns true, so the handler reports itself as able to run more than once.
	 */
	@Override
	public boolean isRepeatable() {
		return true;
	}

	/**
	 * Reads and discards the single int that writeExternal writes, so no field state is restored.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		input.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes a fixed int as the only serialized content; no field of the handler is stored.
		out.writeInt(5);
	}


}
