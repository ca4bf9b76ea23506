/*
 * Records one voter's opinion and lets StepEvaluator decide whether the vote step is finished, all
 * inside one repository transaction. The voter's task is closed and the opinion is stored
 * separately, with a VOTE history row and a completion metric. The evaluator then returns PENDING,
 * REJECTED or APPROVED. PENDING leaves other voters' tasks open. Both decided outcomes cancel the
 * remaining pending tasks of the step, and only APPROVED moves on. Moving on updates the instance
 * under optimistic locking with one retry, then either completes the instance at an END step or
 * enters the next step through StepEntry.
 */
package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.FlowEventBusBridge;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.JsonExtrasBridge;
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
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.observability.FlowMetrics;
import cloud.alvelor.base.flow.observability.NoOpFlowMetrics;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 投票操作：记录投票意见，并交由 StepEvaluator 决策
 * <p>
 * Vote operation: records the opinion and forwards the outcome evaluation to
 * {@link StepEvaluator#evaluate}; the dispatcher does NOT precheck — passing a PENDING,
 * REJECTED, or APPROVED scenario through to the evaluator is the contract.
 * </p>
 */
public final class VoteOperation {

    private final FlowRepository repo;
    private final HistoryWriter history;
    private final StepEvaluator evaluator;
    private final TransitionResolver router;
    private final StepEntry stepEntry;
    private final FlowMetrics metrics;

    /**
     * Delegates to the full constructor with NoOpFlowMetrics.INSTANCE, so callers that pass no
     * metrics still get a non-null collaborator.
     */
    public VoteOperation(FlowRepository repo, HistoryWriter history, StepEvaluator evaluator,
                         TransitionResolver router, StepEntry stepEntry) {
        this(repo, history, evaluator, router, stepEntry,
                NoOpFlowMetrics.INSTANCE);
    }

    public VoteOperation(FlowRepository repo, HistoryWriter history, StepEvaluator evaluator,
                         TransitionResolver router, StepEntry stepEntry, FlowMetrics metrics) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.history = Objects.requireNonNull(history, "history");
        this.evaluator = Objects.requireNonNull(evaluator, "evaluator");
        this.router = Objects.requireNonNull(router, "router");
        this.stepEntry = Objects.requireNonNull(stepEntry, "stepEntry");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
    }

    /**
     * task, def and opinion must be non-null; comment may be null. executeInTx then runs inside a
     * single runInTransaction call.
     */
    public void execute(Task task, FlowDefinition def, VoteOpinion opinion, String comment) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(def, "def");
        Objects.requireNonNull(opinion, "opinion");
        repo.runInTransaction(() -> executeInTx(task, def, opinion, comment));
    }

    private void executeInTx(Task task, FlowDefinition def, VoteOpinion opinion, String comment) {
        FlowInstance preCheck = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        // Votes are only accepted on a RUNNING instance. This check happens before the voter's
        // task is written.
        if (preCheck.status() != InstanceStatus.RUNNING) {
            throw new IllegalActionException(
                    FlowErrorCode.INST_ENDED.code(),
                    "instance " + preCheck.id() + " is not RUNNING (status=" + preCheck.status() + ")");
        }

        // 投票：源 task -> DONE/APPROVED（opinion 由 recordVote 单独记录）
        Task done = new Task(task.id(), task.instanceId(), task.stepId(), task.assigneeId(),
                TaskStatus.DONE, TaskOutcome.APPROVED, task.lockVersion(), task.createdAt(), Instant.now());
        // The task outcome is APPROVED whatever the opinion is. The real opinion only reaches
        // recordVote and the history extras, which is what the evaluator is expected to read.
        int affected = repo.updateTask(done);
        if (affected == 0) {
            // CAS 输家：抛异常让事务外层感知
            throw new ConcurrentFlowModificationException(
                    FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                    "task " + task.id() + " concurrent modification (vote)");
        }

        // The vote is recorded after the task update succeeds, so a voter who loses the concurrent
        // update leaves no vote row behind.
        repo.recordVote(task.id(), task.assigneeId(), opinion);

        history.write(task.instanceId(), task.id(), task.stepId(),
                Action.VOTE, task.assigneeId(), comment,
                JsonExtrasBridge.toJson(Map.of("opinion", opinion.name())));

        // The flow key comes from a fresh instance lookup. If the instance cannot be found, the
        // metric is recorded with a null key instead of failing the vote.
        metrics.recordTaskCompleted(
                repo.findInstanceById(task.instanceId())
                        .map(FlowInstance::flowKey).orElse(null),
                task.stepId(), TaskOutcome.APPROVED);

        // 重新查实例，再交给 Evaluator 决策
        FlowInstance instance = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        // The instance is re-read above so the evaluator sees the state after this vote. A step id
        // missing from def is reported as ACT_NOT_ALLOWED.
        Step step = router.findStepById(def, task.stepId())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "step " + task.stepId() + " not found"));
        // PENDING returns right away, leaving the other voters' tasks and the instance position
        // untouched until a later vote settles the step.
        StepEvaluator.StepEvaluation result = evaluator.evaluate(instance, step);
        if (result == StepEvaluator.StepEvaluation.PENDING) {
            return; // 等其他票
        }
        // 决策完成 -> 取消所有同 step 的其它 PENDING task
        repo.cancelOtherPendingTasks(task.instanceId(), step.id(), task.id());

        // The cancellation above runs for both decided outcomes, so a REJECTED step also closes
        // the other pending votes. It then stops without moving the instance.
        if (result == StepEvaluator.StepEvaluation.REJECTED) {
            // REJECTED -> 不自动跳转，仅取消其他票
            return;
        }
        // APPROVED -> 自动跳转到 nextStep
        advance(instance, def, step);
    }

    /**
     * Moves the instance from the vote step to the step nextStep returns.
     */
    private void advance(FlowInstance instance, FlowDefinition def, Step step) {
        Optional<Step> next = router.nextStep(def, step.id());
        // With no next step, nothing further happens and the instance stays on the vote step.
        if (next.isEmpty()) return;
        Step n = next.get();
        FlowInstance updated = new FlowInstance(instance.id(), instance.definitionId(),
                instance.flowKey(), instance.initiatorId(), n.id(),
                instance.status(), instance.variables(),
                instance.addsignDepth(), instance.lockVersion(),
                instance.startedAt(), instance.endedAt());
        // This is an optimistic update on the instance's lockVersion. On a zero count the instance
        // is reloaded once, the move is refused if it has meanwhile stopped running, and the
        // update is retried from the fresh row. A second miss throws a version conflict.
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
            updated = new FlowInstance(fresh.id(), fresh.definitionId(),
                    fresh.flowKey(), fresh.initiatorId(), n.id(),
                    fresh.status(), fresh.variables(),
                    fresh.addsignDepth(), fresh.lockVersion(),
                    fresh.startedAt(), fresh.endedAt());
            if (repo.updateInstance(updated) == 0) {
                throw new ConcurrentFlowModificationException(
                        FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                        "instance " + instance.id() + " concurrent modification (vote-advance)");
            }
        }
        FlowInstance refreshed = repo.findInstanceById(instance.id())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance not found during operation: " + instance.id()));
        // Reaching an END step finishes the instance instead of creating tasks. The reloaded row's
        // currentStepId is the END step set just before.
        if (n.type() == StepType.END) {
            FlowInstance completed = new FlowInstance(refreshed.id(), refreshed.definitionId(),
                    refreshed.flowKey(), refreshed.initiatorId(), refreshed.currentStepId(),
                    InstanceStatus.COMPLETED, refreshed.variables(),
                    refreshed.addsignDepth(), refreshed.lockVersion(),
                    refreshed.startedAt(), Instant.now());
            // The completed copy keeps the reloaded lockVersion and sets endedAt to now. The
            // COMPLETE history row has no task id and uses the initiator as actor.
            repo.updateInstance(completed);
            history.write(refreshed.id(), null, refreshed.currentStepId(),
                    Action.COMPLETE, refreshed.initiatorId(), null, null);
            // 实例终态指标 + 事件
            metrics.recordInstanceCompleted(refreshed.flowKey(), InstanceStatus.COMPLETED);
            FlowEventBusBridge.publishCompleted(
                    refreshed.id(), refreshed.flowKey(), InstanceStatus.COMPLETED);
            return;
        }
        // For any other step type, StepEntry enters the step, and one task-created metric is
        // recorded for each task it returns. An empty list records none.
        List<Task> created = stepEntry.enter(refreshed, n);
        for (Task ignored : created) {
            metrics.recordTaskCreated(refreshed.flowKey(), n.id());
        }
    }
}
