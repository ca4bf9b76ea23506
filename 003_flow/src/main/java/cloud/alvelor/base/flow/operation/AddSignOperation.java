package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.InputSanitizer;
import cloud.alvelor.base.flow.internal.JsonExtrasBridge;
import cloud.alvelor.base.flow.internal.StepEntry;
import cloud.alvelor.base.flow.internal.TransitionResolver;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Adds users to an in-flight step by creating sibling pending tasks.
 *
 * <p>Not allowed on VOTE steps or on sequential APPROVE steps. Depth is bounded by
 * {@link #DEFAULT_MAX_DEPTH} (configurable via {@code opencode.base.flow.addsign-max-depth}).</p>
 *
 * <p>Reuses {@link StepEntry#createOne(FlowInstance, Step, String)} to create pending tasks.</p>
 */
public final class AddSignOperation {

    /** Config key (via {@code System.getProperty}). */
    public static final String PROP_ADDSIGN_MAX_DEPTH = "opencode.base.flow.addsign-max-depth";

    /** Default addsign chain depth limit. */
    public static final int DEFAULT_MAX_DEPTH = 3;

    /** Maximum number of additional users in a single addSign call. */
    public static final int MAX_USERS_PER_CALL = 50;

    private final FlowRepository repo;
    private final HistoryWriter history;
    private final TransitionResolver router;
    private final StepEntry stepEntry;
    private final int maxDepth;

    /**
     * Creates an operation with the default depth limit, reading any override from
     * {@code System.getProperty(PROP_ADDSIGN_MAX_DEPTH)}.
     *
     * @param repo       repository
     * @param history    history writer
     * @param router     step router (needed for ADDSIGN check)
     * @param stepEntry  step entry service used to create sibling tasks
     */
    public AddSignOperation(FlowRepository repo, HistoryWriter history,
                            TransitionResolver router, StepEntry stepEntry) {
        // The property is read when the operation is constructed, so a malformed value makes this
        // constructor throw FlowException rather than failing later calls.
        this(repo, history, router, stepEntry, readMaxDepth());
    }

    /**
     * Creates an operation with an explicit depth limit.
     *
     * @param repo       repository
     * @param history    history writer
     * @param router     step router
     * @param stepEntry  step entry
     * @param maxDepth   must be {@code >= 1}
     */
    public AddSignOperation(FlowRepository repo, HistoryWriter history,
                            TransitionResolver router, StepEntry stepEntry, int maxDepth) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.history = Objects.requireNonNull(history, "history");
        this.router = Objects.requireNonNull(router, "router");
        this.stepEntry = Objects.requireNonNull(stepEntry, "stepEntry");
        // This is the same floor that readMaxDepth applies to the property, so both constructors
        // reject a limit of zero or less.
        if (maxDepth < 1) {
            throw new IllegalArgumentException("maxDepth must be >= 1, got " + maxDepth);
        }
        this.maxDepth = maxDepth;
    }

    /**
     * Executes the add-sign operation. Creates sibling pending tasks for
     * {@code additionalUserIds} at the caller's step and records one history entry.
     *
     * @param task              the in-flight task (must be PENDING, owned by caller)
     * @param def               resolved definition
     * @param additionalUserIds users to add (duplicates removed)
     * @param comment           optional comment
     * @throws IllegalActionException           if not allowed on step type/mode, list size exceeded
     *                                          or depth exceeded
     */
    public void execute(Task task, FlowDefinition def, List<String> additionalUserIds, String comment) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(def, "def");
        // Null and empty input are both rejected before any repository access or transaction.
        if (additionalUserIds == null || additionalUserIds.isEmpty()) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "addSign requires at least one additional userId");
        }
        // The size limit applies to the raw list before duplicates are removed, so 51 entries are
        // rejected even if only two of them are distinct.
        if (additionalUserIds.size() > MAX_USERS_PER_CALL) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "addSign list size " + additionalUserIds.size()
                            + " exceeds limit " + MAX_USERS_PER_CALL);
        }
        List<String> deduped = new ArrayList<>(additionalUserIds.size());
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String uid : additionalUserIds) {
            // Every entry is validated, including repeated ones. A single bad id fails the whole
            // call before the transaction opens.
            InputSanitizer.validateUserId(uid);
            // Only the caller's own assignee id is refused. One such entry rejects the call, and
            // no task is created.
            if (uid.equals(task.assigneeId())) {
                throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "cannot add-sign yourself");
            }
            // A repeated id is dropped, and the first occurrence keeps its position: [b, a, b]
            // becomes [b, a].
            if (seen.add(uid)) {
                deduped.add(uid);
            }
        }
        // Everything from here runs in one transaction, so a failure in task creation or history
        // writing leaves nothing partially applied.
        repo.runInTransaction(() -> executeInTx(task, def, deduped, comment));
    }

    private void executeInTx(Task task, FlowDefinition def,
                             List<String> additionalUserIds, String comment) {
        FlowInstance instance = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        if (instance.status() != InstanceStatus.RUNNING) {
            throw new IllegalActionException(FlowErrorCode.INST_ENDED.code(),
                    "instance " + instance.id() + " is not RUNNING (status=" + instance.status() + ")");
        }
        Step step = router.findStepById(def, task.stepId())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "step " + task.stepId() + " not found"));

        if (step.type() == StepType.VOTE) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "addSign is not allowed on vote steps");
        }
        if (step.type() == StepType.APPROVE && "sequential".equals(step.mode())) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "addSign is not allowed on sequential approve steps");
        }

        // Atomic CAS-based depth check + increment.
        int casResult = repo.casIncrementAddsignDepth(
                instance.id(), instance.lockVersion(), maxDepth);
        if (casResult == 0) {
            // Distinguish between concurrent modification vs genuine depth exceeded by
            // re-reading the instance: if the depth has reached maxDepth, raise the
            // specific error; otherwise it's a normal concurrency conflict (another
            // writer bumped lock_version in between).
            FlowInstance fresh = repo.findInstanceById(instance.id())
                    .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                            "instance " + instance.id() + " not found"));
            // The depth error wins whenever the fresh depth has reached the limit, even if the
            // version also moved. With a limit of 3 and a stored depth of 3, the caller gets
            // ACT_ADDSIGN_DEPTH_EXCEEDED, not a conflict.
            if (fresh.addsignDepth() >= maxDepth) {
                throw new IllegalActionException(FlowErrorCode.ACT_ADDSIGN_DEPTH_EXCEEDED.code(),
                        "addsign chain depth " + fresh.addsignDepth()
                                + " reached max " + maxDepth);
            }
            throw new ConcurrentFlowModificationException(FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                    "instance " + instance.id() + " concurrent modification (addSign)");
        }
        // This re-read happens after a successful increment, so createOne sees the bumped depth
        // and version rather than the stale pre-check copy.
        FlowInstance refreshed = repo.findInstanceById(instance.id())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + instance.id() + " not found"));

        // One sibling task is created per distinct user, in input order. The depth was incremented
        // once for the whole call, not once per user.
        for (String uid : additionalUserIds) {
            stepEntry.createOne(refreshed, step, uid);
        }

        // The history records the deduplicated list, not the caller's raw input.
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("addedUsers", additionalUserIds);
        // Exactly one entry is written per call. It is keyed to the caller's task and step, with
        // the caller's assignee as actor.
        history.write(task.instanceId(), task.id(), task.stepId(),
                Action.ADD_SIGN, task.assigneeId(), comment, JsonExtrasBridge.toJson(extra));
    }

    /**
     * An absent or blank property yields 3. Surrounding whitespace is trimmed, so " 5 " yields 5.
     * Non-numeric text, or any value below 1, throws FlowException.
     */
    private static int readMaxDepth() {
        String raw = System.getProperty(PROP_ADDSIGN_MAX_DEPTH);
        if (raw == null || raw.isBlank()) {
            return DEFAULT_MAX_DEPTH;
        }
        String trimmed = raw.trim();
        int v;
        try {
            v = Integer.parseInt(trimmed);
        } catch (NumberFormatException ex) {
            throw new FlowException(
                    FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "invalid config " + PROP_ADDSIGN_MAX_DEPTH + " = " + trimmed, ex);
        }
        if (v < 1) {
            throw new FlowException(
                    FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "invalid config " + PROP_ADDSIGN_MAX_DEPTH + " = " + trimmed
                            + " (must be >= 1)");
        }
        return v;
    }
}
