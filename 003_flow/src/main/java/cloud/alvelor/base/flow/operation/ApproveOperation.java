package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.FlowEventBusBridge;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.StepEntry;
import cloud.alvelor.base.flow.internal.StepEvaluator;
import cloud.alvelor.base.flow.internal.TransitionResolver;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskOutcome;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.observability.FlowMetrics;
import cloud.alvelor.base.flow.observability.NoOpFlowMetrics;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Approves the current in-flight task and advances the instance according to step mode.
 *
 * <p><strong>Execution flow (inside a transaction):</strong></p>
 * <ol>
 *   <li>Mark the task DONE with outcome APPROVED.</li>
 *   <li>Write an APPROVE history entry.</li>
 *   <li>For sequential mode, create a task for the next resolved assignee.</li>
 *   <li>Evaluate step semantics via {@link StepEvaluator}; if PENDING, stop here.</li>
 *   <li>If the step succeeded and is ONE_OF_N, cancel other pending tasks
 *       (no history is written for the cancellation).</li>
 *   <li>Advance the instance: create the next step's tasks
 *       via {@link StepEntry}; when next == {@code END}, complete the instance.</li>
 * </ol>
 */
public final class ApproveOperation {

    private final FlowRepository repo;
    private final HistoryWriter history;
    private final StepEvaluator evaluator;
    private final TransitionResolver router;
    private final StepEntry stepEntry;
    private final FlowMetrics metrics;

    /**
     * Creates the operation with all dependencies.
     *
     * @param repo       repository
     * @param history    history writer
     * @param evaluator  step result evaluator
     * @param router     routing rule resolver
     * @param stepEntry  next-step task creation
     */
    public ApproveOperation(FlowRepository repo, HistoryWriter history,
                            StepEvaluator evaluator, TransitionResolver router,
                            StepEntry stepEntry) {
        this(repo, history, evaluator, router, stepEntry,
                NoOpFlowMetrics.INSTANCE);
    }

