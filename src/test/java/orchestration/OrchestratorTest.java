/*
 * Checks the Orchestrator against a live message broker, with WorkerBasedTest filling in the
 * shared configuration and purging every queue before each test. One test compares what
 * processEvent prints for two event types. The other subscribes a MockWorker to the sqoop import
 * channel, starts the CHURN process, waits for the worker, and inspects the single message it
 * recorded.
 */
package orchestration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.fest.assertions.Assertions;
import org.fest.assertions.MapAssert;
import org.junit.Test;

import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;

public class OrchestratorTest extends WorkerBasedTest {

    @Test
    public void testProcessEvent() throws Exception {
        // printedBy captures both System.out and System.err, so a match in either stream counts; a
        // BI_FINISHED event alone must not print the marker.
        String printed = TestingUtils.printedBy(() -> Orchestrator.processEvent(new A1Event(A1Event.EventType.BI_FINISHED)));
        Assertions.assertThat(printed).excludes("Churn Executing");
        printed = TestingUtils.printedBy(() -> Orchestrator.processEvent(new A1Event(A1Event.EventType.DW_FINISHED)));
        Assertions.assertThat(printed).contains("Churn Executing");
    }

    @Test
    public void testStartProcess() throws MessageException {
        //receiver
        MockWorker worker = new MockWorker(MessageChannelEnum.SQOOP_IMPORT_CHANNEL.getName());
        // Start listening before startProcess, so the worker records the message the process sends
        // on this channel.
        worker.startListening();

        //sender
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("p_jdbc_connection_str_2", "jdbc:some_url");
        params.put("p_tables_2", Arrays.asList("ACCOUNT", "CONTACT"));

        Orchestrator.startProcess(A1ProcessEnum.CHURN, params);

        // waitForCompletion does not say whether it timed out, so a missing message shows up only
        // as a failed size check on the next line.
        worker.waitForCompletion(3000);
        Assertions.assertThat(worker.getMessageBodies().size()).isEqualTo(1);
        Assertions.assertThat(worker.getMessageBodies().get(0).getStatus()).isEqualTo(200);
        // Expects the two table names spread into table0 and table1 in list order, and the
        // connection string under the sqoop.--connect key.
        Assertions.assertThat(worker.getMessageBodies().get(0).getPayload()).includes(
                MapAssert.entry("table0", "ACCOUNT"),
                MapAssert.entry("table1", "CONTACT"),
                MapAssert.entry("sqoop.--connect", "jdbc:some_url"));
    }
}
