/*
 * Runs the CHURN process twice and checks the variables startProcess returns. The Sqoop import
 * channel is served by a worker defined in the test, which completes every job with the status
 * held in replyStatus.
 */
package orchestration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orchestration.servicetask.SqoopImportWorkItem;

import org.fest.assertions.Assertions;
import org.junit.Test;

import workerinterface.Worker;
import workerinterface.WorkerMessage;
import workerinterface.messages.MessageChannelEnum;
import workerinterface.messages.MessageException;

public class ChurnRepliesTest extends WorkerBasedTest {

    /**
     * Volatile because receiveMessage reads it on the broker client's consumer thread while the
     * test thread sets it.
     */
    private volatile int replyStatus;

    @Test
    public void testSqoopReplies() throws MessageException {
        new Worker() {
            public String getChannelID() {
                return MessageChannelEnum.SQOOP_IMPORT_CHANNEL.getName();
            }

            public void receiveMessage(WorkerMessage message) throws MessageException {
                message.setStatus(replyStatus);
                sendCompleteMessage(message);
            }
        }.startListening();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("p_jdbc_connection_str_2", "jdbc:some_url");
        params.put("p_tables_2", Arrays.asList("ACCOUNT", "CONTACT"));

        replyStatus = 500;
        // The variables are read without waiting, so startProcess is expected to return only after
        // the import's reply has been applied. Status 500 should leave an error message and no
        // identifiers.
        Map<String, Object> failed = Orchestrator.startProcess(A1ProcessEnum.CHURN, params);
        Assertions.assertThat(failed.get(SqoopImportWorkItem.ERROR_MESSAGE)).isNotNull();
        Assertions.assertThat(failed.get(SqoopImportWorkItem.HDFS_IDENTIFIERS)).isNull();

        replyStatus = 200;
        Map<String, Object> imported = Orchestrator.startProcess(A1ProcessEnum.CHURN, params);
        Assertions.assertThat((List<?>) imported.get(SqoopImportWorkItem.HDFS_IDENTIFIERS)).hasSize(2);
        Assertions.assertThat(imported.get(SqoopImportWorkItem.ERROR_MESSAGE)).isNull();
    }
}
