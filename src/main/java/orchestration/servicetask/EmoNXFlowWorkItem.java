/*
 * Runs a process work item by submitting one job to the jar file channel and completing the item
 * when the worker reports back. executeServiceTask hands each item to a fresh instance. That
 * instance records a job-status metadata entry, gathers HDFS event and contact paths from the
 * tenant's earlier SUCCEEDED runs, and fills them into the json1.txt template. It then submits a
 * message that carries the jar path and the job arguments. The same instance receives the progress
 * and finished callbacks, which update the status entry, and taskFinished completes the work item
 * as SUCCEEDED or FAILED.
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

/**
 * Work item handler that submits the EMO feature generation and scoring job
 * to the jar file channel.
 */
public class EmoNXFlowWorkItem extends ServiceTask implements WorkItemHandler,
	WorkFinishedCallback, WorkStatusCallback  {

	static final Logger LOG = LoggerFactory.getLogger(EmoNXFlowWorkItem.class);
	/**
	 * item and manager are set by executeServiceTaskInternal and read by taskFinished, so that
	 * method must run first on the instance.
	 */
	private WorkItem item;
	private WorkItemManager manager;
	private HdfsIdentifier final_output;
	private HdfsIdentifier final_outputa1;
	/**
	 * Status entry for this run: SCHEDULED at submission, STARTED on progress, then SUCCEEDED or
	 * FAILED when finished.
	 */
	private MetaInfo jobStatus;
	/**
	 * Serves both as the page size for findList and as the cap on SUCCEEDED records gathered.
	 */
	private static final int MAX_RECORDS=100;
	/**
	 * Receives each SUCCEEDED record whose paths buildHDFSPath adds to the job.
	 */
	private List<MetaInfo> updateList = new LinkedList<MetaInfo>();
	private StatefulKnowledgeSession session;
	
	/**
	 * Leaves the session null, and executeServiceTask passes that null on to each per-item
	 * instance.
	 */
	public EmoNXFlowWorkItem(){
		super(null);	
		this.session = null;
	}
	
	public EmoNXFlowWorkItem(StatefulKnowledgeSession _session){
		super(_session);	
		this.session = _session;
	}
	
	@Override
	public void abortWorkItem(WorkItem _item, WorkItemManager _manager) {
		//no op
		
	}
	
	/**
	 * Pages through the tenant's ESP_SILVERPOP1_PF entries MAX_RECORDS at a time and keeps those
	 * whose workitem.status is SUCCEEDED, ignoring case. Index 0 joins their out.aglm.events
	 * values with commas and index 1 their out.aglm.contact values, so two matches with events a
	 * and b give "a,b". Paging stops on an empty page or once records reaches MAX_RECORDS. With no
	 * match, both strings stay empty.
	 */
	private String[] buildHDFSPath(){
		int offset = 0;
		int records = 0;
		List<MetaInfo> list = MetaInfo.findList(Long.parseLong(""+ item.getParameter("tenant.id")), 
				"JBPM_ESP_" + item.getParameter("tenant.id"), 
				"ESP_SILVERPOP1_PF", offset, MAX_RECORDS);
		
		String [] hdfsPath = {"",""};
		 while( list.size() > 0 && records<MAX_RECORDS){
			 for(MetaInfo info: list){
				 if(info.getMetaKey("workitem.status") != null
						 && info.getMetaKey("workitem.status").equalsIgnoreCase(WorkItemStatus.SUCCEEDED.name())){
					 updateList.add(info);
					 // A comma is added only once the string already holds text, so the first path
					 // has no leading separator.
					 if(hdfsPath[0].trim().length()!=0)
						 hdfsPath[0] += ",";
					 hdfsPath[0] += info.getMetaKey("out.aglm.events");
					 if(hdfsPath[1].trim().length()!=0)
						 hdfsPath[1] += ",";
					 hdfsPath[1] += info.getMetaKey("out.aglm.contact");
					 records++;
				 }
			 }
			 // The offset advances by one page per pass, and the refetched page is tested by the
			 // while condition.
			 offset += MAX_RECORDS;
			 list = MetaInfo.findList(Long.parseLong(""+ item.getParameter("tenant.id")), 
						"JBPM_ESP_" + item.getParameter("tenant.id"), 
						"ESP_SILVERPOP1_PF", offset, MAX_RECORDS);
		 } 
		 return hdfsPath;
	}
	
	@Override
	public void executeServiceTask(WorkItem _item, WorkItemManager _manager) {
		// A new instance per work item keeps item, manager and jobStatus separate for each
		// submission, since that instance is the one passed as callback and later completes its
		// own item.
		new EmoNXFlowWorkItem(session).executeServiceTaskInternal(_item, _manager);
		
	}
	
	public void executeServiceTaskInternal(WorkItem _item, WorkItemManager _manager) {
		RabbitTool.initWorkers();
		final_output = new HdfsIdentifier();
		final_outputa1 = new HdfsIdentifier();
		this.item = _item;
		this.manager = _manager;
		// tenant.id is parsed as a long outside the try block, so a missing or non-numeric value
		// throws to the caller before any status entry or submission.
		jobStatus = MetaInfo.createMeta(Long.parseLong(""+ item.getParameter("tenant.id")), 
		"JBPM_ESP_" + item.getParameter("tenant.id"), "ESP_AGLM_BI_PF");
		jobStatus.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());
		jobStatus.putMeta("workitem.starttime", System.currentTimeMillis()+"");
		// hdfs.output.path and output.feature.path.esp both record the same final_output folder.
		jobStatus.putMeta("hdfs.output.path", final_output.getHDFSFolder());
		jobStatus.putMeta("output.feature.path.esp", final_output.getHDFSFolder());
		jobStatus.putMeta("output.feature.path.a1", final_outputa1.getHDFSFolder());
		
		
		String [] hdfsPath = buildHDFSPath();
		
		// The template is read line by line and rejoined with "\n" endings. getBytes and new
		// String both use the platform default charset.
		BufferedReader in = new BufferedReader(
				new InputStreamReader(MapReduceWorkItem.class.getClassLoader().getResourceAsStream("json1.txt")));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String s;
		try{
			while((s = in.readLine())!=null){
				bos.write(s.getBytes());
				bos.write("\n".getBytes());
			}
			in.close();
		
			
			WorkerMessage worker = new WorkerMessage();
			String json = new String(bos.toByteArray());
			// String.replace substitutes every occurrence of each placeholder literally, with no
			// regular expression.
			json = json.replace("varaglmevents", hdfsPath[0]);
			json = json.replace("varalmcontact", hdfsPath[1]);
			json = json.replace("vartenantid", item.getParameter("tenant.id")+"");
			json = json.replace("varoutputfeataure", final_output.getHDFSFolder());
			json = json.replace("varoutputa1", final_outputa1.getHDFSFolder());
			
			
			LOG.debug("varaglmevents:" +  hdfsPath[0]);
			LOG.debug("varalmcontact:" +  hdfsPath[1]);
			LOG.debug("vartenantid:" + item.getParameter("tenant.id"));
			LOG.debug("varoutputfeataure:" +  final_output.getHDFSFolder());
			LOG.debug("varoutputa1:" +  final_outputa1.getHDFSFolder());
			

			// a1arguments0 to a1arguments5 carry the stage name, four fixed arguments and, last,
			// the filled JSON, and the loop below logs those six entries.
			worker.addPayload("jarfile",
					"/mrjobs/cascading/Crystal-Base-Process-assembly-0.1-SNAPSHOT.jar");
					worker.getPayload().put("a1jobconf.hdfsoutput", "null");
					worker.getPayload().put("a1jobconf.hdfstemp", "null");
					worker.addPayload("a1arguments0", "Stage_EMO_FeatureGeneration_Scoring.NewAGLM");
					worker.addPayload("a1arguments1", "silverpop");
					worker.addPayload("a1arguments2", "moosejaw");
					worker.addPayload("a1arguments3", "ScoreGen#asd");
					worker.addPayload("a1arguments4", "hadoop#settings");
					worker.addPayload("a1arguments5", json);

					for (int i = 0; i < 6; i++)
						LOG.debug("arg" + i + ":"
								+ worker.getPayload().get("a1arguments" + i));

						// The handler is passed as both the finished and the status callback. The
						// work item is completed from taskFinished, which a failed submission calls
						// with the unsent message, so the item completes as FAILED.
						try {
							WorkerMessenger.submitJob(MessageChannelEnum.JARFILE_CHANNEL
									.getName(), worker, this, this, 0);

						} catch (MessageException e) {
							LOG.error("MessageException submitting job ", e);
							taskFinished(worker);
						} catch (Exception e) {
							LOG.error("Exception submitting job ", e);
							taskFinished(worker);
						}
				
					
				
			} catch (Exception e) {
				// A failure while reading the template or building the message still goes through
				// taskFinished, with an empty message, rather than leaving the item waiting.
				LOG.error("Exception building job ", e);
				taskFinished(new WorkerMessage());
		}
		

	}

	@Override
	public void taskProgress(WorkerMessage arg0) {
		LOG.debug("Progress for task " + arg0.getDeliveryTag());
		// Only the status entry changes here; the work item stays open until taskFinished.
		jobStatus.putMeta("workitem.status", WorkItemStatus.STARTED.name());
	}

	@Override
	public void taskFinished(WorkerMessage message) {
		
		// The result map holds the outcome under "status", mirrored into jobStatus, and
		// completeServiceTask hands it with the item id to the stored manager.
		Map<String, Object> ret = new HashMap<String, Object>();
		if (message.isSuccessfulMessage()) {
			ret.put("status", WorkItemStatus.SUCCEEDED.name());
			jobStatus.putMeta("workitem.status", WorkItemStatus.SUCCEEDED.name());
			LOG.debug("NXFlow Succeeded " + message.toJson());
		} else {
			ret.put("status", WorkItemStatus.FAILED.name());
			jobStatus.putMeta("workitem.status", WorkItemStatus.FAILED.name());
			LOG.error("NXFlow failed " + message.toJson());
		}
		
		completeServiceTask(this.item.getId(), ret, manager);
		
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads and discards the single int that writeExternal writes, keeping the two in step. No
        // handler state is stored or restored.
        in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(5); // write something in
    }


}
