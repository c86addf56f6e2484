/*
 * Calls the main methods of ProcessVarDump, PigWorkItem and VarDump with a null argument array. It
 * checks their printed output or, for PigWorkItem, the one job that a MockWorker on the Pig
 * channel receives.
 */
package orchestration;

import orchestration.process.ProcessVarDump;
import orchestration.servicetask.PigWorkItem;
import orchestration.servicetask.VarDump;

import org.fest.assertions.Assertions;
import org.fest.assertions.MapAssert;
import org.junit.Test;

import workerinterface.messages.MessageChannelEnum;

public class MainsTest extends WorkerBasedTest {

    @Test
    public void testProcessVarDump() throws Exception {
        String printed = TestingUtils.printedBy(() -> ProcessVarDump.main(null));
        Assertions.assertThat(printed).contains("VarDump START").contains("VarDump END");
    }

    @Test
    public void testPigWorkItem() throws Exception {
        MockWorker pig = new MockWorker(MessageChannelEnum.PIG.getName());
        // The worker listens before main runs so that the job is consumed, and waitForCompletion
        // is bounded at 3000 ms. The payload must carry the fixed input path and a script that
        // stores events under /tmp/current_temp_path/.
        pig.startListening();
        PigWorkItem.main(null);
        pig.waitForCompletion(3000);
        Assertions.assertThat(pig.getMessageBodies()).hasSize(1);
        Assertions.assertThat(pig.getMessageBodies().get(0).getPayload()).includes(
                MapAssert.entry("pig.input.path", "/user/ubuntu/OutEventsExample/"));
        Assertions.assertThat(pig.getMessageBodies().get(0).getPayload().get("pig.script")).contains(
                "STORE events INTO '/tmp/current_temp_path/events'");
    }

    @Test
    public void testVarDump() throws Exception {
        String printed = TestingUtils.printedBy(() -> VarDump.main(null));
        Assertions.assertThat(printed).contains(
                "/tmp/current_temp_path_asd/ asd /tmp/current_temp_path_asd/ uasd /tmp/current_temp_path_asd/");
    }
}
