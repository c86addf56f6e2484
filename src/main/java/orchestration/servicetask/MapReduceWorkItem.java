package orchestration.servicetask;

import java.util.HashMap;
import java.util.Map;

import orchestration.utils.RabbitTool;

import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import workerinterface.WorkFinishedCallback;
import workerinterface.WorkerMessage;
import workerinterface.WorkerMessenger;
import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;

/**
 * Forwards a jar job described by the work item's parameters to the jar-file worker channel, and
 * completes the work item when the job finishes.
 */
public class MapReduceWorkItem implements WorkItemHandler{

	final static Logger LOG = LoggerFactory.getLogger(MapReduceWorkItem.class);


	public void abortWorkItem(WorkItem workItem, WorkItemManager workItemMgr) {
	}

	/**
	 * Executes MapReduce job.
	 */
	public void executeWorkItem(final WorkItem item, final WorkItemManager manager) {
		LOG.debug("Running MapReduceWorkItem " + item.getParameter("jarfile"));
		RabbitTool.initWorkers();

		//results handed back to the work item manager
		final Map<String, Object> resultData = new HashMap<String, Object>();

		WorkerMessage worker = new WorkerMessage();
		//add jar file 
		worker.addPayload("jarfile", (String)item.getParameter("jarfile"));

		//pass job configuration entries on to the worker
		for(Map.Entry<String,Object> args : item.getParameters().entrySet() ) {
			// Only keys that begin with a1jobconf are forwarded. Each value is cast to String, so
			// a non-String value throws ClassCastException.
			if ( args.getKey().indexOf("a1jobconf") == 0) {
				worker.getPayload().put(args.getKey(), (String)args.getValue());
				LOG.debug("arg " + args.getKey() + ":" + args.getValue());
			}
		}
		
		//add numbered job arguments up to the first missing one
		for(int i = 0; item.getParameter("a1arguments" + i) != null; i++){
			worker.getPayload().put("a1arguments" + i, (String)item.getParameter("a1arguments" + i));
		}
		
		try {
			//submit job and register callback
			WorkerMessenger.submitJob(MessageChannelEnum.JARFILE_CHANNEL.getName(), worker, 
					new WorkFinishedCallback() {

						//complete the work item with the job output
						public void taskFinished(WorkerMessage message) {
							// The output entry holds the worker's reported a1jobconf.hdfsoutput
							// value, or null if the worker did not report one.
							resultData.put("output", message.getPayload().get("a1jobconf.hdfsoutput"));
							manager.completeWorkItem(item.getId(), resultData);
						}
					}, 0);
		} catch (MessageException e) {
			e.printStackTrace();
			LOG.error("Fatal exception" , e);
			// Only a MessageException aborts the item. Any other exception propagates to the
			// caller.
			manager.abortWorkItem(item.getId());
		}


	}

}
