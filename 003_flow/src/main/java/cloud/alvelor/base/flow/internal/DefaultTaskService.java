/*
 * Routes seven approval actions to operation objects after shared checks, acting as the single
 * entry point for them. Each task action sanitizes its text, passes requireOwnedPendingTask, and
 * for approve, vote, reject and addSign also loads the flow definition before calling its
 * operation. Withdraw instead checks the instance initiator. Every action records its duration in
 * a finally block, so failed calls are timed too. Operations are either built here from one shared
 * set of collaborators or passed in ready-made. A non-null caller from the current-user provider
 * adds an identity check on top.
 */
package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.api.TaskService;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowInstanceNotFoundException;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.exception.TaskNotFoundException;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.observability.FlowMetrics;
import cloud.alvelor.base.flow.observability.NoOpFlowMetrics;
import cloud.alvelor.base.flow.operation.AddSignOperation;
import cloud.alvelor.base.flow.operation.ApproveOperation;
import cloud.alvelor.base.flow.operation.CirculateOperation;
import cloud.alvelor.base.flow.operation.RejectOperation;
import cloud.alvelor.base.flow.operation.TransferOperation;
import cloud.alvelor.base.flow.operation.VoteOperation;
import cloud.alvelor.base.flow.operation.WithdrawOperation;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.flow.spi.CurrentUserProvider;
import cloud.alvelor.base.flow.spi.ExpressionEvaluator;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * 默认任务服务实现，作为 7 类审批操作（approve/vote/reject/addSign/withdraw/transfer/circulate）的
 * 入口门面。深度防御责任（task owner-check + status-check）集中在此处。
 *
 */
public final class DefaultTaskService implements TaskService {

    private final FlowRepository repo;
    private final ApproveOperation approveOp;
    private final VoteOperation voteOp;
    private final RejectOperation rejectOp;
    private final AddSignOperation addSignOp;
    private final WithdrawOperation withdrawOp;
    private final TransferOperation transferOp;
    private final CirculateOperation circulateOp;
    /**
     * Receives one duration per public action call, tagged with the action name.
     */
    private final FlowMetrics metrics;

    /** Current-user SPI — defense-in-depth against userId parameter spoofing. NO_OP skips the check. */
    private final CurrentUserProvider currentUser;

    /**
     * Uses no-op metrics and the NO_OP current-user provider.
     */
    public DefaultTaskService(FlowRepository repo,
                              AssigneeResolver assigneeResolver,
                              ExpressionEvaluator exprEvaluator) {
        this(repo, assigneeResolver, exprEvaluator, NoOpFlowMetrics.INSTANCE, CurrentUserProvider.NO_OP);
    }

    /**
     * Instance ctor with metrics collector; the same collector is passed to the
     * approve and vote operations.
     */
    public DefaultTaskService(FlowRepository repo,
                              AssigneeResolver assigneeResolver,
                              ExpressionEvaluator exprEvaluator,
                              FlowMetrics metrics) {
        this(repo, assigneeResolver, exprEvaluator, metrics, CurrentUserProvider.NO_OP);
    }

    /** Full ctor with CurrentUserProvider. */
    public DefaultTaskService(FlowRepository repo,
                              AssigneeResolver assigneeResolver,
                              ExpressionEvaluator exprEvaluator,
                              FlowMetrics metrics,
                              CurrentUserProvider currentUser) {
        this.repo = Objects.requireNonNull(repo, "repo");
        // The resolver is null-checked but not stored. It goes only into StepEntry and the
        // transfer and circulate operations. exprEvaluator is not checked here and goes straight
        // into StepEntry.
        Objects.requireNonNull(assigneeResolver, "assigneeResolver");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        this.currentUser = Objects.requireNonNull(currentUser, "currentUser");

        // One writer, evaluator, router and step entry are built once and shared by every
        // operation that takes them, all over the same repository.
        HistoryWriter history = new HistoryWriter(repo);
        StepEvaluator evaluator = new StepEvaluator(repo);
        TransitionResolver router = new TransitionResolver();
        StepEntry stepEntry = new StepEntry(repo, assigneeResolver, exprEvaluator);

        // Only approve and vote get the metrics collector; the other operations are built without
        // it.
        this.approveOp = new ApproveOperation(repo, history, evaluator, router, stepEntry, metrics);
        this.voteOp = new VoteOperation(repo, history, evaluator, router, stepEntry, metrics);
        this.rejectOp = new RejectOperation(repo, history, router, stepEntry);
        this.addSignOp = new AddSignOperation(repo, history, router, stepEntry);
        this.withdrawOp = new WithdrawOperation(repo, history);
        this.transferOp = new TransferOperation(repo, history, assigneeResolver);
        this.circulateOp = new CirculateOperation(repo, history, assigneeResolver);
    }

