package orchestration;

/**
 * The processes Orchestrator can start, each with the id of its process in the BPMN resources.
 */
public enum A1ProcessEnum {
    CHURN("orchestration.churn"), EMO("orchestration.emo"), MAPREDUCE("orchestration.mapreduce"), MAILCHIMP("orchestration.mailchimp");

    private final String id;

    A1ProcessEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
