/*
 * Immutable state of one running or finished flow instance, with its current step, variables and
 * two counters; only status is required.
 */
package cloud.alvelor.base.flow.model;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public record FlowInstance(String id, String definitionId, String flowKey,
                           String initiatorId, String currentStepId,
                           InstanceStatus status,
                           Map<String, Object> variables,
                           int addsignDepth, int lockVersion,
                           Instant startedAt, Instant endedAt) {
    public FlowInstance {
        Objects.requireNonNull(status, "FlowInstance.status must not be null");
        // A null map becomes empty, and a given map is copied, so later caller edits do not leak
        // in; Map.copyOf throws on null keys or values.
        variables = variables == null ? Map.of() : Map.copyOf(variables);
    }

    /**
     * Replaces the record's generated toString, which would print every variable value, and keeps
     * the other fields in declaration order.
     */
    @Override
    public String toString() {
        // Only the size of variables is printed, never their contents.
        return "FlowInstance[id=" + id
                + ", definitionId=" + definitionId
                + ", flowKey=" + flowKey
                + ", initiatorId=" + initiatorId
                + ", currentStepId=" + currentStepId
                + ", status=" + status
                + ", variables.size=" + (variables == null ? 0 : variables.size())
                + ", addsignDepth=" + addsignDepth
                + ", lockVersion=" + lockVersion
                + ", startedAt=" + startedAt
                + ", endedAt=" + endedAt
                + "]";
    }
}
