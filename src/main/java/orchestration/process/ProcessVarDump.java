/*
 * Builds a jBPM knowledge base from the varDumpTest.bpmn classpath resource and opens a stateful
 * session on it. It registers a VarDump handler for "VarDump" work items, then starts process
 * com.sample.umpa with three time arguments.
 */
package orchestration.process;

import java.util.HashMap;
import java.util.Map;

import orchestration.servicetask.VarDump;

import org.drools.KnowledgeBase;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;

public class ProcessVarDump {

    public static final void main(String[] args) throws Exception {

        KnowledgeBase kbase = readKnowledgeBase();
        StatefulKnowledgeSession ksession = kbase.newStatefulKnowledgeSession();
        // The handler is registered before startProcess, so VarDump tasks in the process find it
        // as soon as they are reached.
        ksession.getWorkItemManager().registerWorkItemHandler("VarDump", new VarDump());
        
        Map<String, Object> arguments = new HashMap<String, Object>();
        
        long time = System.currentTimeMillis();
        // The 1000L literal keeps the product in long arithmetic: 1000*60*60*24*30*3 =
        // 7,776,000,000 ms (90 days), which would overflow an int.
        long _3months = 1000L*60*60*24*30*3;

    	// currenttime and starttime are passed as strings, while backtracktime is passed as a
    	// Long.
    	arguments.put("currenttime",""+ time);
    	arguments.put("backtracktime", time - _3months);
    	arguments.put("starttime", ""+ time);
    	
        ksession.startProcess("com.sample.umpa", arguments);

    }
    
    

    private static KnowledgeBase readKnowledgeBase() throws Exception {
        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
        kbuilder.add(ResourceFactory.newClassPathResource("varDumpTest.bpmn"), ResourceType.BPMN2);
        return kbuilder.newKnowledgeBase();
    }

}
