package cloud.alvelor.base.flow.observability;

import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.TaskOutcome;

import java.time.Duration;

/**
 * NoOpFlowMetrics and BaseObservabilityFlowMetrics both accept null arguments without throwing.
 */
public interface FlowMetrics {

    void recordInstanceStarted(String flowKey);

    void recordInstanceCompleted(String flowKey, InstanceStatus finalStatus);

    void recordTaskCreated(String flowKey, String stepId);

    void recordTaskCompleted(String flowKey, String stepId, TaskOutcome outcome);

    void recordOperationDuration(String type, Duration elapsed);

    /**
     * Sets an absolute count, not a delta.
     */
    void updateTodoSize(int size);
}
