/*
 * Calls the Pig and EmoNXFlow work item handlers directly, with a WorkItemManager that puts each
 * completion's results into a blocking queue. One test checks that a handler still completes items
 * after one completion threw. The other points the broker port at one nothing listens on and
 * expects a FAILED completion plus a FAILED status in tenant 5's MetaInfo record.
 */
package orchestration.servicetask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import models.MetaInfo;
import orchestration.utils.RabbitTool;

import org.drools.process.instance.impl.WorkItemImpl;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.fest.assertions.Assertions;
import org.fest.assertions.Fail;
import org.fest.assertions.MapAssert;
import org.junit.Test;

import workerinterface.Configuration;

/**
 * Handlers complete their work item when a completion or a job submission fails.
 */
public class ServiceTaskFailureTest {

    /**
     * A blocking queue, since a completion may come from another thread and the second test polls
     * it for up to 10 seconds.
     */
    private final BlockingQueue<Map<String, Object>> results = new LinkedBlockingQueue<Map<String, Object>>();

    /** Records each completion; completing item 0 throws. */
    private final WorkItemManager manager = new WorkItemManager() {
        public void completeWorkItem(long id, Map<String, Object> ret) {
            if (id == 0) {
                throw new IllegalStateException("completion failed");
            }
            results.add(ret);
        }

        public void abortWorkItem(long id) {
        }

        public void registerWorkItemHandler(String name, WorkItemHandler handler) {
        }
    };

    @Test(timeout = 10000)
    public void testCompletionAfterAFailedOne() {
        PigWorkItem pig = new PigWorkItem();
        try {
            pig.completeServiceTask(0, new HashMap<String, Object>(), manager);
            Fail.fail("completing item 0 should throw");
        } catch (IllegalStateException expected) {
        }
        // Exactly one result is expected, item 1's, because the throwing completion for item 0
        // recorded nothing.
        pig.completeServiceTask(1, new HashMap<String, Object>(), manager);
        Assertions.assertThat(results).hasSize(1);
    }

    @Test(timeout = 10000)
    public void testFailedSubmission() throws Exception {
        RabbitTool.initWorkers();
        // Nothing listens on port 1, so the job cannot be submitted.
        Configuration.get().setRmqAmqpPort("1");
        WorkItemImpl item = new WorkItemImpl();
        item.setId(2);
        item.setParameter("tenant.id", "5");
        // executeWorkItem is expected to report the failed submission by completing item 2 with
        // status FAILED rather than by throwing.
        new EmoNXFlowWorkItem().executeWorkItem(item, manager);
        Assertions.assertThat(results.poll(10, TimeUnit.SECONDS)).includes(MapAssert.entry("status", "FAILED"));
        Assertions.assertThat(MetaInfo.findSingle(5L, "JBPM_ESP_5", "ESP_AGLM_BI_PF").getMetaKey("workitem.status")).isEqualTo("FAILED");
    }
}
