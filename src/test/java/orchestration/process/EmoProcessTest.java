/*
 * Checks that starting the EMO process sends exactly one message to the Silverpop import channel
 * and one to the jar file channel. Mock workers listen on both channels before the process starts.
 * After waiting on each worker, the test asserts one message with status 200. It then checks
 * payload entries: credentials on the Silverpop message, and the stage name and arguments on the
 * jar file message.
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
import workerinterface.messages.MessageException;

/**
 * Unit test for simple process.
 */
public class EmoProcessTest extends WorkerBasedTest {

	@Test
	public void testStartProcess() throws MessageException {

		MockWorker silverpopWorker = new MockWorker(
				MessageChannelEnum.SILVERPOP_IMPORT.getName());
		MockWorker jarFileWorker = new MockWorker(
				MessageChannelEnum.JARFILE_CHANNEL.getName());
		
		// Both workers start listening before Orchestrator.startProcess, so neither channel's
		// message is sent before its listener is in place.
		silverpopWorker.startListening();
		jarFileWorker.startListening();

		// The only Silverpop job is then the event table import.
		TestingUtils.coverDemoMailTable();

		// The process starts with an empty parameter map.
		Map<String, Object> params = new HashMap<String, Object>();
		
		Orchestrator.startProcess(A1ProcessEnum.EMO, params);
		
		silverpopWorker.waitForCompletion(3000);
		// The size check before get(0) keeps this diagnostic print from throwing on an empty list,
		// so the assertion below reports the count instead.
		System.out.println("#### silverpopWorker: " + (silverpopWorker.getMessageBodies().size() > 0 ? silverpopWorker.getMessageBodies().get(0).toJson() : "null"));
		Assertions.assertThat(silverpopWorker.getMessageBodies().size()).isEqualTo(1);
		Assertions.assertThat(silverpopWorker.getMessageBodies().get(0).getStatus()).isEqualTo(200);
		Assertions.assertThat(silverpopWorker.getMessageBodies().get(0).getPayload()).includes(
				MapAssert.entry("username", "demo.user@mail.example"), 
				MapAssert.entry("password", "PASSWORD_PLACEHOLDER"), 
				MapAssert.entry("ftp.user", "demo.user@mail.example"), 
				MapAssert.entry("ftp.password", "PASSWORD_PLACEHOLDER"));
		
		jarFileWorker.waitForCompletion(3000);
		System.out.println("#### jarFileWorker: " + (jarFileWorker.getMessageBodies().size() > 0 ? jarFileWorker.getMessageBodies().get(0).toJson() : "null"));
		Assertions.assertThat(jarFileWorker.getMessageBodies().size()).isEqualTo(1);
		Assertions.assertThat(jarFileWorker.getMessageBodies().get(0).getStatus()).isEqualTo(200);
		// includes checks only the listed entries, so the payload may hold other keys as well.
		Assertions.assertThat(jarFileWorker.getMessageBodies().get(0).getPayload()).includes(
				MapAssert.entry("a1arguments0", "Stage_SilverPopToAGLM"), 
				MapAssert.entry("a1arguments1", "moosejaw"), 
				MapAssert.entry("a1arguments2", "silverpop"), 
				MapAssert.entry("a1arguments3", "remove#me"));
	}

}
