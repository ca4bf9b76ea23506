package cloud.alvelor.base.flow.spi;

import java.util.Map;

/**
 * Immutable context for flow evaluation (assignee resolution, guards, expressions).
 *
 * @param instanceId    flow instance id
 * @param flowKey       flow key
 * @param currentStepId current / target step id
 * @param initiatorId   initiator user id
 * @param variables     instance variables snapshot
 */
public record FlowContext(
        String instanceId,
        String flowKey,
        String currentStepId,
        String initiatorId,
        Map<String, Object> variables
) {
    /**
     * Map.copyOf throws NullPointerException on any null key or value, so variables holding null
     * must be dropped before construction.
     */
    public FlowContext {
        // Immutable copy; a null map becomes empty
        variables = variables == null ? Map.of() : Map.copyOf(variables);
    }
}
