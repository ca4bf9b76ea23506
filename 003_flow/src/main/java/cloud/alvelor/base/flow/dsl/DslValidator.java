package cloud.alvelor.base.flow.dsl;

import cloud.alvelor.base.flow.exception.DslParseException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.internal.InputSanitizer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Structural and quota validation for OpenCode Flow DSL documents.
 *
 * <p>Walks the parsed {@link FlowDsl} tree and scans the raw JSON text to
 * enforce semantic rules that the wire format cannot express directly.
 * Every violation is raised as {@link DslParseException} carrying a
 * specific {@link FlowErrorCode}; the first violation found wins.</p>
 *
 * <h2>Rules</h2>
 *
 * <ol>
 *   <li><b>Schema root</b> — {@code steps} array non-empty.</li>
 *   <li><b>Step identifier</b> — each {@code id} is non-null, matches the
 *       pattern {@code ^[a-zA-Z][a-zA-Z0-9_]{0,63}$}, is unique, and is not
 *       the reserved id {@code _INITIATOR_}.</li>
 *   <li><b>Step reference</b> — every {@code transition.from/to} refers to
 *       a declared step id.</li>
 *   <li><b>Enum</b> — step {@code type} is one of {@code approve / vote /
 *       end}; each sub-kind's mandatory fields are populated
 *       (approve→{@code mode}, vote→{@code strategy}); end steps declare
 *       no assignees.</li>
 *   <li><b>Assignee</b> — each assignee entry carries both {@code type}
 *       and {@code value}; the {@code type} is one of
 *       {@code user / role / dept}.</li>
 *   <li><b>Quota (size)</b> — steps ≤ 200, transitions ≤ 400, assignees
 *       per step ≤ 50 by default.</li>
 *   <li><b>Quota (depth)</b> — JSON nesting depth ≤ 16 by default, computed
 *       by scanning the original JSON text.</li>
 * </ol>
 *
 * <h2>Configuration System Properties</h2>
 * <table border="1">
 * <caption>Quota system properties</caption>
 * <tr><th>Property</th><th>Default</th><th>Meaning</th></tr>
 * <tr><td>{@value #PROP_MAX_STEPS}</td><td>200</td><td>Max number of steps in a {@code steps} array</td></tr>
 * <tr><td>{@value #PROP_MAX_TRANSITIONS}</td><td>400</td><td>Max number of transitions</td></tr>
 * <tr><td>{@value #PROP_MAX_ASSIGNEES_PER_STEP}</td><td>50</td><td>Max assignees entries per step</td></tr>
 * <tr><td>{@value #PROP_MAX_DEPTH}</td><td>16</td><td>Max JSON nesting depth</td></tr>
 * </table>
 *
 * <p>Instances are thread-safe and stateless beyond immutable quota
 * fields read at construction time.</p>
 */
public final class DslValidator {

    /** System property name for the max-steps quota. */
    public static final String PROP_MAX_STEPS = "opencode.base.flow.dsl-max-steps";
    /** System property name for the max-transitions quota. */
    public static final String PROP_MAX_TRANSITIONS = "opencode.base.flow.dsl-max-transitions";
    /** System property name for the max-assignees-per-step quota. */
    public static final String PROP_MAX_ASSIGNEES_PER_STEP = "opencode.base.flow.dsl-max-assignees-per-step";
    /** System property name for the max-nesting-depth quota. */
    public static final String PROP_MAX_DEPTH = "opencode.base.flow.dsl-max-depth";

    /** Default value for max-steps. */
    public static final int DEFAULT_MAX_STEPS = 200;
    /** Default value for max-transitions. */
    public static final int DEFAULT_MAX_TRANSITIONS = 400;
    /** Default value for max-assignees-per-step. */
    public static final int DEFAULT_MAX_ASSIGNEES_PER_STEP = 50;
    /** Default value for max-nesting-depth. */
    public static final int DEFAULT_MAX_DEPTH = 16;

    /** Reserved step id. Validator refuses this id. */
    public static final String RESERVED_STEP_ID_INITIATOR = "_INITIATOR_";

    /** Canonical step-id regex. */
    public static final Pattern STEP_ID_PATTERN =
            Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{0,63}$");

    // ==================== canonical step types ====================

    static final String TYPE_APPROVE = "approve";
    static final String TYPE_VOTE = "vote";
    static final String TYPE_END = "end";

    private static final Set<String> APPROVE_MODES = Set.of("sequential", "one_of_n");
    private static final Set<String> VOTE_STRATEGIES = Set.of("all", "any", "majority", "veto");
    private static final Set<String> ASSIGNEE_TYPES = Set.of("user", "role", "dept");

    private final int maxSteps;
    private final int maxTransitions;
    private final int maxAssigneesPerStep;
    private final int maxDepth;

    /** Build with quotas read from system properties (or defaults). */
    public DslValidator() {
        // Each property is parsed here before the explicit constructor runs, so a bad property
        // value fails with FlowException with CFG_INVALID_VALUE, never with the
        // IllegalArgumentException below.
        this(
                readPositiveInt(PROP_MAX_STEPS, DEFAULT_MAX_STEPS),
                readPositiveInt(PROP_MAX_TRANSITIONS, DEFAULT_MAX_TRANSITIONS),
                readPositiveInt(PROP_MAX_ASSIGNEES_PER_STEP, DEFAULT_MAX_ASSIGNEES_PER_STEP),
                readPositiveInt(PROP_MAX_DEPTH, DEFAULT_MAX_DEPTH));
    }

    /** Build with explicit quotas. */
    public DslValidator(int maxSteps, int maxTransitions,
                        int maxAssigneesPerStep, int maxDepth) {
        // Zero or negative quotas are rejected, because every later check uses a strict "greater
        // than" against these limits.
        if (maxSteps <= 0 || maxTransitions <= 0
                || maxAssigneesPerStep <= 0 || maxDepth <= 0) {
            throw new IllegalArgumentException(
                    "DslValidator quotas must all be positive");
        }
        this.maxSteps = maxSteps;
        this.maxTransitions = maxTransitions;
        this.maxAssigneesPerStep = maxAssigneesPerStep;
        this.maxDepth = maxDepth;
    }

    /**
     * Validate the deserialised DSL and the original JSON text.
     *
     * @param dsl          the parsed DSL record tree; must not be {@code null}
     * @param originalJson the raw JSON string used for nesting-depth scanning;
     *                     must not be {@code null}
     * @throws DslParseException with a specific {@link FlowErrorCode} on the
     *                           first rule violation encountered
     */
    public void validate(FlowDsl dsl, String originalJson) {
        if (dsl == null) {
            throw new NullPointerException("dsl must not be null");
        }
        if (originalJson == null) {
            throw new NullPointerException("originalJson must not be null");
        }

        // --- Rule 1: schema root ---
        List<FlowDsl.StepDsl> steps = dsl.steps();
        // A null steps list and an empty one are treated alike and both raise DSL_INVALID.
        if (steps == null || steps.isEmpty()) {
            throw invalid("steps array must contain at least one element");
        }

        // --- Rule 6: steps quota ---
        if (steps.size() > maxSteps) {
            // The size quota is checked before any per-element work, so an oversized array fails
            // fast.
            throw quota("steps array length " + steps.size()
                    + " exceeds quota " + maxSteps);
        }

        // --- Steps per-element rules ---
        Set<String> stepIds = new HashSet<>(steps.size() * 2);

        // This first pass must finish before the transition check, because a transition may point
        // at a step declared later in the array. It also rejects null steps, so validateStep never
        // receives null.
        for (int i = 0; i < steps.size(); i++) {
            FlowDsl.StepDsl step = steps.get(i);
            if (step == null) {
                throw invalid("steps[" + i + "] is null");
            }
            String id = step.id();

            // --- Rule 2a: id non-null ---
            if (id == null) {
                // The id checks run in a fixed order: null, reserved, pattern, duplicate. The
                // reserved id would also fail the pattern because it starts with an underscore, so
                // checking it first gives the more specific message.
                throw invalid("steps[" + i + "].id must not be null");
            }
            // --- Rule 2b: reserved id ---
            if (RESERVED_STEP_ID_INITIATOR.equals(id)) {
                throw invalid("step id '" + RESERVED_STEP_ID_INITIATOR
                        + "' is reserved");
            }
            // --- Rule 2c: regex ---
            if (!STEP_ID_PATTERN.matcher(id).matches()) {
                // The id failed the pattern, so it is passed through the sanitizer before it goes
                // into the message.
                throw invalid("step id '" + InputSanitizer.forErrorMessage(id)
                        + "' must match " + STEP_ID_PATTERN.pattern());
            }
            // --- Rule 2d: duplicate ---
            if (!stepIds.add(id)) {
                // This id already matched the pattern, so it is printed as is. Only ids that
                // passed the pattern ever enter stepIds.
                throw new DslParseException(
                        FlowErrorCode.DSL_DUP_STEP_ID.code(),
                        "duplicate step id '" + id + "'");
            }
        }

        // --- Per-step semantic rules 4 + 5 + assignees quota ---
        for (FlowDsl.StepDsl step : steps) {
            // This runs only after every id has been checked. validateStep prints step.id()
            // without sanitizing it and relies on that.
            validateStep(step);
        }

        // --- Rule 3: transition references + transition quota ---
        List<FlowDsl.TransitionDsl> transitions = dsl.transitions();
        // A null transitions list means no edges. An empty list passes as well.
        if (transitions != null) {
            if (transitions.size() > maxTransitions) {
                throw quota("transitions array length " + transitions.size()
                        + " exceeds quota " + maxTransitions);
            }
            for (int i = 0; i < transitions.size(); i++) {
                FlowDsl.TransitionDsl tr = transitions.get(i);
                if (tr == null) {
                    throw invalid("transitions[" + i + "] is null");
                }
                String from = tr.from();
                String to = tr.to();
                if (from == null || to == null) {
                    throw invalid("transitions[" + i
                            + "].from and .to must not be null");
                }
                // from is checked before to, so when both are unknown only from is reported.
                if (!stepIds.contains(from)) {
                    throw new DslParseException(
                            FlowErrorCode.DSL_INVALID_REFERENCE.code(),
                            "transitions[" + i + "].from '"
                                    + InputSanitizer.forErrorMessage(from)
                                    + "' is not a known step id");
                }
                if (!stepIds.contains(to)) {
                    throw new DslParseException(
                            FlowErrorCode.DSL_INVALID_REFERENCE.code(),
                            "transitions[" + i + "].to '"
                                    + InputSanitizer.forErrorMessage(to)
                                    + "' is not a known step id");
                }
            }
        }

        // --- Rule 7: nesting depth (operates on raw JSON text) ---
        int depth = computeJsonDepth(originalJson);
        // The depth check runs last. A document that is both structurally invalid and too deep
        // reports the structural error.
        if (depth > maxDepth) {
            throw quota("JSON nesting depth " + depth
                    + " exceeds quota " + maxDepth);
        }
    }

    // -----------------------------------------------------------------
    // per-step rules
    // -----------------------------------------------------------------

    private void validateStep(FlowDsl.StepDsl step) {
        String type = step.type();

        // --- Rule 4: type presence + enum ---
        if (type == null || type.isEmpty()) {
            throw invalid("step '" + step.id()
                    + "' is missing type");
        }

        // assignees quota counts ALL types
        List<FlowDsl.AssigneeDsl> assignees = step.assignees();
        // Null assignees count as zero. The quota runs before the type switch, so an end step with
        // too many assignees gets a quota error rather than the end-specific one.
        int assigneeCount = assignees == null ? 0 : assignees.size();
        if (assigneeCount > maxAssigneesPerStep) {
            throw quota("step '" + step.id() + "' has " + assigneeCount
                    + " assignees, exceeds quota " + maxAssigneesPerStep);
        }

        // The match is case-sensitive, so "Approve" falls through to the unknown-type branch.
        switch (type) {
            case TYPE_APPROVE -> {
                String mode = step.mode();
                if (mode == null || mode.isEmpty()) {
                    throw enumInvalid("step '" + step.id()
                            + "' (type=approve) must declare mode");
                }
                if (!APPROVE_MODES.contains(mode)) {
                    throw enumInvalid("step '" + step.id()
                            + "' has invalid approve mode '"
                            + InputSanitizer.forErrorMessage(mode)
                            + "'; expected one of " + APPROVE_MODES);
                }
            }
            case TYPE_VOTE -> {
                String strategy = step.strategy();
                if (strategy == null || strategy.isEmpty()) {
                    throw enumInvalid("step '" + step.id()
                            + "' (type=vote) must declare strategy");
                }
                if (!VOTE_STRATEGIES.contains(strategy)) {
                    throw enumInvalid("step '" + step.id()
                            + "' has invalid vote strategy '"
                            + InputSanitizer.forErrorMessage(strategy)
                            + "'; expected one of " + VOTE_STRATEGIES);
                }
            }
            case TYPE_END -> {
                // Both a null and an empty assignees list pass here.
                if (assigneeCount != 0) {
                    throw invalid("step '" + step.id()
                            + "' (type=end) must not declare assignees");
                }
            }
            default -> throw enumInvalid("step '" + step.id()
                    + "' has unknown type '"
                    + InputSanitizer.forErrorMessage(type)
                    + "'; expected one of [" + TYPE_APPROVE + ", "
                    + TYPE_VOTE + ", " + TYPE_END + "]");
        }

        // --- Rule 5: assignee entries shape ---
        if (assignees != null) {
            // For end steps this loop has nothing to visit, because the switch above already
            // required zero assignees.
            for (int i = 0; i < assignees.size(); i++) {
                FlowDsl.AssigneeDsl a = assignees.get(i);
                if (a == null) {
                    throw invalid("step '" + step.id()
                            + "' assignees[" + i + "] is null");
                }
                String atype = a.type();
                String avalue = a.value();
                if (atype == null || atype.isEmpty()) {
                    throw invalid("step '" + step.id()
                            + "' assignees[" + i + "].type is required");
                }
                // Type membership is checked before value presence, so an entry with a bad type
                // and no value reports the type.
                if (!ASSIGNEE_TYPES.contains(atype)) {
                    throw enumInvalid("step '" + step.id()
                            + "' assignees[" + i + "].type '"
                            + InputSanitizer.forErrorMessage(atype)
                            + "' invalid; expected one of " + ASSIGNEE_TYPES);
                }
                if (avalue == null || avalue.isEmpty()) {
                    throw invalid("step '" + step.id()
                            + "' assignees[" + i + "].value is required");
                }
            }
        }
    }

    // -----------------------------------------------------------------
    // JSON nesting depth scanner (operates on raw JSON text)
    // -----------------------------------------------------------------

    /**
     * Compute the maximum nesting depth of {@code [} / {@code {} brackets in
     * {@code json}. The scanner is string-aware: characters inside a JSON
     * string literal (including escaped quotes) are skipped so that, e.g.,
     * a step name containing {@code "{"} does not falsely raise the depth.
     *
     * <p>Returns {@link Integer#MAX_VALUE} when the input contains an
     * unterminated string literal so callers see the quota tripwire.</p>
     *
     * @param json raw JSON text; may be {@code null}
     * @return the maximum observed depth (0 for a null / empty / flat document)
     */
    static int computeJsonDepth(String json) {
        // Null returns 0, the same as a flat document.
        if (json == null) {
            return 0;
        }
        int depth = 0;
        int max = 0;
        boolean inString = false;
        boolean escape = false;
        int n = json.length();
        for (int i = 0; i < n; i++) {
            char c = json.charAt(i);
            // Inside a string, a backslash consumes exactly the next character. For example,
            // "a\"{" leaves the string only at its final quote and adds no depth.
            if (inString) {
                if (escape) {
                    escape = false;
                    continue;
                }
                switch (c) {
                    case '\\' -> escape = true;
                    case '"' -> inString = false;
                    default -> { /* skip */ }
                }
                continue;
            }
            switch (c) {
                case '"' -> inString = true;
                // Example: {"steps":[{"id":"a"}]} reaches depth 1, 2, 3, so the result is 3.
                case '[', '{' -> {
                    depth++;
                    if (depth > max) {
                        max = depth;
                    }
                }
                case ']', '}' -> {
                    // Depth never drops below zero, so stray closers are ignored. For example,
                    // "]]{" yields 1.
                    if (depth > 0) {
                        depth--;
                    }
                }
                default -> { /* skip */ }
            }
        }
        // Integer.MAX_VALUE exceeds any positive maxDepth, so unterminated input always trips the
        // depth quota. For example, {"a gives Integer.MAX_VALUE.
        if (inString) {
            // Unterminated string literal — deliberately inflate.
            return Integer.MAX_VALUE;
        }
        return max;
    }

    // -----------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------

    private static int readPositiveInt(String key, int defaultValue) {
        String raw = System.getProperty(key);
        // An unset or blank property falls back to the default.
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        // Surrounding whitespace is tolerated, so " 300 " parses as 300.
        String trimmed = raw.trim();
        int parsed;
        try {
            parsed = Integer.parseInt(trimmed);
        } catch (NumberFormatException ex) {
            throw new FlowException(
                    FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "invalid config " + key + " = " + trimmed, ex);
        }
        // Zero or negative values from configuration raise FlowException, matching the
        // constructor's rule that quotas are positive.
        if (parsed <= 0) {
            throw new FlowException(
                    FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "invalid config " + key + " must be positive, got " + parsed);
        }
        return parsed;
    }

    /**
     * The helpers return the exception instead of throwing it, so call sites write "throw
     * invalid(...)" and the compiler sees the branch end.
     */
    private static DslParseException invalid(String detail) {
        return new DslParseException(FlowErrorCode.DSL_INVALID.code(), detail);
    }

    private static DslParseException quota(String detail) {
        return new DslParseException(FlowErrorCode.DSL_QUOTA_EXCEEDED.code(), detail);
    }

    private static DslParseException enumInvalid(String detail) {
        return new DslParseException(FlowErrorCode.DSL_INVALID_ENUM.code(), detail);
    }
}
