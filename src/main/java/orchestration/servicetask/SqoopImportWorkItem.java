/*
 * Handles a work item that copies database tables into HDFS. executeWorkItem hands the item to a
 * new ExecuteAndWait, which checks the JDBC connection string and table list, starts the
 * asynchronous sql2hdfs copy, and blocks the calling thread until a listener callback reports. The
 * item is then completed with the results map, which holds either HDFS_IDENTIFIERS or
 * ERROR_MESSAGE, so a storage failure reported through the listener still completes the item.
 * Interruption or a StorageException aborts the item. An IllegalArgumentException from a bad
 * parameter is not caught here.
 */
package orchestration.servicetask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.drools.runtime.process.WorkItem;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import workerinterface.storage.StorageException;
import workerinterface.storage.StorageInterface;
import workerinterface.storage.StorageListener;
import workerinterface.storage.identifier.HdfsIdentifier;

public class SqoopImportWorkItem implements WorkItemHandler {

	/**
	 * Keys for the item's input parameters and for the entries in its results map.
	 */
	public static final String JDBC_CONNECTION_STR = "JDBC_CONNECTION_STR";
	public static final String TABLES = "TABLES";
	public static final String HDFS_IDENTIFIERS = "HDFS_IDENTIFIERS";
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	
	static final Logger LOG = LoggerFactory.getLogger(SqoopImportWorkItem.class);
	

	@Override
	public void executeWorkItem(WorkItem workItem, WorkItemManager manager) {

		LOG.debug ("Executing SqoopImportServiceTask - BEGIN: " + workItem + " param:" + workItem.getParameters() + " results" + workItem.getResults());
		try {
			Map<String,Object> results = new ExecuteAndWait().execute(workItem, manager);
			manager.completeWorkItem(workItem.getId(), results);
		} catch (InterruptedException e) {
			LOG.error("Failed to Execute SqoopImportServiceTask: " + workItem, e);
			manager.abortWorkItem(workItem.getId());
		} catch (StorageException e) {
			LOG.error("Failed to Execute SqoopImportServiceTask: " + workItem, e);
			manager.abortWorkItem(workItem.getId());
		}
		
		LOG.debug ("Executing SqoopImportServiceTask - END: " + workItem + " param:" + workItem.getParameters() + " results" + workItem.getResults());
	}
	
	
	@Override
	public void abortWorkItem(WorkItem workItem, WorkItemManager manager) {
		LOG.debug ("Aborting SqoopImportServiceTask: " + workItem);
		manager.abortWorkItem(workItem.getId());
	}

	
	/**
	 * A new instance per call gives each execution its own monitor, so concurrent items do not
	 * share a lock.
	 */
	private class ExecuteAndWait {

		/**
		 * Guards the results map between the listener's thread and the waiting thread.
		 */
		private final Object wait = new Object();
				
		
		public Map<String,Object> execute(final WorkItem workItem, final WorkItemManager manager) throws InterruptedException, StorageException {
			
			Object value;
			
			// Get JDBC Connection string. Mandatory parameter
			
			value = workItem.getParameter(JDBC_CONNECTION_STR);
			
			if (value == null || !(value instanceof String))
				throw new IllegalArgumentException("String Parameter '" + JDBC_CONNECTION_STR + "' expected");
			
			String jdbc = (String)value;
		
			
			// Get Tables list. Mandatory parameter
			
			value = workItem.getParameter(TABLES);
			
			if (value == null || !(value instanceof List<?>))
				throw new IllegalArgumentException("List<String> Parameter '" + TABLES + "' expected");
			
			// Only the List type is checked; element types are not.
			List<String> tables = (List<String>) value;
			

			// Start sql2hdfs (async) and waiting to be notified upon completion.
			
			final Map<String,Object> results = new HashMap<String,Object>();
			
			StorageInterface.sql2hdfs(jdbc, tables, new StorageListener<HdfsIdentifier>() {
				
				@Override
				public void storageCompleted(List<HdfsIdentifier> ids) {
					LOG.debug("sql2hdfs completed: " + workItem);
					// The put and the notify happen under the lock, so the waiter sees the entry
					// once it wakes; every callback puts exactly one key, which makes the map
					// non-empty.
					synchronized (wait) {
						results.put(HDFS_IDENTIFIERS, ids);
						wait.notify();
					}
				}
				
				@Override
				public void storageFailed(String msg) {
					LOG.debug("sql2hdfs failed. error: " + msg + ", " + workItem);
					synchronized (wait) {
						results.put(ERROR_MESSAGE, msg);
						wait.notify();
					}
				}
			});
			
			synchronized (wait) {
				LOG.debug("Waiting for sql2hdfs to finish: " + workItem);
				// Waits only while no callback has put its result, so a callback that fired before
				// this block is not missed, and a spurious wakeup waits again.
				while (results.isEmpty())
					wait.wait();
			}
			
			return results;
			
		}
	}
			
}
