/*
 * Runs the MAILCHIMP process for tenant 3 with an interval in the pattern "MM/dd/yyyy hh:mm:ss aa"
 * and an API key. It then checks the import job sent to the MailChimp worker, the jar job that
 * follows and the variables the run sets. The test polls the returned map until "status" appears,
 * so that map is expected to be filled in as the run goes on.
 */
package orchestration.process;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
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

public class MailChimpProcessTest extends WorkerBasedTest {

    private static final String START = "12/30/2012 00:00:00 AM";
    private static final String END = "12/31/2012 02:00:00 PM";

    @Test
    public void testStartProcess() throws Exception {
        MockWorker mailchimp = new MockWorker(MessageChannelEnum.MAILCHIMP_IMPORT.getName());
        MockWorker jarFile = new MockWorker(MessageChannelEnum.JARFILE_CHANNEL.getName());
        mailchimp.startListening();
        jarFile.startListening();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("tenant_id", "3");
        params.put("interval_start", START);
        params.put("interval_end", END);
        params.put("apikey", "key-1");

        final Map<String, Object> variables = Orchestrator.startProcess(A1ProcessEnum.MAILCHIMP, params);
        TestingUtils.waitFor(() -> variables.get("status") != null);

        // The worker is expected to get its dates in the Date.toString pattern. Each expected
        // value is therefore the JBPM-pattern string parsed and formatted again in the local zone,
        // and list.startdate takes the interval start as well.
        DateFormat jbpm = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        DateFormat standard = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        Assertions.assertThat(mailchimp.getMessageBodies().get(0).getPayload()).includes(
                MapAssert.entry("tenant.id", "3"),
                MapAssert.entry("list.startdate", standard.format(jbpm.parse(START))),
                MapAssert.entry("campaign.sendstartdate", standard.format(jbpm.parse(START))),
                MapAssert.entry("campaign.sendenddate", standard.format(jbpm.parse(END))),
                MapAssert.entry("apikey", "key-1"));
        Assertions.assertThat(jarFile.getMessageBodies().get(0).getPayload()).includes(
                MapAssert.entry("a1arguments0", "Stage_MailChimpToAGLM"),
                MapAssert.entry("a1arguments2", "mailchimp"));
        Assertions.assertThat(variables).includes(MapAssert.entry("status", "SUCCEEDED"));
        Assertions.assertThat(variables.get("out_aglm_events")).isNotNull();
        Assertions.assertThat(variables.get("out_aglm_message")).isNotNull();
        Assertions.assertThat(variables.get("out_aglm_contact")).isNotNull();

        // An interval whose start is not before its end, or not in the pattern, fails at once and
        // sends no job.
        params.put("interval_start", END);
        // Both failures are asserted on the returned map without waiting, so they are expected
        // before startProcess returns.
        Assertions.assertThat(Orchestrator.startProcess(A1ProcessEnum.MAILCHIMP, params)).includes(
                MapAssert.entry("status", "FAILED"));
        params.put("interval_start", "12/30/2012");
        Assertions.assertThat(Orchestrator.startProcess(A1ProcessEnum.MAILCHIMP, params)).includes(
                MapAssert.entry("status", "FAILED"));
        // The pause gives any stray job time to reach the worker; only the first run's import
        // should have arrived.
        Thread.sleep(500);
        Assertions.assertThat(mailchimp.getMessageBodies()).hasSize(1);
    }
}
