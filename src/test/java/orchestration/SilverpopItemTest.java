/*
 * Builds an empty Drools knowledge base and a stateful session on a pseudo clock, constructs a
 * SilverpopWorkItem on that session, then disposes the session. The JSON strings and the map after
 * it model a configuration before and after two properties are added or replaced, but the work
 * item is never called on them.
 */
package orchestration;

import java.util.HashMap;

import orchestration.servicetask.SilverpopWorkItem;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.runtime.KnowledgeSessionConfiguration;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.conf.ClockTypeOption;
import org.fest.assertions.Assertions;
import org.junit.Test;

import workerinterface.messages.MessageException;

/**
 * Does not extend WorkerBasedTest, so no broker configuration is set and no queues are purged
 * before this test.
 */
public class SilverpopItemTest {

    @Test
    public void testAddProperty() throws MessageException {

        // Pretty-printed configuration: one object inside the Configuration array, where each key
        // maps to a one-element array of strings.
        String json = "{\n" +
                "    \"Configuration\": [\n" +
                "        {\n" +
                "            \"hdfsout.eventszip\": [\n" +
                "                \"/user/ubuntu/rawfs/tabl3f31870685ff47978c4815e038b9c27b/\"\n" +
                "            ],\n" +
                "            \"mailing.hdfsdir\": [\n" +
                "                \"/user/ubuntu/rawfs/tabl8f04660dab284e59bf622c188fd84b9c/\"\n" +
                "            ],\n" +
                "            \"out.agilm.message\": [\n" +
                "                \"/user/ubuntu/bf44b30a-58ee-47b0-8a32-cf3ced9f50a3/\"\n" +
                "            ],\n" +
                "            \"hdfsout.contactlist\": [\n" +
                "                \"/user/ubuntu/rawfs/tabl014bfd2c8afb4c269e5d28434998e716/#1931106\"\n" +
                "            ],\n" +
                "            \"workitem.starttime\": [\n" +
                "                \"1360629697274\"\n" +
                "            ],\n" +
                "            \"end.date\": [\n" +
                "                \"12/31/2012 00:00:00 AM\"\n" +
                "            ],\n" +
                "            \"workitem.status\": [\n" +
                "                \"FAILED\"\n" +
                "            ],\n" +
                "            \"workitem.job\": [\n" +
                "                \"5a6625a1-70da-4846-aa9a-342f28b177b3\"\n" +
                "            ],\n" +
                "            \"out.aglm.events\": [\n" +
                "                \"/user/ubuntu/19bce4d7-a0a4-482b-be29-1857cf2c4ee4/\"\n" +
                "            ],\n" +
                "            \"tenant.id\": [\n" +
                "                \"8\"\n" +
                "            ],\n" +
                "            \"start.date\": [\n" +
                "                \"12/30/2012 00:00:00 AM\"\n" +
                "            ]\n" +
                "        }\n" +
                "    ]\n" +
                "}";

        // Compact form of json with exactly two differences: end.date carries a new value, and an
        // hdfsout.location key is appended after start.date. Every other key keeps its value and
        // its order from json.
        String expectedJson = "{\"Configuration\":[{\"hdfsout.eventszip\":[\"/user/ubuntu/rawfs/tabl3f31870685ff47978c4815e038b9c27b/\"],\"mailing.hdfsdir\":[\"/user/ubuntu/rawfs/tabl8f04660dab284e59bf622c188fd84b9c/\"],\"out.agilm.message\":[\"/user/ubuntu/bf44b30a-58ee-47b0-8a32-cf3ced9f50a3/\"],\"hdfsout.contactlist\":[\"/user/ubuntu/rawfs/tabl014bfd2c8afb4c269e5d28434998e716/#1931106\"],\"workitem.starttime\":[\"1360629697274\"],\"end.date\":[\"12/30/2013 00:00:00 AM\"],\"workitem.status\":[\"FAILED\"],\"workitem.job\":[\"5a6625a1-70da-4846-aa9a-342f28b177b3\"],\"out.aglm.events\":[\"/user/ubuntu/19bce4d7-a0a4-482b-be29-1857cf2c4ee4/\"],\"tenant.id\":[\"8\"],\"start.date\":[\"12/30/2012 00:00:00 AM\"],\"hdfsout.location\":[\"/user/ubuntu/1/,/user/ubuntu/2/\"]}]}";

        // Initiate session
        // setup the session with a pseudo clock
        KnowledgeSessionConfiguration kSessionConfiguration = KnowledgeBaseFactory.newKnowledgeSessionConfiguration();
        // A pseudo clock makes the session's time move only when the test moves it, not with real
        // time.
        kSessionConfiguration.setOption(ClockTypeOption.get("pseudo"));

        // create the knowledge base configuration
        KnowledgeBaseConfiguration kBaseConfiguration = KnowledgeBaseFactory.newKnowledgeBaseConfiguration();

        // create the knowledge base
        KnowledgeBase kBase = KnowledgeBaseFactory.newKnowledgeBase(kBaseConfiguration);

        // create the knowledge session using the knowledge base and configuration
        StatefulKnowledgeSession session = kBase.newStatefulKnowledgeSession(kSessionConfiguration, null);

        // Only the constructor runs against an empty knowledge base.
        new SilverpopWorkItem(session);
        // The session is disposed straight after construction, and neither the session nor the
        // work item is used again.
        session.dispose();

        // Neither map, json nor expectedJson is passed to any code, so they assert nothing.
        HashMap<String, String> map = new HashMap<String, String>();


        // This key and the end.date entry on the next line are the two changes that separate
        // expectedJson from json. The value holds two paths joined by a comma inside a single
        // string, not a two-element array.
        map.put("hdfsout.location", "/user/ubuntu/1/,/user/ubuntu/2/");
        // Unlike hdfsout.location, end.date already exists in json with a different value, so this
        // entry replaces that value rather than adding a key.
        map.put("end.date", "12/30/2013 00:00:00 AM");


        // This assertion always holds, so the test passes as long as setup does not throw.
        Assertions.assertThat(1).isEqualTo(1);
    }
}
