/*
 * Holds an instance id, flow key and initiator id in final fields that the constructor sets once
 * and the getters read back.
 */
package cloud.alvelor.base.flow.event;

import cloud.alvelor.base.event.Event;

import java.util.Objects;

/**
 * Event fired when a new flow instance is started.
 */
public final class FlowStartedEvent extends Event {

    private final String instanceId;
    private final String flowKey;
    private final String initiatorId;

    public FlowStartedEvent(String instanceId, String flowKey, String initiatorId) {
        super("flow");
        this.instanceId = Objects.requireNonNull(instanceId, "instanceId");
        this.flowKey = Objects.requireNonNull(flowKey, "flowKey");
        // Unlike the other two fields, the initiator id is not null-checked, so getInitiatorId may
        // return null.
        this.initiatorId = initiatorId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getFlowKey() {
        return flowKey;
    }

    public String getInitiatorId() {
        return initiatorId;
    }
}
