/*
 * Rejects a task and moves its running instance back to an earlier step, all inside one repository
 * transaction. The target is resolved one of three ways: the sentinel maps to the definition's
 * first step, null asks TransitionResolver for the previous approve/vote step, and any other id
 * must exist in the definition and in the instance's history. After the target is fixed, the
 * rejected task is closed and a REJECT history row is written. Pending tasks on the steps from the
 * target up to the current step are cancelled, followed by any other pending task of the instance.
 * The instance's current step is then set to the target, and StepEntry re-enters it using the
 * reloaded instance.
 */
package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.InputSanitizer;
import cloud.alvelor.base.flow.internal.JsonExtrasBridge;
import cloud.alvelor.base.flow.internal.StepEntry;
import cloud.alvelor.base.flow.internal.TransitionResolver;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskOutcome;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * 驳回操作：把实例回退到 target step 重派任务
 * <p>
 * Reject operation: rolls the instance back to the target step and re-enters it.
 * <ul>
 *   <li>{@code targetStepId == null}：默认驳回到上一个 APPROVE/VOTE 节点。</li>
 *   <li>{@code targetStepId == "_INITIATOR_"}：撤回到定义中的第一个 step。</li>
 *   <li>其他 {@code targetStepId}：必须在定义中且已在历史中出现，跳到指定 STEP。</li>
 * </ul>
 * 被跳过的中间步骤的未完成 PENDING 任务统一 CANCELED。
 * </p>
 */
public final class RejectOperation {

    /**
     * Sentinel target id. It is checked before the null and by-id branches, so a targetStepId
     * equal to this string always resolves to def.steps().get(0) and is never looked up as a step
     * id.
     */
    public static final String TARGET_INITIATOR = "_INITIATOR_";

    private final FlowRepository repo;
    private final HistoryWriter history;
    private final TransitionResolver router;
    private final StepEntry stepEntry;