    /**
     * Takes ready-made operations and chains to the full constructor, filling in no-op metrics and
     * the NO_OP provider.
     */
    public DefaultTaskService(FlowRepository repo,
                              ApproveOperation approveOp,
                              VoteOperation voteOp,
                              RejectOperation rejectOp,
                              AddSignOperation addSignOp,
                              WithdrawOperation withdrawOp,
                              TransferOperation transferOp,
                              CirculateOperation circulateOp) {
        this(repo, approveOp, voteOp, rejectOp, addSignOp, withdrawOp, transferOp, circulateOp,
                NoOpFlowMetrics.INSTANCE);
    }

    public DefaultTaskService(FlowRepository repo,
                              ApproveOperation approveOp,
                              VoteOperation voteOp,
                              RejectOperation rejectOp,
                              AddSignOperation addSignOp,
                              WithdrawOperation withdrawOp,
                              TransferOperation transferOp,
                              CirculateOperation circulateOp,
                              FlowMetrics metrics) {
        this(repo, approveOp, voteOp, rejectOp, addSignOp, withdrawOp, transferOp, circulateOp,
                metrics, CurrentUserProvider.NO_OP);
    }

    /**
     * Every argument must be non-null. Nothing here checks that the given operations use the same
     * repository as this service.
     */
    public DefaultTaskService(FlowRepository repo,
                              ApproveOperation approveOp,
                              VoteOperation voteOp,
                              RejectOperation rejectOp,
                              AddSignOperation addSignOp,
                              WithdrawOperation withdrawOp,
                              TransferOperation transferOp,
                              CirculateOperation circulateOp,
                              FlowMetrics metrics,
                              CurrentUserProvider currentUser) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.approveOp = Objects.requireNonNull(approveOp, "approveOp");
        this.voteOp = Objects.requireNonNull(voteOp, "voteOp");
        this.rejectOp = Objects.requireNonNull(rejectOp, "rejectOp");
        this.addSignOp = Objects.requireNonNull(addSignOp, "addSignOp");
        this.withdrawOp = Objects.requireNonNull(withdrawOp, "withdrawOp");
        this.transferOp = Objects.requireNonNull(transferOp, "transferOp");
        this.circulateOp = Objects.requireNonNull(circulateOp, "circulateOp");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        this.currentUser = Objects.requireNonNull(currentUser, "currentUser");
    }

    @Override
    public List<Task> findTodo(String userId, int page, int size) {
        Objects.requireNonNull(userId, "userId");
        String caller = currentUser.currentUserId();
        // A mismatch here surfaces as IllegalActionException with TASK_NOT_ASSIGNED_TO_USER,
        // unlike get, which reports a refusal as not found.
        if (caller != null && !caller.equals(userId)) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                    "caller cannot query another user's todo");
        }
        // Caps page size at 200, as in the history queries.
        if (size > 200) size = 200;
        return repo.findTodoByUser(userId, page, size);
    }

    @Override
    public Task get(String taskId) {
        Objects.requireNonNull(taskId, "taskId");
        // Caller must own the task OR be the initiator of the instance; don't leak
        // other users' tasks to authenticated callers.
        Task task = repo.findTaskById(taskId).orElseThrow(() -> new TaskNotFoundException(
                FlowErrorCode.TASK_NOT_FOUND.code(),
                "task not available"));
        // The task is read before the identity check, so an unknown id fails as not found whether
        // or not a caller is set. The caller must be the assignee or the instance initiator. If
        // the instance is missing, only the assignee path can pass. Task status is not checked
        // here, so finished tasks are returned.
        String caller = currentUser.currentUserId();
        if (caller != null) {
            FlowInstance inst = repo.findInstanceById(task.instanceId()).orElse(null);
            boolean owner = caller.equals(task.assigneeId())
                    || (inst != null && caller.equals(inst.initiatorId()));
            if (!owner) {
                throw new TaskNotFoundException(
                        FlowErrorCode.TASK_NOT_FOUND.code(),
                        "task not available");
            }
        }
        return task;
    }

    @Override
    public void approve(String taskId, String userId, String comment) {
        // Timing starts before sanitizing and the ownership check, so the recorded duration covers
        // validation and calls that fail in it.
        long t0 = System.nanoTime();
        try {
            // The comment is sanitized before any repository lookup.
            String cleaned = InputSanitizer.sanitizeComment(comment);
            Task task = requireOwnedPendingTask(taskId, userId);
            FlowDefinition def = loadDefinition(task);
            // The operation receives the sanitized comment, not the raw one.
            approveOp.execute(task, def, cleaned);
        } finally {
            metrics.recordOperationDuration("approve", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    @Override
    public void vote(String taskId, String userId, VoteOpinion opinion, String comment) {
        long t0 = System.nanoTime();
        try {
            // The null check sits inside the try, so a call with a null opinion is still timed
            // under "vote".
            Objects.requireNonNull(opinion, "opinion");
            String cleaned = InputSanitizer.sanitizeComment(comment);
            Task task = requireOwnedPendingTask(taskId, userId);
            FlowDefinition def = loadDefinition(task);
            voteOp.execute(task, def, opinion, cleaned);
        } finally {
            metrics.recordOperationDuration("vote", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    @Override
    public void reject(String taskId, String userId, String targetStepId, String comment) {
        long t0 = System.nanoTime();
        try {
            String cleaned = InputSanitizer.sanitizeComment(comment);
            Task task = requireOwnedPendingTask(taskId, userId);
            FlowDefinition def = loadDefinition(task);
            // targetStepId is passed through as given; this method does not check it.
            rejectOp.execute(task, def, targetStepId, cleaned);
        } finally {
            metrics.recordOperationDuration("reject", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    @Override
    public void addSign(String taskId, String userId, List<String> additionalUserIds, String comment) {
        long t0 = System.nanoTime();
        try {
            String cleaned = InputSanitizer.sanitizeComment(comment);
            Task task = requireOwnedPendingTask(taskId, userId);
            FlowDefinition def = loadDefinition(task);
            // additionalUserIds is passed through as given; only the caller's own task is checked
            // here.
            addSignOp.execute(task, def, additionalUserIds, cleaned);
        } finally {
            metrics.recordOperationDuration("addSign", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    @Override
    public void withdraw(String instanceId, String initiatorId, String reason) {
        long t0 = System.nanoTime();
        try {
            // Withdraw acts on an instance, not a task, so requireOwnedPendingTask does not apply.
            // Two checks replace it: caller against initiatorId, then initiatorId against the
            // stored initiator.
            Objects.requireNonNull(instanceId, "instanceId");
            Objects.requireNonNull(initiatorId, "initiatorId");
            // CurrentUserProvider hook: if the caller has asserted an identity, it
            // MUST match initiatorId.
            String caller = currentUser.currentUserId();
            if (caller != null && !caller.equals(initiatorId)) {
                throw new IllegalActionException(
                        FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                        "caller does not match initiatorId");
            }
            // The reason is sanitized only after the identity check has passed.
            String cleaned = InputSanitizer.sanitizeReason(reason);
            FlowInstance instance = repo.findInstanceById(instanceId)
                    .orElseThrow(() -> new FlowInstanceNotFoundException(
                            FlowErrorCode.INST_NOT_FOUND.code(), "instance " + instanceId + " not found"));
            // This check holds even when no caller is set. An instance started by "u1" cannot be
            // withdrawn by a call passing "u2".
            if (!initiatorId.equals(instance.initiatorId())) {
                throw new IllegalActionException(
                        FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                        "user is not the initiator of the instance");
            }
            withdrawOp.execute(instance, initiatorId, cleaned);
        } finally {
            metrics.recordOperationDuration("withdraw", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    @Override
    public void transfer(String taskId, String fromUserId, String toUserId, String reason) {
        long t0 = System.nanoTime();
        try {
            String cleaned = InputSanitizer.sanitizeReason(reason);
            // Ownership is checked against fromUserId only. toUserId is passed through as given,
            // and no definition is loaded for transfer.
            Task task = requireOwnedPendingTask(taskId, fromUserId);
            transferOp.execute(task, fromUserId, toUserId, cleaned);
        } finally {
            metrics.recordOperationDuration("transfer", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    @Override
    public void circulate(String taskId, String fromUserId, List<String> toUserIds, String comment) {
        long t0 = System.nanoTime();
        try {
            String cleaned = InputSanitizer.sanitizeComment(comment);
            // As with transfer, only fromUserId must own the pending task. toUserIds is passed
            // through as given.
            Task task = requireOwnedPendingTask(taskId, fromUserId);
            circulateOp.execute(task, fromUserId, toUserIds, cleaned);
        } finally {
            metrics.recordOperationDuration("circulate", Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    /**
     * 深度防御：每个 task 操作必须先经此检查。
     *
     * <p>caller-supplied userId 路径仍是行为基础；{@link CurrentUserProvider} SPI 在此作
     * defense-in-depth 额外校验——如果调用方已设置 principal，userId 参数必须与之吻合，
     * 否则拒绝（防 IDOR）。
     *
     * <p>错误信息中的 taskId / userId 经 {@code forErrorMessage} 处理后再拼接。
     */
    Task requireOwnedPendingTask(String taskId, String userId) {
        // Checks run in a fixed order: identity, existence, status, assignee. The identity
        // mismatch is raised before any lookup, so it reveals nothing about whether the task
        // exists.
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(userId, "userId");
        // Identity hook: if caller's identity is known, it must match userId parameter.
        String caller = currentUser.currentUserId();
        if (caller != null && !caller.equals(userId)) {
            // Deliberately reported as "task not found" to avoid an enumeration oracle
            // that reveals which tasks a logged-in user is NOT allowed to operate on.
            throw new TaskNotFoundException(
                    FlowErrorCode.TASK_NOT_FOUND.code(),
                    "task not available");
        }
        Task task = repo.findTaskById(taskId)
                .orElseThrow(() -> new TaskNotFoundException(
                        FlowErrorCode.TASK_NOT_FOUND.code(),
                        "task " + InputSanitizer.forErrorMessage(taskId) + " not found"));
        // Status is checked before the assignee. A task that is no longer PENDING fails with
        // TASK_ALREADY_DONE even when userId is not its assignee.
        if (task.status() != TaskStatus.PENDING) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_ALREADY_DONE.code(),
                    "task " + InputSanitizer.forErrorMessage(taskId) + " is not PENDING (status=" + task.status() + ")");
        }
        // With the NO_OP provider this comparison is the only link between the supplied userId and
        // the task.
        if (!userId.equals(task.assigneeId())) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                    "task " + InputSanitizer.forErrorMessage(taskId) + " is not assigned to user "
                            + InputSanitizer.forErrorMessage(userId));
        }
        return task;
    }

    /**
     * Called only after requireOwnedPendingTask succeeds. A missing instance raises
     * FlowInstanceNotFoundException, while a missing definition raises IllegalActionException with
     * ACT_NOT_ALLOWED.
     */
    private FlowDefinition loadDefinition(Task task) {
        FlowInstance instance = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new FlowInstanceNotFoundException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance not found"));
        return repo.findDefinitionById(instance.definitionId())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "definition not found"));
    }
}
