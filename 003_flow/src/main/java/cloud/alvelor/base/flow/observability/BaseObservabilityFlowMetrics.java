package cloud.alvelor.base.flow.observability;

import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.TaskOutcome;
import cloud.alvelor.base.observability.metric.MetricId;
import cloud.alvelor.base.observability.metric.MetricRegistry;
import cloud.alvelor.base.observability.metric.Tag;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BaseObservabilityFlowMetrics implements FlowMetrics {

    /**
     * The cap applies separately to flow keys and step ids, so up to 1000 of each keep their own
     * tag value.
     */
    public static final int MAX_TAG_CARDINALITY = 1000;
    public static final String OVERFLOW_TAG = "_overflow_";

    private final MetricRegistry registry;

    private final AtomicInteger todoSize = new AtomicInteger(0);

    /**
     * Concurrent sets let recording threads share them, and nothing removes an entry, so a value
     * once admitted keeps its own tag for this object's lifetime.
     */
    private final Set<String> seenFlowKey = ConcurrentHashMap.newKeySet();
    private final Set<String> seenStepId = ConcurrentHashMap.newKeySet();

    public BaseObservabilityFlowMetrics(MetricRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
        registry.gauge("flow.todo.size", () -> (double) todoSize.get());
    }

    public MetricRegistry registry() {
        return registry;
    }

    @Override
    public void recordInstanceStarted(String flowKey) {
        registry.counter("flow.instance.started", Tag.of("flow_key", boundedFlowKey(flowKey))).increment();
    }

    @Override
    public void recordInstanceCompleted(String flowKey, InstanceStatus finalStatus) {
        // A null finalStatus is tagged UNKNOWN instead of failing.
        registry.counter("flow.instance.completed",
                Tag.of("flow_key", boundedFlowKey(flowKey)),
                Tag.of("status", finalStatus == null ? "UNKNOWN" : finalStatus.name()))
                .increment();
    }

    @Override
    public void recordTaskCreated(String flowKey, String stepId) {
        registry.counter("flow.task.created",
                Tag.of("flow_key", boundedFlowKey(flowKey)),
                Tag.of("step_id", boundedStepId(stepId)))
                .increment();
    }

    @Override
    public void recordTaskCompleted(String flowKey, String stepId, TaskOutcome outcome) {
        // A null outcome is tagged CANCELED.
        registry.counter("flow.task.completed",
                Tag.of("flow_key", boundedFlowKey(flowKey)),
                Tag.of("step_id", boundedStepId(stepId)),
                Tag.of("outcome", outcome == null ? "CANCELED" : outcome.name()))
                .increment();
    }

    @Override
    public void recordOperationDuration(String type, Duration elapsed) {
        // Null or negative durations are dropped without recording; Duration.ZERO is still
        // recorded.
        if (elapsed == null || elapsed.isNegative()) return;
        // 本方法接收已测得的 Duration。
        registry.timer("flow.operation.duration", Tag.of("type", nullSafe(type)))
                .record(elapsed);
    }

    @Override
    public void updateTodoSize(int size) {
        if (size < 0) {
            // 负值视作 0。
            todoSize.set(0);
        } else {
            todoSize.set(size);
        }
    }

    /**
     * Id of the gauge the constructor registers, for looking it up in the registry.
     */
    public static MetricId todoSizeMetricId() {
        return MetricId.of("flow.todo.size");
    }

    /**
     * Used for the timer's type tag, which has no cardinality cap.
     */
    private static String nullSafe(String s) {
        return s == null ? "_unknown_" : s;
    }

    private String boundedFlowKey(String flowKey) {
        if (flowKey == null) return "_unknown_";
        return boundedTag(flowKey, seenFlowKey);
    }

    private String boundedStepId(String stepId) {
        if (stepId == null) return "_unknown_";
        return boundedTag(stepId, seenStepId);
    }

    /**
     * Known values pass even after the cap is reached. For example, once 1000 distinct flow keys
     * are seen, a new 1001st key is tagged _overflow_, while any of the first 1000 keeps its own
     * tag.
     */
    private String boundedTag(String value, Set<String> seen) {
        if (seen.contains(value)) {
            return value;
        }
        if (seen.size() < MAX_TAG_CARDINALITY) {
            seen.add(value);
            return value;
        }
        return OVERFLOW_TAG;
    }
}
