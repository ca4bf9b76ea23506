package cloud.alvelor.base.flow.spi;

import cloud.alvelor.base.flow.model.Assignee;

import java.util.List;

/**
 * Strategy for resolving a step's {@link Assignee} into candidate user IDs.
 */
@FunctionalInterface
public interface AssigneeResolver {

    /**
     * Resolve the assignee to actual user IDs.
     *
     * @param assignee the abstract assignee
     * @param ctx      flow context (for dynamic rules / variables)
     * @return the resolved user IDs (empty if none)
     */
    List<String> resolve(Assignee assignee, FlowContext ctx);

    /**
     * Validate if a user is authorized in the given flow context.
     * Override for strict delegation validation; the default allows every user.
     *
     * @param userId the delegate user
     * @param ctx    flow context
     * @return true if delegation is allowed
     */
    default boolean validateUser(String userId, FlowContext ctx) {
        // Without an override no delegate is ever rejected, because every user ID, null included,
        // passes. Implementations needing strict delegation checks must replace this default.
        return true;
    }
}