    public RejectOperation(FlowRepository repo, HistoryWriter history,
                           TransitionResolver router, StepEntry stepEntry) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.history = Objects.requireNonNull(history, "history");
        this.router = Objects.requireNonNull(router, "router");
        this.stepEntry = Objects.requireNonNull(stepEntry, "stepEntry");
    }

    /**
     * Only task and def are null-checked. A null targetStepId is a valid request for the default
     * target, and comment may be null. Every read and write in executeInTx happens inside one
     * runInTransaction call.
     */
    public void execute(Task task, FlowDefinition def, String targetStepId, String comment) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(def, "def");
        repo.runInTransaction(() -> executeInTx(task, def, targetStepId, comment));
    }

    /**
     * Runs the reject in a fixed order: resolve and validate the target, close the source task,
     * write history, cancel pending tasks, move the instance, enter the target step. All target
     * checks run before the first write, so an invalid target throws before any row is changed.
     */
    private void executeInTx(Task task, FlowDefinition def, String targetStepId, String comment) {
        FlowInstance instance = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        // Reject is only allowed while the instance is RUNNING. A completed or otherwise ended
        // instance fails here with INST_ENDED.
        if (instance.status() != InstanceStatus.RUNNING) {
            throw new IllegalActionException(
                    FlowErrorCode.INST_ENDED.code(),
                    "instance " + instance.id() + " is not RUNNING (status=" + instance.status() + ")");
        }

        // 解析目标 step
        Step target;
        if (TARGET_INITIATOR.equals(targetStepId)) {
            if (def.steps().isEmpty()) {
                throw new IllegalActionException(
                        FlowErrorCode.ACT_INVALID_REJECT_TARGET.code(), "definition has no steps");
            }
            target = def.steps().get(0);
        } else if (targetStepId == null) {
            // 默认：上一个 APPROVE / VOTE 节点
            List<HistoryRecord> hist = repo.findHistoryByInstance(task.instanceId());
            // The instance history and the rejecting task's step id are passed to the resolver. An
            // empty result, for example when nothing before the current step was an approve or
            // vote step, is reported as an invalid reject target.
            Optional<Step> prev = router.previousApproveOrVoteStep(hist, def, task.stepId());
            if (prev.isEmpty()) {
                throw new IllegalActionException(
                        FlowErrorCode.ACT_INVALID_REJECT_TARGET.code(),
                        "no previous approve/vote step to reject to");
            }
            target = prev.get();
        } else {
            Optional<Step> stepOpt = router.findStepById(def, targetStepId);
            if (stepOpt.isEmpty()) {
                throw new IllegalActionException(
                        FlowErrorCode.ACT_INVALID_REJECT_TARGET.code(),
                        "target step '" + InputSanitizer.forErrorMessage(targetStepId)
                                + "' not in definition");
            }
            // targetStepId 必须出现在历史中
            List<HistoryRecord> hist = repo.findHistoryByInstance(task.instanceId());
            // A step counts as visited if any history record of the instance carries its id. This
            // stops a jump to a step that exists in the definition but that this instance never
            // reached.
            boolean visited = hist.stream().anyMatch(h -> targetStepId.equals(h.stepId()));
            if (!visited) {
                throw new IllegalActionException(
                        FlowErrorCode.ACT_INVALID_REJECT_TARGET.code(),
                        "target step '"
                                + InputSanitizer.forErrorMessage(targetStepId)
                                + "' has not been visited");
            }
            target = stepOpt.get();
        }

        // 1. 源 task -> DONE/REJECTED
        Task done = new Task(task.id(), task.instanceId(), task.stepId(), task.assigneeId(),
                TaskStatus.DONE, TaskOutcome.REJECTED, task.lockVersion(), task.createdAt(), Instant.now());
        // The closed task reuses the loaded lockVersion. A zero row count is treated as losing a
        // concurrent update to this task, and it throws before any history or cancellation is
        // written.
        if (repo.updateTask(done) == 0) {
            throw new ConcurrentFlowModificationException(
                    FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                    "task " + task.id() + " concurrent modification (reject)");
        }

        // 2. 历史
        String extra = targetStepId == null ? null
                : JsonExtrasBridge.toJson(Map.of("targetStepId", targetStepId));
        // For a default reject the extras stay null. An explicit target, including the initiator
        // sentinel, is recorded in the extras as targetStepId.
        history.write(task.instanceId(), task.id(), task.stepId(),
                Action.REJECT, task.assigneeId(), comment, extra);

        // 3. 取消被跳过的中间步骤所有 PENDING task
        Set<String> affectedStepIds = collectAffectedStepIds(def, target.id(), task.stepId());
        // The walk runs from the target toward the rejecting task's step. For a chain A→B→C,
        // rejecting at C back to A cancels pending tasks on A, B and C before A is re-entered.
        for (String sid : affectedStepIds) {
            repo.cancelAllTasksForStep(task.instanceId(), sid);
        }
        // 兜底：对所有其他未取消的 PENDING task 也 CANCELED
        for (Task t : repo.findTasksByInstanceAndStatus(task.instanceId(), TaskStatus.PENDING)) {
            // Catch-all for pending tasks outside the walked range, for example on parallel
            // branches. Each one is set to CANCELED one by one, keeping its outcome and
            // lockVersion.
            if (!affectedStepIds.contains(t.stepId())) {
                Task canceled = new Task(t.id(), t.instanceId(), t.stepId(), t.assigneeId(),
                        TaskStatus.CANCELED, t.outcome(), t.lockVersion(), t.createdAt(), Instant.now());
                // A CANCEL history row is written only when the update actually changed a row. The
                // actor is the rejecting assignee, and the cancelled task's own assignee goes into
                // the extras under originalAssignee.
                if (repo.updateTask(canceled) > 0) {
                    history.write(task.instanceId(), t.id(), t.stepId(),
                            Action.CANCEL, task.assigneeId(), null,
                            JsonExtrasBridge.toJson(Map.of("tag", "REJECT_ORPHAN_CLEANUP",
                                    "originalAssignee", t.assigneeId())));
                }
            }
        }

        // 4. instance -> target
        FlowInstance updated = new FlowInstance(instance.id(), instance.definitionId(),
                instance.flowKey(), instance.initiatorId(), target.id(),
                instance.status(), instance.variables(),
                instance.addsignDepth(), instance.lockVersion(),
                instance.startedAt(), instance.endedAt());
        // This is an optimistic update on the instance's lockVersion. On a zero count the instance
        // is reloaded once, the reject is refused if it has meanwhile stopped running, and the
        // update is retried on the fresh copy. A second miss throws a version conflict.
        if (repo.updateInstance(updated) == 0) {
            FlowInstance fresh = repo.findInstanceById(instance.id())
                    .orElseThrow(() -> new IllegalActionException(
                            FlowErrorCode.INST_NOT_FOUND.code(),
                            "instance not found during operation: " + instance.id()));
            if (fresh.status() != InstanceStatus.RUNNING) {
                throw new IllegalActionException(
                        FlowErrorCode.INST_ENDED.code(),
                        "instance terminated concurrently: " + fresh.id() + " (status=" + fresh.status() + ")");
            }
            // The retry copy keeps every field of the fresh row, including its status, variables
            // and lockVersion, and overrides only the current step with the target.
            updated = new FlowInstance(fresh.id(), fresh.definitionId(),
                    fresh.flowKey(), fresh.initiatorId(), target.id(),
                    fresh.status(), fresh.variables(),
                    fresh.addsignDepth(), fresh.lockVersion(),
                    fresh.startedAt(), fresh.endedAt());
            if (repo.updateInstance(updated) == 0) {
                throw new ConcurrentFlowModificationException(
                        FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                        "instance " + instance.id() + " concurrent modification (reject)");
            }
        }

        // The instance is reloaded so StepEntry receives the row as persisted after the update,
        // not the locally built copy.
        FlowInstance refreshed = repo.findInstanceById(instance.id())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance not found during operation: " + instance.id()));
        stepEntry.enter(refreshed, target);
    }

    /** 收集从 fromStepId 到 toStepId 沿 nextStep 经过的所有 stepId（含 from，含 to）。 */
    private Set<String> collectAffectedStepIds(FlowDefinition def, String fromStepId, String toStepId) {
        Set<String> seen = new LinkedHashSet<>();
        seen.add(fromStepId);
        if (fromStepId.equals(toStepId)) return seen;
        String cursor = fromStepId;
        // The guard bounds the walk to one more iteration than there are steps, so a malformed
        // definition cannot loop forever. With three steps, at most four nextStep calls are made.
        int guard = def.steps().size() + 1;
        while (guard-- > 0) {
            Optional<Step> next = router.nextStep(def, cursor);
            if (next.isEmpty()) break;
            String nextId = next.get().id();
            // If nextStep leads back to an id already collected, the definition loops, and the
            // walk stops there.
            if (!seen.add(nextId)) break;
            if (nextId.equals(toStepId)) return seen;
            cursor = nextId;
        }
        // This is reached when toStepId was not found along the nextStep chain. It is still added,
        // so both endpoints are always in the result. For example, with no path from D to B, the
        // result is D, whatever steps follow it, and B.
        seen.add(toStepId);
        return seen;
    }
}
