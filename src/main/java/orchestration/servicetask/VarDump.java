/*
 * Work-item handler that logs each parameter of the item at debug level between info-level start
 * and end markers. It then completes the item with the same parameter map, unchanged, through the
 * inherited completeServiceTask. It reports itself as repeatable, so the base class keeps no
 * running-task record for it.
 */
package orchestration.servicetask;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Map.Entry;

import orchestration.utils.ServiceTask;

import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarDump extends ServiceTask implements WorkItemHandler {

	static final Logger LOG = LoggerFactory.getLogger(VarDump.class);

	/**
	 * With no session the base class runs in local mode and completes items on the manager passed
	 * to executeServiceTask.
	 */
	public VarDump() {
		super(null);
	}

	public VarDump(StatefulKnowledgeSession _session) {
		super(_session);
	}

	@Override
	public void abortWorkItem(WorkItem _item, WorkItemManager _manager) {
	}

	@Override
	public void executeServiceTask(WorkItem _item,
			WorkItemManager _manager) {
		Map<String, Object> params = _item.getParameters();
		LOG.info("################ VarDump START");
		// A null parameter map skips logging, but null is still passed on as the completion
		// variables.
		if (params != null) {
			for (Entry<String, Object> p : params.entrySet()) {
				LOG.debug(String.valueOf(p.getKey()) + ":" + p.getValue());
			}
		}
		LOG.info("################ VarDump END");

		completeServiceTask(_item.getId(), params, _manager);
	}

	/**
	 * Returning true makes executeWorkItem skip creating a JBPM_RUNNING_TASKS record and lets
	 * completeServiceTask skip the lookup.
	 */
	public boolean isRepeatable() {
		return true;
	}
	
	

	public static void main(String[] args) {
		String umpa="/tmp/current_temp_path/ asd /tmp/current_temp_path/ uasd /tmp/current_temp_path/";
		System.out.println(umpa.replaceAll("/tmp/current_temp_path/", "/tmp/current_temp_path_asd/"));
	}
	

	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		// Consumes the one int that writeExternal emits so the stream stays aligned; the value is
		// discarded and no state is restored.
		input.readInt();		
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(5);		
	}

}
