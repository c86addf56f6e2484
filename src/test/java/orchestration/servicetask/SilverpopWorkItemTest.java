/*
 * Calls SilverpopWorkItem directly, each time after storing a mail-table range for the tenant, and
 * checks which import job it sends for the part of the requested interval that the range lacks. A
 * worker defined in the test records mail-table jobs, answers them with parent lists and completes
 * every job with status 200. A MockWorker takes the jar-file jobs. The helper run stores the
 * range, starts the work item and waits up to 10 seconds for its completion.
 */
package orchestration.servicetask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import models.MetaInfo;
import orchestration.MockWorker;
import orchestration.WorkerBasedTest;
import orchestration.utils.RabbitTool;

import org.drools.process.instance.impl.WorkItemImpl;
import org.drools.runtime.process.WorkItemHandler;
import org.drools.runtime.process.WorkItemManager;
import org.fest.assertions.Assertions;
import org.fest.assertions.MapAssert;
import org.junit.Test;

import workerinterface.Worker;
import workerinterface.WorkerMessage;
import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;

/**
 * The mail table interval, 12/30/2012 with its 60-day look-back to 12/31/2012 2 PM, against the range
 * stored for a tenant. Each case has a tenant of its own.
 */
public class SilverpopWorkItemTest extends WorkerBasedTest {

    private static final String START = "12/30/2012 00:00:00 AM";
    private static final String END = "12/31/2012 02:00:00 PM";
    private static final long HOUR = 3600 * 1000L;

    /**
     * Copy-on-write because the worker adds to it on the consumer thread while the test thread
     * reads and removes.
     */
    private final List<WorkerMessage> mailTableJobs = new CopyOnWriteArrayList<WorkerMessage>();
    private final BlockingQueue<Map<String, Object>> results = new LinkedBlockingQueue<Map<String, Object>>();

    @Test
    public void testMailTableInterval() throws Exception {
        new Worker() {
            public String getChannelID() {
                return MessageChannelEnum.SILVERPOP_IMPORT.getName();
            }

            public void receiveMessage(WorkerMessage message) throws MessageException {
                if (message.getPayload().get("mailing.list").equals("true")) {
                    mailTableJobs.add(message);
                    // The reply's lists "3,1,3" merge with the stored "1,2" into the expected
                    // "1,2,3", so duplicates are dropped and the result is sorted.
                    message.addPayload("mailing.parentlists", "3,1,3");
                }
                message.setStatus(200);
                sendCompleteMessage(message);
            }
        }.startListening();
        new MockWorker(MessageChannelEnum.JARFILE_CHANNEL.getName()).startListening();
        RabbitTool.initWorkers();
        DateFormat in = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        DateFormat out = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
        // Both bounds are epoch milliseconds. start lies 60 × 24 hours, 5,184,000,000 ms, before
        // the interval start, and end is the interval end.
        long start = in.parse(START).getTime() - 60 * 24 * HOUR;
        long end = in.parse(END).getTime();

        // A later end imports the missing tail; the stored range and parent lists then widen.
        Assertions.assertThat(run(1, start, end - HOUR, "1,2")).includes(MapAssert.entry("status", "SUCCEEDED"));
        // The stored range start..end-1h is set against the requested start..end, so the recorded
        // job must cover end-1h to end, written to the minute.
        Assertions.assertThat(mailTableJobs.remove(0).getPayload()).includes(
                MapAssert.entry("start.date", out.format(end - HOUR)), MapAssert.entry("end.date", out.format(end)));
        MetaInfo mailtable = MetaInfo.findSingle(1L, "JBPM_ESP_1", "ESP_SILVERPOP1_PF_MAILTABLE");
        Assertions.assertThat(mailtable.getAll()).includes(MapAssert.entry("interval.first", start + ""),
                MapAssert.entry("interval.last", end + ""), MapAssert.entry("mailing.parentlists", "1,2,3"));

        // An earlier start imports the missing head.
        run(2, start + HOUR, end, "");
        // The stored range start+1h..end leaves start to start+1h uncovered, so that hour is the
        // expected job. The run's own result is not checked.
        Assertions.assertThat(mailTableJobs.remove(0).getPayload()).includes(
                MapAssert.entry("start.date", out.format(start)), MapAssert.entry("end.date", out.format(start + HOUR)));

        // Missing on both sides fails with no job.
        Assertions.assertThat(run(3, start + HOUR, end - HOUR, "")).includes(
                MapAssert.entry("status", "FAILED"), MapAssert.entry("statuscode", "400"));
        // The two earlier jobs were removed from the list, so an empty list means this case sent
        // none.
        Assertions.assertThat(mailTableJobs).isEmpty();
    }

    /**
     * Stores the range on a new record in group "JBPM_ESP_" plus the tenant and uses the tenant as
     * the item id. It returns the completion's results, or null when none arrives within 10
     * seconds.
     */
    private Map<String, Object> run(long tenant, long first, long last, String parentLists) throws Exception {
        Map<String, String> range = new HashMap<String, String>();
        range.put("interval.first", first + "");
        range.put("interval.last", last + "");
        range.put("mailing.parentlists", parentLists);
        MetaInfo.createMeta(tenant, "JBPM_ESP_" + tenant, "ESP_SILVERPOP1_PF_MAILTABLE").putMeta(range);
        WorkItemImpl item = new WorkItemImpl();
        item.setId(tenant);
        item.setParameter("tenant.id", tenant + "");
        item.setParameter("interval.start", START);
        item.setParameter("interval.end", END);
        new SilverpopWorkItem().executeWorkItem(item, new WorkItemManager() {
            public void completeWorkItem(long id, Map<String, Object> ret) {
                results.add(ret);
            }

            public void abortWorkItem(long id) {
            }

            public void registerWorkItemHandler(String name, WorkItemHandler handler) {
            }
        });
        return results.poll(10, TimeUnit.SECONDS);
    }
}
