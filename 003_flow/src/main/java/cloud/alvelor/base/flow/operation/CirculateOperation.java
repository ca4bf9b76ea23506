package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.FlowEventBusBridge;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.InputSanitizer;
import cloud.alvelor.base.flow.internal.JsonExtrasBridge;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.flow.spi.FlowContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Oneway notification helper. Writes one history entry without altering instance
 * or task state.
 *
 * <p>Also supports a repo+resolver constructor that adds validation + instance
 * state pre-check. The single-arg constructor skips the heavier validation.</p>
 */
public final class CirculateOperation {

    /** Maximum allowed number of toUserIds in a single circulate call. */
    public static final int MAX_RECIPIENTS = 100;

    private final FlowRepository repo;
    private final HistoryWriter history;
    private final AssigneeResolver assigneeResolver;

    /**
     * History-only constructor (no validation).
     */
    public CirculateOperation(HistoryWriter history) {
        // With no repository or resolver, only the size limits and InputSanitizer apply. The
        // instance status is never checked.
        this(null, history, null);
    }

    /**
     * Full constructor with instance state pre-check + user validation.
     *
     * @param repo             repository (nullable — disables pre-check when null)
     * @param history          history writer
     * @param assigneeResolver optional resolver for per-user validation
     */
    public CirculateOperation(FlowRepository repo, HistoryWriter history,
                              AssigneeResolver assigneeResolver) {
        // Repository and resolver may each be null, and every check depending on them is then
        // skipped. History is the only required dependency.
        this.repo = repo;
        this.history = Objects.requireNonNull(history, "history");
        this.assigneeResolver = assigneeResolver;
    }

    /**
     * Records one CIRCULATE entry listing all recipients.
     *
     * @param task       the task being circulated
     * @param fromUserId the circulator
     * @param toUserIds  list of recipient user ids (duplicates removed)
     * @param comment    optional comment
     * @throws IllegalActionException if the recipient list exceeds {@link #MAX_RECIPIENTS},
     *                                any recipient fails validation, or the instance is
     *                                not running
     */
    public void execute(Task task, String fromUserId, List<String> toUserIds, String comment) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(fromUserId, "fromUserId");
        if (toUserIds == null || toUserIds.isEmpty()) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "circulate requires at least one toUserId");
        }
        // The limit counts raw entries before duplicates are removed.
        if (toUserIds.size() > MAX_RECIPIENTS) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "circulate recipient list size " + toUserIds.size()
                            + " exceeds limit " + MAX_RECIPIENTS);
        }
        // Instance state pre-check (only when repo is wired).
        if (repo != null) {
            FlowInstance instance =
                    repo.findInstanceById(task.instanceId())
                            .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                                    "instance " + task.instanceId() + " not found"));
            if (instance.status() != InstanceStatus.RUNNING) {
                throw new IllegalActionException(FlowErrorCode.INST_ENDED.code(),
                        "instance " + instance.id() + " is not RUNNING (status="
                                + instance.status() + ")");
            }
        }
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<String> cleaned = new ArrayList<>(toUserIds.size());
        FlowContext ctx = null;
        // Resolver validation needs both dependencies. If the instance is not found, ctx stays
        // null and per-user validation is skipped.
        if (repo != null && assigneeResolver != null) {
            var inst = repo.findInstanceById(task.instanceId()).orElse(null);
            if (inst != null) {
                ctx = new FlowContext(
                        inst.id(), inst.flowKey(), inst.currentStepId(),
                        inst.initiatorId(), inst.variables());
            }
        }
        // Every raw entry is checked, repeats included. A single failure rejects the call before
        // any history or event is produced.
        for (String uid : toUserIds) {
            InputSanitizer.validateUserId(uid);
            if (ctx != null && !assigneeResolver.validateUser(uid, ctx)) {
                throw new IllegalActionException(FlowErrorCode.RES_USER_VALIDATION_FAILED.code(),
                        "toUserId '" + uid + "' failed validation");
            }
            // A repeated id is dropped, and first-occurrence order is kept for both the history
            // and the event.
            if (seen.add(uid)) {
                cleaned.add(uid);
            }
        }
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("toUserIds", cleaned);
        // This writes one entry for all recipients. No task or instance row is modified, and the
        // event is published only after the write succeeds.
        history.write(task.instanceId(), task.id(), task.stepId(),
                Action.CIRCULATE, fromUserId, comment, JsonExtrasBridge.toJson(extra));
        FlowEventBusBridge.publishCirculated(
                task.instanceId(), task.id(), fromUserId, cleaned);
    }
}
