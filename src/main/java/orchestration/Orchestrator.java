/*
 * Runs Drools rules and jBPM processes compiled from classpath resources into one knowledge base,
 * which is built lazily and shared. processEvent inserts one event into a new session, fires the
 * rules and disposes of the session. startProcess opens a session, binds each service-task name to
 * its handler, starts the process by id with the given parameters, and returns the instance's
 * variables as they stand when the start call returns. main exercises both paths.
 */
package orchestration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import orchestration.servicetask.EmoNXFlowWorkItem;
import orchestration.servicetask.MailChimpWorkItem;
import orchestration.servicetask.MapReduceWorkItem;
import orchestration.servicetask.PigWorkItem;
import orchestration.servicetask.SilverpopExportItem;
import orchestration.servicetask.SilverpopWorkItem;
import orchestration.servicetask.SqoopImportWorkItem;

import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.process.ProcessInstance;
import org.jbpm.process.instance.context.variable.VariableScopeInstance;
import org.jbpm.process.instance.impl.demo.SystemOutWorkItemHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Orchestrator {

    final static Logger LOG = LoggerFactory.getLogger(SqoopImportWorkItem.class);
    /**
     * Null until the first getKnowledgeBase call; every session is created from it.
     */
    private static KnowledgeBase kbase;

    public static void main(String[] args) {

        //Fire events
        processEvent(new A1Event(A1Event.EventType.DW_FINISHED));
        processEvent(new A1Event(A1Event.EventType.BI_FINISHED));

        //Start process
        Map<String, Object> params = new HashMap<String, Object>();
        // The map's keys become the started process's variables.
        params.put("p_jdbc_connection_str_2", "jdbc:some_url");
        params.put("p_tables_2", Arrays.asList("ACCOUNT", "CONTACT"));
        startProcess(A1ProcessEnum.CHURN, params);
    }


    public static void processEvent(A1Event event) {
        StatefulKnowledgeSession ksession = null;
        try {
            // A new session per event keeps facts from earlier events out of this event's rule
            // firing. The finally block disposes of it even when a rule throws.
            ksession = getKnowledgeBase().newStatefulKnowledgeSession();
            ksession.insert(event);
            ksession.fireAllRules();
        } finally {
            if (ksession != null) {
                ksession.dispose();
            }
        }
    }

    public static Map<String, Object> startProcess(A1ProcessEnum process, Map<String, Object> params) {
        StatefulKnowledgeSession ksession = getKnowledgeBase().newStatefulKnowledgeSession();
        // Handlers are registered before the start so that tasks reached during startProcess find
        // them.
        registerWorkItem(ksession);
        // process.getId() must name a process declared in one of the BPMN resources loaded into
        // kbase.
        ProcessInstance pi = ksession.startProcess(process.getId(), params);
        // The cast to the jBPM implementation type gives access to the VariableScope context. If
        // the process runs to completion inside startProcess, these are its final values.
        VariableScopeInstance variableScope = (VariableScopeInstance) ((org.jbpm.process.instance.ProcessInstance) pi).getContextInstance("VariableScope");
        if (variableScope != null) {
            return variableScope.getVariables();
        } else {
            throw new IllegalArgumentException("Could not find variable scope for process instance ");
        }
    }

    /**
     * Each string key must match the task name used in the process definitions.
     */
    private static void registerWorkItem(StatefulKnowledgeSession ksession) {
        ksession.getWorkItemManager().registerWorkItemHandler("SqoopImport", new SqoopImportWorkItem());
        ksession.getWorkItemManager().registerWorkItemHandler("SystemOut", new SystemOutWorkItemHandler());
        ksession.getWorkItemManager().registerWorkItemHandler("Silverpop", new SilverpopWorkItem());
        ksession.getWorkItemManager().registerWorkItemHandler("Pig", new PigWorkItem());
        ksession.getWorkItemManager().registerWorkItemHandler("EmoNXFlow", new EmoNXFlowWorkItem());
        ksession.getWorkItemManager().registerWorkItemHandler("SilverpopExport", new SilverpopExportItem());
        ksession.getWorkItemManager().registerWorkItemHandler("MailChimp", new MailChimpWorkItem());
        ksession.getWorkItemManager().registerWorkItemHandler("MapReduce", new MapReduceWorkItem());
    }

    /**
     * Built lazily under the class lock, so concurrent first calls compile the resources once. If
     * any resource fails to compile, the errors are printed and kbase stays null.
     */
    private static synchronized KnowledgeBase getKnowledgeBase() {
        if (kbase == null) {
            KnowledgeBuilder kbuilder = KnowledgeBuilderFactory.newKnowledgeBuilder();
            kbuilder.add(ResourceFactory.newClassPathResource("rules.drl"), ResourceType.DRL);
            kbuilder.add(ResourceFactory.newClassPathResource("churnProcess.bpmn"), ResourceType.BPMN2);
            kbuilder.add(ResourceFactory.newClassPathResource("mapReduce.bpmn"), ResourceType.BPMN2);

            kbuilder.add(ResourceFactory.newClassPathResource("mapReduce2.bpmn"), ResourceType.BPMN2);
            kbuilder.add(ResourceFactory.newClassPathResource("mailchimp.bpmn"), ResourceType.BPMN2);

            // Errors from all five resources are checked together after every resource has been
            // added.
            KnowledgeBuilderErrors errors = kbuilder.getErrors();
            if (errors.size() > 0) {
                for (KnowledgeBuilderError error : errors) {
                    System.err.println(error);
                }
                throw new RuntimeException("Could not parse knowledge.");
            }

            kbase = KnowledgeBaseFactory.newKnowledgeBase();
            kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());
        }
        return kbase;
    }
}
