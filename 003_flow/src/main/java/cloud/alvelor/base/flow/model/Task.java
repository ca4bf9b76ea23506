package cloud.alvelor.base.flow.model;

import java.time.Instant;
import java.util.Objects;

/**
 * A single assignment of a {@link Step} to an assignee.
 */
public record Task(String id, String instanceId, String stepId, String assigneeId,
                   TaskStatus status, TaskOutcome outcome,
                   int lockVersion, Instant createdAt, Instant finishedAt) {
    /**
     * Only status is required; outcome, finishedAt and all ids may be null.
     */
    public Task {
        Objects.requireNonNull(status, "Task.status must not be null");
    }
}
