/*
 * Log entry tying an Action to an instance, task, step, operator and comment; only action must be
 * non-null.
 */
package cloud.alvelor.base.flow.model;

import java.time.Instant;
import java.util.Objects;

public record HistoryRecord(String id, String instanceId, String taskId, String stepId,
                            Action action, String operatorId, String comment,
                            String extraJson, Instant createdAt) {
    public HistoryRecord {
        Objects.requireNonNull(action, "HistoryRecord.action must not be null");
    }
}
