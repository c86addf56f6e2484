/*
 * Base class for work-item handlers that gates and completes their work through shared static
 * state. executeWorkItem reads a global JBPM_RUN_TASKS/TASK_TOKEN meta record and blocks on a
 * semaphore when its performTasks flag is false. It then records non-repeatable tasks under
 * JBPM_RUNNING_TASKS and calls the subclass's executeServiceTask. Subclasses call
 * completeServiceTask, which completes the item on either the given manager or a persisted session
 * reloaded by id, and then deletes the running-task record.
 */
package orchestration.utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Semaphore;

import models.MetaInfo;

import org.drools.KnowledgeBase;
import org.drools.persistence.jpa.JPAKnowledgeService;
import org.drools.runtime.Environment;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceTask implements Externalizable,Serializable{

	static final Logger LOG = LoggerFactory.getLogger(ServiceTask.class);

	/**
	 * Shared by all instances: the id of the last persisted session used, or -1 until a completion
	 * first obtains one.
	 */
	private static int sessionId = -1;

	transient private KnowledgeBase kb;
	transient private Environment env;

	/**
	 * True when constructed without a session; completion then goes straight to the caller's
	 * WorkItemManager.
	 */
	private boolean localMode = false;
	
	/**
	 * Starts with zero permits, so an acquire blocks until a release is made.
	 */
	private static Semaphore sem=new Semaphore(0);
	/**
	 * A single permit, so completions across all instances run one at a time.
	 */
	private static Semaphore completeSemaphore=new Semaphore(1);
	
	/**
	 * This instance's running-task record; it is created only for non-repeatable tasks and deleted
	 * on completion.
	 */
	private MetaInfo processInfo;
	
	public ServiceTask(StatefulKnowledgeSession _session) {
		
		RabbitTool.initWorkers();
		if (_session == null) {
			localMode = true;
		} else {
			kb = _session.getKnowledgeBase();
			env = _session.getEnvironment();
			LOG.info("session " + _session.getId());
		}
	}
	
	public final void executeWorkItem(WorkItem _item, WorkItemManager _manager){
		
		// Double-checked creation under the class lock keeps threads here from creating the token
		// record twice; a new record defaults performTasks to true.
		MetaInfo single=MetaInfo.findSingle(0L,"JBPM_RUN_TASKS", "TASK_TOKEN");
		if(single==null){
			synchronized (ServiceTask.class) {
				 single=MetaInfo.findSingle(0L,"JBPM_RUN_TASKS", "TASK_TOKEN");
				 if(single==null){
					 single=MetaInfo.createMeta(0L,"JBPM_RUN_TASKS", "TASK_TOKEN");
					 single.putMeta("performTasks", "true");					 
				 }
			}
		}		
		// Only an explicit false pauses the task; a missing value or any other text lets it run.
		// Each paused call takes one permit.
		if(single.getMetaKey("performTasks")!=null&&single.getMetaKey("performTasks").equalsIgnoreCase("false"))			
			sem.acquireUninterruptibly();
		
		if(!isRepeatable()){
			// The key is built from the work item id, so item 42 gives RUNNING_TASK_42, which
			// completeServiceTask can look up again.
			processInfo=MetaInfo.createMeta(0L, "JBPM_RUNNING_TASKS","RUNNING_TASK_"+String.valueOf(_item.getId()));
		}
		
		executeServiceTask(_item, _manager);
	}
	
	public abstract void executeServiceTask(WorkItem _item, WorkItemManager _manager);
	public abstract boolean isRepeatable();
	
	
	public void completeServiceTask(long id,Map<String,Object> vars,WorkItemManager wim){
		
		// Guards the whole completion, including the meta cleanup, so the shared sessionId is read
		// and written by one thread at a time.
		completeSemaphore.acquireUninterruptibly();
		try {
			if (!localMode) {

				StatefulKnowledgeSession ksession = null;
				try {
					LOG.info("Getting session " + sessionId);
					// Reuses the session persisted by an earlier completion; a load failure falls
					// through to creating a new session.
					if (sessionId != -1)
						ksession = JPAKnowledgeService
								.loadStatefulKnowledgeSession(sessionId, kb, null,
										env);
				} catch (Exception ex) {
					ksession = null;
				}

				if (ksession == null) {
					try {
						LOG.info("Creating new session, no old session found");
						ksession = JPAKnowledgeService.newStatefulKnowledgeSession(
								kb, null, env);
						LOG.info("Stored session data " + ksession.getId());
					} catch (Exception ex) {
						LOG.error("Could not create a session", ex);
					}
				}

				if (ksession != null) {
					// Stored so that later completions, on any instance, reload this session.
					sessionId = ksession.getId();
					ksession.getWorkItemManager().completeWorkItem(id, vars);
					LOG.info("Completed WorkItem: " + id + ", session: " + sessionId);
				} else {
					// The item stays uncompleted here, but the running-task record is still
					// deleted below.
					LOG.info("Session not found");
				}

			} else {
				wim.completeWorkItem(id, vars);			
			}
		
			// executeServiceTask may have handed the work to a new instance, which has no record yet.
			if(processInfo==null&&!isRepeatable()){
				processInfo=MetaInfo.findSingle(0L,"JBPM_RUNNING_TASKS","RUNNING_TASK_"+id);
			}
			if(processInfo!=null){
				processInfo.delete();
			}
		} finally {
			completeSemaphore.release();
		}
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads the one int that writeExternal writes; no fields are restored from the stream.
		input.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(5);
	}
}
