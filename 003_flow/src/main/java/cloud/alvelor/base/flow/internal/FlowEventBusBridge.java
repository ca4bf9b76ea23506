package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.event.FlowCompletedEvent;
import cloud.alvelor.base.flow.event.FlowStartedEvent;
import cloud.alvelor.base.flow.event.TaskCirculatedEvent;
import cloud.alvelor.base.flow.model.InstanceStatus;

import java.util.List;

/**
 * Bridge that publishes engine lifecycle events on the
 * {@code cloud.alvelor.base.event.OpenEvent} bus so consumers can subscribe
 * without holding a local Observer reference.
 *
 */
public final class FlowEventBusBridge {

    /**
     * Public entry point for code outside this package, which cannot reach FlowEventBus directly.
     * Listener failures never reach callers of these methods, except OutOfMemoryError and
     * ThreadDeath.
     */
    private FlowEventBusBridge() { /* static facade */ }

    public static void publishStarted(String instanceId, String flowKey, String initiatorId) {
        FlowEventBus.publish(new FlowStartedEvent(instanceId, flowKey, initiatorId));
    }

    public static void publishCompleted(String instanceId, String flowKey, InstanceStatus status) {
        FlowEventBus.publish(new FlowCompletedEvent(instanceId, flowKey, status));
    }

    /** Publish a {@link TaskCirculatedEvent} for a {@code circulate} call. */
    public static void publishCirculated(String instanceId, String taskId,
                                         String fromUserId, List<String> toUserIds) {
        // The recipient list is handed to the event as given by the caller.
        FlowEventBus.publish(new TaskCirculatedEvent(instanceId, taskId, fromUserId, toUserIds));
    }
}
