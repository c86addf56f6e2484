package orchestration;

/**
 * An event that the rules in rules.drl react to.
 */
public class A1Event {

    public enum EventType {
        DW_FINISHED, BI_FINISHED
    }

    private final EventType type;

    public A1Event(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
