/*
 * Immutable flow definition record holding the DSL JSON string, its status and the step and
 * transition lists.
 */
package cloud.alvelor.base.flow.model;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record FlowDefinition(String id, String flowKey, int version, String name,
                             String dslJson, FlowStatus status,
                             List<Step> steps, List<Transition> transitions,
                             Instant createdAt, String createdBy) {
    public FlowDefinition {
        // id, version, createdAt and createdBy are not checked; only these four must be non-null.
        Objects.requireNonNull(flowKey, "FlowDefinition.flowKey must not be null");
        Objects.requireNonNull(name, "FlowDefinition.name must not be null");
        Objects.requireNonNull(dslJson, "FlowDefinition.dslJson must not be null");
        Objects.requireNonNull(status, "FlowDefinition.status must not be null");
        // A null list becomes empty, and a given list is copied, so later edits to the caller's
        // list do not show here; List.copyOf throws on null elements.
        steps = steps == null ? List.of() : List.copyOf(steps);
        transitions = transitions == null ? List.of() : List.copyOf(transitions);
    }
}
