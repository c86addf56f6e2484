/*
 * Starts the MAPREDUCE process with a jar path, HDFS output and temp folders and numbered
 * arguments. It waits for the "output" variable and checks the job that the jar-file worker
 * received.
 */
package orchestration.process;

import java.util.HashMap;
import java.util.Map;

import orchestration.A1ProcessEnum;
import orchestration.MockWorker;
import orchestration.Orchestrator;
import orchestration.TestingUtils;
import orchestration.WorkerBasedTest;

import org.fest.assertions.Assertions;
import org.fest.assertions.MapAssert;
import org.junit.Test;

import workerinterface.messages.MessageChannelEnum;

public class MapReduceProcessTest extends WorkerBasedTest {

    @Test
    public void testStartProcess() throws Exception {
        MockWorker jarFile = new MockWorker(MessageChannelEnum.JARFILE_CHANNEL.getName());
        jarFile.startListening();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("jarfile", "/mrjobs/job.jar");
        params.put("hdfsoutput", "/user/ubuntu/out/");
        params.put("hdfstemp", "/user/ubuntu/tmp/");
        params.put("arguments0", "first");
        params.put("arguments1", "second");
        // arguments2 is left out, so this entry is expected not to reach the job: arguments are
        // taken in order only up to the first missing index.
        params.put("arguments3", "after the gap");

        final Map<String, Object> variables = Orchestrator.startProcess(A1ProcessEnum.MAPREDUCE, params);
        TestingUtils.waitFor(() -> variables.get("output") != null);

        Map<String, String> job = jarFile.getMessageBodies().get(0).getPayload();
        // The expected renaming keeps jarfile, gives the HDFS folders the "a1jobconf." prefix and
        // turns argumentsN into a1argumentsN. The output variable must equal hdfsoutput.
        Assertions.assertThat(job).includes(
                MapAssert.entry("jarfile", "/mrjobs/job.jar"),
                MapAssert.entry("a1jobconf.hdfsoutput", "/user/ubuntu/out/"),
                MapAssert.entry("a1jobconf.hdfstemp", "/user/ubuntu/tmp/"),
                MapAssert.entry("a1arguments0", "first"),
                MapAssert.entry("a1arguments1", "second"));
        Assertions.assertThat(job.containsKey("a1arguments3")).isFalse();
        Assertions.assertThat(variables).includes(MapAssert.entry("output", "/user/ubuntu/out/"));
    }
}
