/*
 * Holds the shared string constant workitem.status for work item status.
 */
package orchestration.utils;

public abstract class WorkItemConstants {

	public static final String WORK_ITEM_STATUS = "workitem.status";
}
