/*
 * Drives the EMO process against MockWorkers on the Silverpop import, jar file, Silverpop export
 * and Pig channels. It checks both the jobs they received and the MetaInfo records the run leaves.
 * Tenant 0's "JBPM_RUNNING_TASKS" record marks a task in flight, and tenant 8's
 * "ESP_SILVERPOP1_PF" record holds the output paths that later jobs must read. The second run
 * checks that the first run's events are carried into the new jobs.
 */
package orchestration.process;

import java.util.HashMap;
import java.util.Map;

import models.MetaInfo;
import orchestration.A1ProcessEnum;
import orchestration.MockWorker;
import orchestration.Orchestrator;
import orchestration.TestingUtils;
import orchestration.WorkerBasedTest;

import org.fest.assertions.Assertions;
import org.fest.assertions.MapAssert;
import org.junit.Test;

import workerinterface.messages.MessageChannelEnum;

/**
 * The whole EMO pipeline, run twice for the demo tenant: the Pig job waits in its queue during the
 * first run until its worker starts.
 */
public class EmoPipelineTest extends WorkerBasedTest {

    @Test
    public void testPipeline() throws Exception {
        TestingUtils.coverDemoMailTable();
        MockWorker silverpop = new MockWorker(MessageChannelEnum.SILVERPOP_IMPORT.getName());
        final MockWorker jarFile = new MockWorker(MessageChannelEnum.JARFILE_CHANNEL.getName());
        final MockWorker export = new MockWorker(MessageChannelEnum.SILVERPOP_EXPORT.getName());
        MockWorker pig = new MockWorker(MessageChannelEnum.PIG.getName());
        silverpop.startListening();
        jarFile.startListening();
        export.startListening();

        // The Pig worker starts only after the running-task record and the run flag have been
        // seen, so both are observed while the pipeline cannot get past the Pig job.
        Orchestrator.startProcess(A1ProcessEnum.EMO, new HashMap<String, Object>());
        TestingUtils.waitFor(() -> MetaInfo.findSingle(0L, "JBPM_RUNNING_TASKS", "") != null);
        Assertions.assertThat(MetaInfo.findSingle(0L, "JBPM_RUNNING_TASKS", "")).isNotNull();
        Assertions.assertThat(MetaInfo.findSingle(0L, "JBPM_RUN_TASKS", "TASK_TOKEN").getMetaKey("performTasks")).isEqualTo("true");
        pig.startListening();
        // A task's running record goes once its completion has run the next task.
        TestingUtils.waitFor(() -> export.getMessageBodies().size() == 1
                && MetaInfo.findSingle(0L, "JBPM_RUNNING_TASKS", "") == null);

        MetaInfo first = MetaInfo.findSingle(8L, "JBPM_ESP_8", "ESP_SILVERPOP1_PF");
        Map<String, String> pigJob = pig.getMessageBodies().get(0).getPayload();
        Assertions.assertThat(pigJob).includes(MapAssert.entry("pig.input.path", first.getMetaKey("out.aglm.events")));
        String runFolder = pigJob.get("a1delete0").substring("rawf:/".length());
        Assertions.assertThat(pigJob.get("pig.script")).contains(runFolder + "cube").excludes("/tmp/current_temp_path/cube");
        Assertions.assertThat(first.getMetaKey("processed.to.cube")).isEqualTo("true");
        Assertions.assertThat(MetaInfo.findSingle(0L, "JBPM_RUNNING_TASKS", "")).isNull();
        // Index 1 is the first run's second jar job. Its a1arguments5 text must name the stored
        // events and contact paths and tenant 8.
        Assertions.assertThat(jarFile.getMessageBodies().get(1).getPayload().get("a1arguments5")).contains(
                "\"in.aglm.events\": [\"" + first.getMetaKey("out.aglm.events") + "\"]").contains(
                "\"in.aglm.contact\": [\"" + first.getMetaKey("out.aglm.contact") + "\"]").contains(
                "\"tenant.id\": [\"8\"]");
        Assertions.assertThat(export.getMessageBodies().get(0).getPayload()).includes(
                MapAssert.entry("mappingfile", "rawf://user/ubuntu/rawfs/tabl1f0ebc129d27455e84be46c9e460a9db/"));

        Orchestrator.startProcess(A1ProcessEnum.EMO, new HashMap<String, Object>());
        TestingUtils.waitFor(() -> export.getMessageBodies().size() == 2);

        MetaInfo second = MetaInfo.findSingle(8L, "JBPM_ESP_8", "ESP_SILVERPOP1_PF");
        Assertions.assertThat(pig.getMessageBodies().get(1).getPayload()).includes(
                MapAssert.entry("pig.input.path", second.getMetaKey("out.aglm.events")));
        // Each run sends two jar jobs, so index 3 is the second one of the second run. Its events
        // input must list the new events path first, then the first run's, separated by a comma.
        Assertions.assertThat(jarFile.getMessageBodies().get(3).getPayload().get("a1arguments5")).contains(
                second.getMetaKey("out.aglm.events") + "," + first.getMetaKey("out.aglm.events"));
        Assertions.assertThat(export.getMessageBodies().get(1).getPayload()).includes(
                MapAssert.entry("mappingfile", "rawf://user/ubuntu/rawfs/tabl1f0ebc129d27455e84be46c9e460a9dc/"));
        // The second export reuses the tenant's export entry.
        Assertions.assertThat(MetaInfo.findList(8L, "JBPM_ESP_8", "ESP_SILVERPOP1_EI_P", 0, 10)).hasSize(1);
    }
}
