/*
 * Holds an instance id, flow key and status in final fields that the constructor sets once and the
 * getters read back; all three are required.
 */
package cloud.alvelor.base.flow.event;

import cloud.alvelor.base.event.Event;
import cloud.alvelor.base.flow.model.InstanceStatus;

import java.util.Objects;

/**
 * Event fired when a flow instance reaches a terminal status.
 */
public final class FlowCompletedEvent extends Event {

    private final String instanceId;
    private final String flowKey;
    private final InstanceStatus status;

    /**
     * Each argument goes through Objects.requireNonNull, so a null throws NullPointerException
     * with the field name as its message; the fixed string "flow" goes to the Event constructor.
     */
    public FlowCompletedEvent(String instanceId, String flowKey, InstanceStatus status) {
        super("flow");
        this.instanceId = Objects.requireNonNull(instanceId, "instanceId");
        this.flowKey = Objects.requireNonNull(flowKey, "flowKey");
        this.status = Objects.requireNonNull(status, "status");
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getFlowKey() {
        return flowKey;
    }

    public InstanceStatus getStatus() {
        return status;
    }
}
