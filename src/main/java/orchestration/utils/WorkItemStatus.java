/*
 * Lists work item states from scheduled to outcome, plus four numbered steps.
 */
package orchestration.utils;

public enum WorkItemStatus {

	SCHEDULED, STARTED, SUCCEEDED, FAILED, STEP1, STEP2, STEP3, STEP4;
}