    /** Variant with metrics. */
    public ApproveOperation(FlowRepository repo, HistoryWriter history,
                            StepEvaluator evaluator, TransitionResolver router,
                            StepEntry stepEntry,
                            FlowMetrics metrics) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.history = Objects.requireNonNull(history, "history");
        this.evaluator = Objects.requireNonNull(evaluator, "evaluator");
        this.router = Objects.requireNonNull(router, "router");
        this.stepEntry = Objects.requireNonNull(stepEntry, "stepEntry");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
    }

    /**
     * Executes the approve operation inside a single transaction.
     *
     * @param task    current in-flight task owned by the caller (status PENDING)
     * @param def     resolved flow definition
     * @param comment optional approval comment
     * @throws ConcurrentFlowModificationException on task version conflict
     * @throws IllegalActionException              on missing entities, disallowed actions, illegal instance state
     */
    public void execute(Task task, FlowDefinition def, String comment) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(def, "def");
        // The pre-check, task completion, history, hand-over and advance all commit or roll back
        // together.
        repo.runInTransaction(() -> executeInTx(task, def, comment));
    }

    private void executeInTx(Task task, FlowDefinition def, String comment) {
        // 0. Instance state pre-check.
        FlowInstance preCheck = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        // An ended instance is rejected before the task row is touched, so no APPROVE history
        // appears for it.
        if (preCheck.status() != InstanceStatus.RUNNING) {
            throw new IllegalActionException(FlowErrorCode.INST_ENDED.code(),
                    "instance " + preCheck.id() + " is not RUNNING (status=" + preCheck.status() + ")");
        }
        // 1. Complete the current task.
        Task done = new Task(task.id(), task.instanceId(), task.stepId(), task.assigneeId(),
                TaskStatus.DONE, TaskOutcome.APPROVED, task.lockVersion(),
                task.createdAt(), Instant.now());
        // Zero updated rows is treated as a version conflict. The exception aborts the transaction
        // before any history is written.
        int affected = repo.updateTask(done);
        if (affected == 0) {
            throw new ConcurrentFlowModificationException(FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                    "task " + task.id() + " concurrent modification (approve)");
        }

        // 2. APPROVE history.
        history.write(task.instanceId(), task.id(), task.stepId(),
                Action.APPROVE, task.assigneeId(), comment, null);
        // This lookup only feeds metrics: a missing instance yields a null flow key here instead
        // of an error.
        metrics.recordTaskCompleted(
                repo.findInstanceById(task.instanceId())
                        .map(FlowInstance::flowKey).orElse(null),
                task.stepId(), TaskOutcome.APPROVED);

        // 3. Reload instance to get latest version; evaluate step.
        FlowInstance instance = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        // The step is resolved after the task is already marked DONE, so a missing step rolls back
        // that update.
        Step step = router.findStepById(def, task.stepId())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "step " + task.stepId() + " not found in definition"));
        // Sequential hand-over before evaluation: the next resolved user's task keeps the step PENDING.
        if (step.type() == StepType.APPROVE && "sequential".equals(step.mode())) {
            // Resolved assignees define the order. For [a, b, c], approval by b creates a task for
            // c, while approval by c creates nothing.
            List<String> resolved = stepEntry.resolveStepAssignees(instance, step);
            int idx = -1;
            for (int i = 0; i < resolved.size(); i++) {
                if (resolved.get(i).equals(task.assigneeId())) {
                    idx = i;
                    break;
                }
            }
            // A caller not found in the resolved list leaves idx at -1, so no hand-over happens.
            // Users added via add-sign fall into this case.
            if (idx >= 0 && idx + 1 < resolved.size()) {
                String nextUser = resolved.get(idx + 1);
                stepEntry.createOne(instance, step, nextUser);
                metrics.recordTaskCreated(instance.flowKey(), step.id());
            }
        }
        // Evaluation runs after the hand-over, so the new pending task is visible and keeps a
        // sequential step PENDING until the last user approves.
        StepEvaluator.StepEvaluation result = evaluator.evaluate(instance, step);

        if (result == StepEvaluator.StepEvaluation.PENDING) {
            return;
        }

        if (result == StepEvaluator.StepEvaluation.REJECTED) {
            // Approve on rejected step is a no-op; history already written.
            return;
        }

        // 4. Step succeeded — if ONE_OF_N, cancel other pending tasks.
        if (step.type() == StepType.APPROVE && "one_of_n".equals(step.mode())) {
            // The approving task is excluded by id. The cancelled siblings get no history entry.
            repo.cancelOtherPendingTasks(task.instanceId(), step.id(), task.id());
        }

        // 5. Advance to the next step.
        advance(instance, def, step);
    }

    private void advance(FlowInstance instance, FlowDefinition def, Step step) {
        // When no next step exists, the instance stays RUNNING on its current step and is not
        // completed.
        Optional<Step> next = router.nextStep(def, step.id());
        if (next.isEmpty()) {
            return;
        }
        Step n = next.get();
        // Only the current step id changes. The lock version comes from the instance read after
        // the task update.
        FlowInstance updated = new FlowInstance(
                instance.id(), instance.definitionId(), instance.flowKey(),
                instance.initiatorId(), n.id(), instance.status(),
                instance.variables(), instance.addsignDepth(),
                instance.lockVersion(), instance.startedAt(), instance.endedAt());
        int affected = repo.updateInstance(updated);
        if (affected == 0) {
            // Instance row no longer matches (terminated concurrently or lock_version bumped).
            FlowInstance fresh = repo.findInstanceById(instance.id())
                    .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                            "instance " + instance.id() + " not found"));
            if (fresh.status() != InstanceStatus.RUNNING) {
                throw new IllegalActionException(FlowErrorCode.INST_ENDED.code(),
                        "instance terminated concurrently: " + fresh.id()
                                + " (status=" + fresh.status() + ")");
            }
            // Otherwise: concurrent mutation — retry once.
            updated = new FlowInstance(fresh.id(), fresh.definitionId(), fresh.flowKey(),
                    fresh.initiatorId(), n.id(), fresh.status(), fresh.variables(),
                    fresh.addsignDepth(), fresh.lockVersion(),
                    fresh.startedAt(), fresh.endedAt());
            // Only one retry is made. A second zero-row update surfaces as a conflict and rolls
            // back the whole approve.
            if (repo.updateInstance(updated) == 0) {
                throw new ConcurrentFlowModificationException(FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                        "instance " + instance.id() + " concurrent modification (advance)");
            }
        }
        // The instance is re-read so that completion or task creation uses the lock version
        // produced by the update above.
        FlowInstance refreshed = repo.findInstanceById(instance.id())
                .orElseThrow(() -> new IllegalActionException(FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance not found during operation: " + instance.id()));
        // An END step gets no tasks; the instance is completed on it directly.
        if (n.type() == StepType.END) {
            completeInstance(refreshed);
            return;
        }
        // One task-created metric is recorded per task that enter returns. An empty list records
        // none.
        List<Task> created = stepEntry.enter(refreshed, n);
        for (int i = 0; i < created.size(); i++) {
            metrics.recordTaskCreated(refreshed.flowKey(), n.id());
        }
    }

    /**
     * The completion history has no task id and names the initiator as actor. The completion event
     * is published after the status update and history.
     */
    private void completeInstance(FlowInstance instance) {
        FlowInstance completed = new FlowInstance(instance.id(), instance.definitionId(),
                instance.flowKey(), instance.initiatorId(), instance.currentStepId(),
                InstanceStatus.COMPLETED, instance.variables(), instance.addsignDepth(),
                instance.lockVersion(), instance.startedAt(), Instant.now());
        repo.updateInstance(completed);
        history.write(instance.id(), null, instance.currentStepId(),
                Action.COMPLETE, instance.initiatorId(), null, null);
        metrics.recordInstanceCompleted(instance.flowKey(), InstanceStatus.COMPLETED);
        FlowEventBusBridge.publishCompleted(
                instance.id(), instance.flowKey(), InstanceStatus.COMPLETED);
    }
}
