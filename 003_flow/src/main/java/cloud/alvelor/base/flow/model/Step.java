/*
 * Validates one step at construction, so a Step can only exist in a shape its type allows. Each
 * StepType decides which of strategy, mode and assignees must be set: APPROVE needs a mode string
 * and assignees, VOTE needs one of four strategies and assignees, and END takes none of them. Each
 * failure throws DslParseException with either the general invalid-DSL code or the invalid-enum
 * code.
 */
package cloud.alvelor.base.flow.model;

import cloud.alvelor.base.flow.exception.DslParseException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.internal.InputSanitizer;

import java.util.List;
import java.util.Objects;

public record Step(String id, StepType type, Strategy strategy, String mode, List<Assignee> assignees) {

    /**
     * Modes are matched as exact, case-sensitive strings, so "Sequential" fails; an APPROVE step
     * cannot use the Strategy constants SEQUENTIAL or ONE_OF_N instead, because it must leave
     * strategy null.
     */
    private static final String MODE_SEQUENTIAL = "sequential";
    private static final String MODE_ONE_OF_N = "one_of_n";

    public Step {
        Objects.requireNonNull(id, "Step.id must not be null");
        Objects.requireNonNull(type, "Step.type must not be null");
        // The null check above runs first so isBlank cannot fail on null; the messages below embed
        // id, so it is made usable before they run.
        if (id.isBlank()) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(), "Step.id must not be blank");
        }
        // The list is normalised before the switch, so a null list counts as empty: APPROVE and
        // VOTE reject it, while END accepts it.
        assignees = assignees == null ? List.of() : List.copyOf(assignees);

        // This is a switch statement with no default, so a constant added to StepType without a
        // case here would pass with none of these checks.
        switch (type) {
            case APPROVE -> {
                // A null mode fails too, and the rejected value is echoed through
                // InputSanitizer.forErrorMessage rather than raw.
                if (mode == null || (!MODE_SEQUENTIAL.equals(mode) && !MODE_ONE_OF_N.equals(mode))) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID_ENUM.code(),
                            "Step[" + id + "] of type APPROVE requires mode='sequential' or 'one_of_n', got: "
                                    + InputSanitizer.forErrorMessage(mode));
                }
                if (strategy != null) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type APPROVE must not declare strategy");
                }
                if (assignees.isEmpty()) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type APPROVE requires at least one assignee");
                }
            }
            case VOTE -> {
                // Only four of the six Strategy constants pass; null, SEQUENTIAL or ONE_OF_N fail
                // with the invalid-enum code, and null prints as "null" in the message.
                if (strategy == null
                        || (strategy != Strategy.ALL && strategy != Strategy.ANY && strategy != Strategy.MAJORITY
                        && strategy != Strategy.VETO)) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID_ENUM.code(),
                            "Step[" + id + "] of type VOTE requires strategy in {ALL,ANY,MAJORITY,VETO}, got: "
                                    + strategy);
                }
                // Any non-null mode fails, an empty string included.
                if (mode != null) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type VOTE must not declare mode");
                }
                if (assignees.isEmpty()) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type VOTE requires at least one assignee");
                }
            }
            // An END step must leave strategy, mode and assignees all unset; each one that is set
            // fails with the general invalid-DSL code.
            case END -> {
                if (strategy != null) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type END must not declare strategy");
                }
                if (mode != null) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type END must not declare mode");
                }
                if (!assignees.isEmpty()) {
                    throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                            "Step[" + id + "] of type END must not declare assignees");
                }
            }
        }
    }
}
