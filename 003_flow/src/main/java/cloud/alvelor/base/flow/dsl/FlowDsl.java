package cloud.alvelor.base.flow.dsl;

import java.util.List;

/**
 * Flow Definition DSL data types.
 *
 * <p>On-wire JSON shape for a flow definition. The {@code steps} array and
 * the optional {@code transitions} array stay flat &mdash; every
 * {@code StepDsl} entry covers every field regardless of {@code type}.</p>
 *
 * @param schemaVersion DSL schema version
 * @param key           flow definition key
 * @param name          display name (may be null)
 * @param version       optional explicit version number
 * @param steps         required &mdash; non-empty; ≤
 *     {@code opencode.base.flow.dsl-max-steps} (default 200) entries
 * @param transitions   optional &mdash; ≤
 *     {@code opencode.base.flow.dsl-max-transitions} (default 400) entries
 */
public record FlowDsl(
        String schemaVersion,
        String key,
        String name,
        Integer version,
        List<StepDsl> steps,
        List<TransitionDsl> transitions) {

    /**
     * One step in the DSL.
     *
     * @param id          step id &mdash; matches
     *     {@code ^[a-zA-Z][a-zA-Z0-9_]{0,63}$} and must not equal the
     *     reserved {@code _INITIATOR_} keyword; also unique within one flow
     * @param type        one of {@code approve / vote / end}
     * @param mode        used by approve steps ({@code sequential / one_of_n})
     * @param strategy    used by vote steps ({@code all / any / majority / veto})
     * @param assignees   per-step assignee entries (≤
     *     {@code opencode.base.flow.dsl-max-assignees-per-step} (default 50))
     */
    public record StepDsl(
            String id,
            String type,
            String mode,
            String strategy,
            List<AssigneeDsl> assignees) {
    }

    /**
     * One assignee entry. {@code type} is one of {@code user / role / dept};
     * {@code value} is the id (or role/dept code) string.
     *
     * @param type  one of {@code user / role / dept}
     * @param value id (or role/dept code) string; non-null non-empty
     */
    public record AssigneeDsl(
            String type,
            String value) {
    }

    /**
     * One transition (edge) in the DSL &mdash; {@code from} / {@code to}
     * refer to declared {@code StepDsl.id} values.
     *
     * @param from source step id
     * @param to   target step id
     */
    public record TransitionDsl(
            String from,
            String to) {
    }
}
