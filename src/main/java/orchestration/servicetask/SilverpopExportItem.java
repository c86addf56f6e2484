/*
 * Runs an export job for one tenant over the SILVERPOP_EXPORT channel and records its status. A
 * fresh handler per work item finds or creates the tenant's single export record and sets
 * export.mode to create or update. It builds a message from work item credentials plus fixed
 * storage and mapping file identifiers, and submits it with itself as both callbacks. taskFinished
 * completes the work item on success after setting the mode to update, or aborts it on failure.
 */
package orchestration.servicetask;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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
import workerinterface.storage.Identifier;

/**
 * SilverpopExportItem jbpm workitem
 */

public class SilverpopExportItem extends ServiceTask 
implements WorkItemHandler, WorkFinishedCallback, WorkStatusCallback {

    final static Logger LOG = LoggerFactory.getLogger(SilverpopExportItem.class);

    /**
     * These three fields are set by executeServiceTaskInternal and later read by taskFinished on
     * the same instance.
     */
    private WorkItem item;
    private WorkItemManager manager;
    private MetaInfo meta;
    private StatefulKnowledgeSession session = null;
    
    /**
     * SilverpopExportItem jbpm work item handler
     */
    public SilverpopExportItem() {
    	super(null);
    }
       
    public SilverpopExportItem(StatefulKnowledgeSession _session) {
    	super(_session);
    	this.session = _session;
    }
    
    
    /**
     * Progress is ignored, so the status stays SCHEDULED until the job finishes.
     */
    @Override
    public void taskProgress(WorkerMessage message) {
         
    }

    @Override
    public void taskFinished(WorkerMessage message) {
    	
        if (message.isSuccessfulMessage()) {
        	// The mode is set to update even after a first create run, and the work item completes
        	// with no results.
        	meta.putMeta("workitem.status", WorkItemStatus.SUCCEEDED.name());
        	meta.putMeta("export.mode", "update");
            manager.completeWorkItem(item.getId(), null);
        } else {
        	meta.putMeta("workitem.status", WorkItemStatus.FAILED.name());
            // A failed job aborts the work item rather than completing it.
            manager.abortWorkItem(item.getId());            
        }                
    }

    @Override
    public void abortWorkItem(WorkItem workItem,
            WorkItemManager workItemManager) {}

	/**
	 * Copies five work item parameters, each cast to String, so a missing one is added as null and
	 * a non-String one throws ClassCastException.
	 */
	private WorkerMessage getWorkerMessage() {
		WorkerMessage worker = new WorkerMessage();

		worker.addPayload("username",
				(String) item.getParameter("api.username"));
		worker.addPayload("password",
				(String) item.getParameter("api.password"));
		worker.addPayload("pod", (String) item.getParameter("pod"));
		worker.addPayload("ftp.user",
				(String) item.getParameter("ftp.user"));
		worker.addPayload("ftp.password",
				(String) item.getParameter("ftp.password"));		
		
		return worker;
	}
	
	@Override
	public void executeServiceTask(WorkItem _item, WorkItemManager _manager) {
		// A new instance per work item keeps each run's item, manager and meta apart for its
		// callbacks.
		new SilverpopExportItem(this.session).executeServiceTaskInternal(_item, _manager);
	}
	
    public void executeServiceTaskInternal(WorkItem _item, WorkItemManager _manager) {
    	RabbitTool.initWorkers();
    	this.manager = _manager;
        this.item = _item;    
        
        meta = MetaInfo.findSingle(
				Long.parseLong(item.getParameter("tenant.id")+""), 
				"JBPM_ESP_" + item.getParameter("tenant.id") + "", 
				"ESP_SILVERPOP1_EI_P");
		
		// A tenant has one entry: the first run creates it in "create" mode, and later runs
		// reuse it in "update" mode.
		if(meta == null) {
			meta = MetaInfo.createMeta(Long.parseLong(item.getParameter("tenant.id")+""), 
					"JBPM_ESP_" + item.getParameter("tenant.id") + "", 
					"ESP_SILVERPOP1_EI_P");
			meta.putMeta("export.mode", "create");
		} else {
			meta.putMeta("export.mode", "update");
		}        
        
        WorkerMessage message = getWorkerMessage();

		/*
		 * Determine MappingFile
		 */

		Identifier input = Identifier.fromString("rawf://user/ubuntu/rawfs/tabl1f0ebc129d27455e84be46c9e460a9da/");
		Identifier create_identifier = Identifier.fromString("rawf://user/ubuntu/rawfs/tabl1f0ebc129d27455e84be46c9e460a9db/");
		Identifier update_identifier = Identifier.fromString("rawf://user/ubuntu/rawfs/tabl1f0ebc129d27455e84be46c9e460a9dc/");
		
		// The storage file is fixed, while the mapping file depends on the mode set above.
		message.addPayload("storagefile", input.toString());
		
		// Mode "create", in any letter case, selects the create identifier, and any other value
		// selects the update identifier.
		message.addPayload(
				"mappingfile",
				meta.getMetaKey("export.mode")
						.equalsIgnoreCase("create") ? create_identifier
						.toString() : update_identifier.toString());

		// submit job and register callbacks
		try {
			// The status is set before submitting, so a failed submit aborts the work item with
			// the status left at SCHEDULED.
			meta.putMeta("workitem.status", WorkItemStatus.SCHEDULED.name());
			WorkerMessenger.submitJob(
					MessageChannelEnum.SILVERPOP_EXPORT.getName(), message,
					this, this, 0);
		} catch (Exception e) {
			LOG.error("Fatal exception", e);
			manager.abortWorkItem(item.getId());            
		}
    }

	@Override
	public boolean isRepeatable() {
		// Unlike PigWorkItem, this handler reports itself as repeatable.
		return true;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// Reads and discards the single int written by writeExternal; no fields are persisted.
		input.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(5);			
	}
}
