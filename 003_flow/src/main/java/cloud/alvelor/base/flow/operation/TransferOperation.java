/*
 * Reassigns a task to another user in place, leaving its status, outcome and version fields
 * unchanged. Cheap argument checks run outside the transaction. Inside it, the instance must be
 * RUNNING, the business AssigneeResolver must accept the new user, and the task must have fewer
 * than MAX_TRANSFER_DEPTH earlier transfers in history. Only then is the task updated under
 * optimistic locking, and a TRANSFER history row is written with the old and new user.
 */
package cloud.alvelor.base.flow.operation;

import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.internal.HistoryWriter;
import cloud.alvelor.base.flow.internal.InputSanitizer;
import cloud.alvelor.base.flow.internal.JsonExtrasBridge;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.flow.spi.FlowContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 改派操作：修改 task.assignee_id
 * <p>
 * Transfer operation: rebinds the assignee of a task in-place.
 * 一个 task 最多允许 {@link #MAX_TRANSFER_DEPTH} 跳转派。
 * </p>
 */
public final class TransferOperation {

    /** 单个 task 最大改派次数 */
    public static final int MAX_TRANSFER_DEPTH = 10;

    private final FlowRepository repo;
    private final HistoryWriter history;
    private final AssigneeResolver assigneeResolver;

    public TransferOperation(FlowRepository repo, HistoryWriter history, AssigneeResolver assigneeResolver) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.history = Objects.requireNonNull(history, "history");
        this.assigneeResolver = Objects.requireNonNull(assigneeResolver, "assigneeResolver");
    }

    /**
     * The checks here run before any transaction is opened. InputSanitizer checks the target user
     * id first, and only then is it compared with fromUserId. The reason may be null.
     */
    public void execute(Task task, String fromUserId, String toUserId, String reason) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(fromUserId, "fromUserId");
        // 入参校验
        InputSanitizer.validateUserId(toUserId);
        // Transferring to the same user id as fromUserId is refused as ACT_NOT_ALLOWED.
        if (toUserId.equals(fromUserId)) {
            throw new IllegalActionException(
                    FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "cannot transfer task " + task.id() + " to yourself");
        }
        repo.runInTransaction(() -> executeInTx(task, fromUserId, toUserId, reason));
    }

    /**
     * The ordering means an ended instance or a rejected user fails before history is read or the
     * task is touched.
     */
    private void executeInTx(Task task, String fromUserId, String toUserId, String reason) {
        FlowInstance instance = repo.findInstanceById(task.instanceId())
                .orElseThrow(() -> new IllegalActionException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance " + task.instanceId() + " not found"));
        if (instance.status() != InstanceStatus.RUNNING) {
            throw new IllegalActionException(
                    FlowErrorCode.INST_ENDED.code(),
                    "instance " + instance.id() + " is not RUNNING (status=" + instance.status() + ")");
        }

        // toUserId 交由业务方校验
        FlowContext ctx = new FlowContext(
                instance.id(), instance.flowKey(), instance.currentStepId(),
                instance.initiatorId(), instance.variables());
        // The resolver gets a FlowContext built from the instance, so its step id is the
        // instance's current step rather than the task's step. A false result becomes
        // RES_USER_VALIDATION_FAILED.
        if (!assigneeResolver.validateUser(toUserId, ctx)) {
            throw new IllegalActionException(
                    FlowErrorCode.RES_USER_VALIDATION_FAILED.code(),
                    "toUserId '" + toUserId + "' failed validation");
        }

        // 转派深度检查
        List<HistoryRecord> hist = repo.findHistoryByInstance(task.instanceId());
        // Depth is counted from the instance history: every TRANSFER record whose taskId matches
        // this task. Transfers of other tasks in the same instance do not count.
        long pastTransfers = hist.stream()
                .filter(h -> h.action() == Action.TRANSFER && task.id().equals(h.taskId()))
                .count();
        // With MAX_TRANSFER_DEPTH at 10, a task with 9 earlier transfers may move once more. At 10
        // the next attempt throws.
        if (pastTransfers >= MAX_TRANSFER_DEPTH) {
            throw new IllegalActionException(
                    FlowErrorCode.ACT_NOT_ALLOWED.code(),
                    "task " + task.id() + " transfer chain depth " + pastTransfers
                            + " reached max " + MAX_TRANSFER_DEPTH);
        }

        // Only assigneeId changes. Status, outcome, finishedAt and the loaded lockVersion are
        // carried over as they are.
        Task transferred = new Task(task.id(), task.instanceId(), task.stepId(), toUserId,
                task.status(), task.outcome(), task.lockVersion(),
                task.createdAt(), task.finishedAt());
        // A zero row count means the task changed since it was loaded. It throws before the
        // history row is written.
        if (repo.updateTask(transferred) == 0) {
            throw new ConcurrentFlowModificationException(
                    FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                    "task " + task.id() + " concurrent modification (transfer)");
        }

        // A LinkedHashMap keeps "from" ahead of "to" in the JSON extras. The history actor is
        // fromUserId, not the new assignee.
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("from", fromUserId);
        extra.put("to", toUserId);
        history.write(task.instanceId(), task.id(), task.stepId(),
                Action.TRANSFER, fromUserId, reason,
                JsonExtrasBridge.toJson(extra));
    }
}
