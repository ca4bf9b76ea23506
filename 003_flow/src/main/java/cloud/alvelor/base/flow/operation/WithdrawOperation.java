/*
 * Withdraws a running flow instance inside one repository transaction. It re-reads the instance,
 * checks its state and task count, cancels every task that is not already canceled, marks the
 * instance WITHDRAWN, writes history and publishes a completion event. The policy chosen at
 * construction decides whether DONE tasks block the withdrawal (strict) or are voided with their
 * own history entry (loose). A write that changes no row is re-read, and then it is skipped,
 * retried once or turned into an exception.
 */
package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.FlowEventBusBridge;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.JsonExtrasBridge;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class WithdrawOperation {

    /**
     * The two-argument constructor reads this system property; if it is absent or blank, the
     * default policy is used.
     */
    public static final String PROP_WITHDRAW_POLICY = "opencode.base.flow.withdraw-policy";

    public static final String DEFAULT_POLICY = "strict";

    private final FlowRepository repo;
    private final HistoryWriter history;
    /**
     * Any accepted policy other than "loose" resolves to strict.
     */
    private final boolean strict;

    public WithdrawOperation(FlowRepository repo, HistoryWriter history) {
        this(repo, history, readPolicy());
    }

    public WithdrawOperation(FlowRepository repo, HistoryWriter history, String policy) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.history = Objects.requireNonNull(history, "history");
        // A null policy falls back to strict. Matching ignores case but not whitespace, so " loose
        // " is rejected here, although readPolicy would accept it after trimming.
        String norm = Objects.requireNonNullElse(policy, DEFAULT_POLICY);
        if (!"strict".equalsIgnoreCase(norm) && !"loose".equalsIgnoreCase(norm)) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                "invalid config " + PROP_WITHDRAW_POLICY + " = " + policy
                + " (expected 'strict' or 'loose')");
        }
        this.strict = !"loose".equalsIgnoreCase(norm);
    }

    public void execute(FlowInstance instance, String initiatorId, String reason) {
        Objects.requireNonNull(instance, "instance");
        Objects.requireNonNull(initiatorId, "initiatorId");

        // Every read and write happens in executeInTx within one transaction; the reason may be
        // null and becomes the history comment.
        repo.runInTransaction(() -> executeInTx(instance, initiatorId, reason));
    }


    private void executeInTx(FlowInstance instanceArg, String initiatorId, String reason) {
        // Only the id of the passed instance is used; status, version and step come from the row
        // re-read here.
        String instanceId = instanceArg.id();
        FlowInstance instance = repo.findInstanceById(instanceId)
            .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                "instance " + instanceId + " not found"));
        if (instance.status() != InstanceStatus.RUNNING) {
            throw new IllegalActionException(FlowErrorCode.INST_ENDED.code(),
                "instance " + instance.id() + " is not RUNNING (status=" + instance.status() + ")");
        }

        List<Task> all = repo.findTasksByInstance(instance.id());
        // Instances with more than 10000 tasks are refused before anything is written.
        if (all.size() > 10000) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                "instance " + instance.id() + " has " + all.size()
                + " tasks; withdraw refused (limit 10000)");
        }
        boolean anyDone = all.stream().anyMatch(t -> t.status() == TaskStatus.DONE);
        if (strict && anyDone) {
            throw new IllegalActionException(FlowErrorCode.ACT_WITHDRAW_FORBIDDEN.code(),
                "withdraw forbidden under 'strict' policy: instance " + instance.id()
                + " has DONE tasks");
        }
        Instant now = Instant.now();
        // Each canceled copy keeps the lock version that was read, so a concurrent change to that
        // task shows up as zero affected rows.
        for (Task t : all) {
            if (t.status() == TaskStatus.CANCELED) continue;
            boolean wasDone = t.status() == TaskStatus.DONE;
            Task canceled = new Task(
                t.id(), t.instanceId(), t.stepId(), t.assigneeId(),
                TaskStatus.CANCELED, t.outcome(),
                t.lockVersion(), t.createdAt(), now);
            int affected = repo.updateTask(canceled);
            // If the task now reads as CANCELED or DONE, or is gone, it is skipped; any other
            // status means it moved concurrently, and the whole withdrawal fails.
            if (affected == 0) {
                Task fresh = repo.findTaskById(t.id()).orElse(null);
                if (fresh != null && fresh.status() != TaskStatus.CANCELED && fresh.status() != TaskStatus.DONE) {
                    throw new FlowException(FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                        "task version conflict during cancel: " + t.id());
                }
                continue;
            }
            // This is reachable only in loose mode, because strict mode already threw on any DONE
            // task; a null outcome is stored as an empty string since Map.of rejects nulls.
            if (wasDone && !strict) {
                history.write(instance.id(), t.id(), t.stepId(), Action.DONE_VOIDED, initiatorId, null,
                    JsonExtrasBridge.toJson(Map.of(
                        "tag", "DONE_TASK_VOIDED",
                        "originalAssignee", t.assigneeId(),
                        "originalOutcome", t.outcome() == null ? "" : t.outcome().name()
                    )));
            }
        }

        FlowInstance updated = new FlowInstance(
            instance.id(), instance.definitionId(), instance.flowKey(),
            instance.initiatorId(), instance.currentStepId(),
            InstanceStatus.WITHDRAWN, instance.variables(),
            instance.addsignDepth(), instance.lockVersion(),
            instance.startedAt(), now);
        // On a zero-row update the instance is re-read once. If it is no longer RUNNING the call
        // fails as ended; otherwise the update is retried with the fresh version, and a second
        // miss is reported as a concurrent modification.
        if (repo.updateInstance(updated) == 0) {
            FlowInstance fresh = repo.findInstanceById(instance.id())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                    "instance not found during operation: " + instance.id()));
            if (fresh.status() != InstanceStatus.RUNNING) {
                throw new IllegalActionException(FlowErrorCode.INST_ENDED.code(),
                    "instance terminated concurrently: " + fresh.id()
                    + " (status=" + fresh.status() + ")");
            }
            updated = new FlowInstance(
                fresh.id(), fresh.definitionId(), fresh.flowKey(),
                fresh.initiatorId(), fresh.currentStepId(),
                InstanceStatus.WITHDRAWN, fresh.variables(),
                fresh.addsignDepth(), fresh.lockVersion(),
                fresh.startedAt(), now);
            if (repo.updateInstance(updated) == 0) {
                throw new ConcurrentFlowModificationException(
                    FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                    "instance " + instance.id() + " concurrent modification (withdraw)");
            }
        }

        // WITHDRAWN_AFTER_APPROVAL is used only when loose mode let DONE tasks through.
        String tag = (anyDone && !strict) ? "WITHDRAWN_AFTER_APPROVAL" : "WITHDRAWN";
        // The instance-level entry has no task id and uses the step id read at the start of the
        // transaction.
        history.write(instance.id(), null, instance.currentStepId(),
            Action.WITHDRAW, initiatorId, reason,
            JsonExtrasBridge.toJson(Map.of("tag", tag)));

        FlowEventBusBridge.publishCompleted(instance.id(), instance.flowKey(),
            InstanceStatus.WITHDRAWN);
    }

    boolean isStrict() {
        return strict;
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so " LOOSE " becomes "loose"; the result is always
     * "strict" or "loose".
     */
    private static String readPolicy() {
        String raw = System.getProperty(PROP_WITHDRAW_POLICY);
        if (raw == null || raw.isBlank()) return DEFAULT_POLICY;
        String norm = raw.trim().toLowerCase(Locale.ROOT);
        if (!"strict".equals(norm) && !"loose".equals(norm)) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                "invalid config " + PROP_WITHDRAW_POLICY + " = " + raw
                + " (expected 'strict' or 'loose')");
        }
        return norm;
    }
}
