/*
 * Submits a Pig job over the event outputs of earlier successful runs and records how it ends. A
 * fresh handler is built for each work item. It creates its own status record and collects the
 * output paths of succeeded records not yet marked as processed, joining them with commas. It then
 * loads the script template with a per-run temp directory and sends everything to the PIG channel,
 * with itself as both callbacks. Item, manager, meta and updateList stay on that instance until
 * taskFinished marks the collected records processed and completes the work item. With no paths
 * found, it completes at once as succeeded.
 */
package orchestration.servicetask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

/**
 * PigWorkItem jbpm work item: runs a Pig script over the processed event files.
 */

public class PigWorkItem extends ServiceTask 
implements WorkItemHandler, WorkFinishedCallback, WorkStatusCallback{
	
	/**
	 * Set in executeServiceTaskInternal and read later by the callbacks, so progress and finish
	 * messages must reach the same instance that submitted the job.
	 */
	private transient  MetaInfo meta;
	private transient  WorkItem item;
	private transient  WorkItemManager itemManager;
	private final static transient Logger LOG = LoggerFactory.getLogger(PigWorkItem.class);
	/**
	 * Serves both as page size for MetaInfo.findList and as the record cap, which is checked only
	 * between pages, so 60 matches then 80 give 140 paths.
	 */
	private final static transient int MAX_RECORDS = 100;
		
	/**
	 * Records whose paths went into the job; they are flagged processed only after the job
	 * succeeds.
	 */
	private transient List<MetaInfo> updateList = new LinkedList<MetaInfo>();
	
	private StatefulKnowledgeSession session = null;

	public PigWorkItem() {
		super(null);
	}
	
	public PigWorkItem(StatefulKnowledgeSession _session) {
		super(_session);
		this.session = _session;
	}

	@Override
	public void abortWorkItem(WorkItem workItem, WorkItemManager manager) { }
	
	/**
	 * Reads the classpath resource line by line, rejoins with newlines (adding one after the last
	 * line) and returns null on any exception.
	 */
	public String getPigScript(String random) {

		BufferedReader in = new BufferedReader(new InputStreamReader(
				MapReduceWorkItem.class.getClassLoader()
						.getResourceAsStream("pig5.txt")));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			String s;
			while ((s = in.readLine()) != null) {
				bos.write(s.getBytes());
				bos.write("\n".getBytes());
			}
			in.close();
			String ret = new String(bos.toByteArray());
			// The replacement keeps the prefix, so with random "/tmp/current_temp_path/<uuid>/" a
			// script path "/tmp/current_temp_path/out" becomes
			// "/tmp/current_temp_path/<uuid>/out".
			return ret.replaceAll("/tmp/current_temp_path/", random);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Pages through the tenant's records and returns a comma-separated list of their output paths,
	 * or an empty string when none match.
	 */
	private String buildHDFSPath() {
		int offset = 0;
		int records = 0;
		List<MetaInfo> list =
				MetaInfo.findList(
						Long.parseLong(item.getParameter("tenant.id") + ""),
						"JBPM_ESP_" + item.getParameter("tenant.id") + "",
						"ESP_SILVERPOP1_PF",
						offset, MAX_RECORDS);
		
		String hdfsPath = "";
		
		// Stops on an empty page or once the cap is reached after a page.
		while(list.size() > 0 && records < MAX_RECORDS) {
			for(MetaInfo info : list) {
				// only succeeded items not yet processed to the cube
				if(	info.getMetaKey("workitem.status") != null &&
					info.getMetaKey("workitem.status").equalsIgnoreCase(
							WorkItemStatus.SUCCEEDED.name())
							&&
							(
							info.getMetaKey("processed.to.cube") == null ||
							info.getMetaKey("processed.to.cube").equalsIgnoreCase("false")
							)
							) {
					
					this.updateList.add(info);
					// Separator only between entries, so paths a and b give "a,b".
					if(hdfsPath.trim().length() != 0) {
						hdfsPath += ",";
					}
					hdfsPath += info.getMetaKey("out.aglm.events");
					records++;
				}
			}
			// The offset moves by a full page however many records on it matched.
			offset = offset + MAX_RECORDS;
			// fetch the next page
			list = MetaInfo.findList(
					Long.parseLong(item.getParameter("tenant.id") + ""),
					"JBPM_ESP_" + item.getParameter("tenant.id") + "",
					"ESP_SILVERPOP1_PF",
					offset, MAX_RECORDS);
		}
		return hdfsPath;
	}
	
	/* (non-Javadoc)
	 * @see orchestration.utils.ServiceTask#executeServiceTask(org.drools.runtime.process.WorkItem, org.drools.runtime.process.WorkItemManager)
	 */
	@Override
	public void executeServiceTask(WorkItem _item, WorkItemManager _manager) {
		// A new instance per work item keeps the item, meta and update list of parallel runs
		// apart.
		new PigWorkItem(this.session).executeServiceTaskInternal(_item, _manager);	
	}

	public void executeServiceTaskInternal(WorkItem _item, WorkItemManager _manager) {
		this.item = _item;
		this.itemManager = _manager;
		
		RabbitTool.initWorkers();

		WorkerMessage worker = new WorkerMessage();
				
		meta = MetaInfo.createMeta(Long.parseLong(item.getParameter("tenant.id") + ""),
				"JBPM_ESP_"+ item.getParameter("tenant.id") + "",
				"ESP_HBL"
				);
		
		// The new message's delivery tag is stored as the job identifier.
		meta.putMeta("workitem.job", worker.getDeliveryTag());
		meta.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());
		meta.putMeta("workitem.starttime", System.currentTimeMillis() + "");
		
		String path = buildHDFSPath();
		// A UUID per run keeps temp directories of separate runs apart.
		String tmpPath = "/tmp/current_temp_path/" + UUID.randomUUID() + "/";
		 
		worker.getPayload().put("jars", "/mrjobs/pig/cube-builder.jar");
		worker.getPayload().put("pig.script", getPigScript(tmpPath));
		worker.getPayload().put("pig.input.path", path);
		worker.getPayload().put("a1delete0", "rawf:/" + tmpPath );
		
		// An empty path means no eligible records, so no job is sent.
		if(path.trim().length() != 0) {
			try {
				System.out.println(worker.toJson());
				meta.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());
				
				WorkerMessenger.submitJob(MessageChannelEnum.PIG.getName(), worker, this, this, 0);
				
			} catch (MessageException e) {
				e.printStackTrace();
				PigWorkItem.LOG.error("Fatal exception", e);
				
				// On a failed submit the work item is still completed, not aborted, with FAILED as
				// the result status.
				Map<String, Object> ret = new HashMap<String, Object>();
				ret.put("status", WorkItemStatus.FAILED.name());
				
				meta.putMeta("workitem.status", WorkItemStatus.FAILED.name());
				completeServiceTask(item.getId(), ret, itemManager);
			}
		} else {
			PigWorkItem.LOG.info("Nothing to process");
			meta.putMeta("workitem.status", WorkItemStatus.SUCCEEDED.name());
			
			Map<String, Object> ret = new HashMap<String, Object>();
			ret.put("status", WorkItemStatus.SUCCEEDED.name());
			
			completeServiceTask(item.getId(), ret, itemManager);
		}
	}

	@Override
	public void taskProgress(WorkerMessage message) {
		PigWorkItem.LOG.debug("taskProgress " + message);
		meta.putMeta("workitem.status", WorkItemStatus.STARTED.name());
	}

	@Override
	public void taskFinished(WorkerMessage message) {
		Map<String, Object> ret = new HashMap<String, Object>();
		
		System.out.println(message.toJson());
				
		// On failure updateList is left untouched, so those records remain unprocessed and are
		// collected again on the next run.
		if (message.isSuccessfulMessage()) {
			PigWorkItem.LOG.debug("Pig job succeeded");
			ret.put("status", WorkItemStatus.SUCCEEDED.name());
			meta.putMeta("workitem.stoptime", System.currentTimeMillis() + "");
			
			// mark the consumed items as processed
			for (MetaInfo m : this.updateList) {
				m.putMeta("processed.to.cube", "true");
			}
			
			meta.putMeta("workitem.status", WorkItemStatus.SUCCEEDED.name());
			
			
		} else {
			PigWorkItem.LOG.error("Pig job failed");
			ret.put("status", WorkItemStatus.FAILED.name());
			meta.putMeta("workitem.status", WorkItemStatus.FAILED.name());			
		}
		
		// Both outcomes complete the work item, and the result map carries the status.
		completeServiceTask(item.getId(), ret, itemManager);	
	}

	
	
	/**
	 * Submits a standalone job from a different script resource with a fixed input path and a
	 * finish callback that only prints, creating no status records.
	 */
	public static void main(String[] args) {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				MapReduceWorkItem.class.getClassLoader()
						.getResourceAsStream("pig3.txt")));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			String s;
			while ((s = in.readLine()) != null) {
				bos.write(s.getBytes());
				bos.write("\n".getBytes());
			}
			in.close();
	
			RabbitTool.initWorkers();

			WorkerMessage worker = new WorkerMessage();

			worker.getPayload().put("jars",
					"/mrjobs/pig/cube-builder.jar");
			worker.getPayload().put("pig.script", new String(bos.toByteArray()));
			worker.getPayload().put("pig.input.path",
					"/user/ubuntu/OutEventsExample/");
			worker.getPayload().put("a1delete0",
					"rawf://tmp/current_temp_path/");

			try {
				WorkerMessenger.submitJob(MessageChannelEnum.PIG.getName(),
						worker, new WorkFinishedCallback() {
							public void taskFinished(WorkerMessage message) {
								System.out.println(message.toJson());
							}

						}, 0);

			} catch (MessageException e) {
				e.printStackTrace();
				PigWorkItem.LOG.error("Fatal exception", e);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
	ClassNotFoundException {
		// Reads and discards the one int that writeExternal writes, so no field state is restored.
		input.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(5);
	}


}
