/*
 * Implements every FlowMetrics method with an empty body, so callers can record without checks
 * when no registry is available; FlowMetricsFactory returns it for a null or unreachable registry.
 */
package cloud.alvelor.base.flow.observability;

import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.TaskOutcome;

import java.time.Duration;

public final class NoOpFlowMetrics implements FlowMetrics {

    /**
     * Shared stateless instance; the class has no private constructor, so other instances can
     * still be created and behave the same.
     */
    public static final NoOpFlowMetrics INSTANCE = new NoOpFlowMetrics();

    @Override
    public void recordInstanceStarted(String flowKey) {
    }

    @Override
    public void recordInstanceCompleted(String flowKey, InstanceStatus finalStatus) {
    }

    @Override
    public void recordTaskCreated(String flowKey, String stepId) {
    }

    @Override
    public void recordTaskCompleted(String flowKey, String stepId, TaskOutcome outcome) {
    }

    @Override
    public void recordOperationDuration(String type, Duration elapsed) {
    }

    @Override
    public void updateTodoSize(int size) {
    }
}
