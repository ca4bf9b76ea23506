/*
 * Serves read-only history queries from the repository, each gated by the identity from the
 * current-user provider. When the provider returns a null caller, no check runs and the repository
 * result is returned as is. Otherwise the caller must be a participant of the instance, meaning
 * its initiator or the assignee of one of its tasks, or must be the very user whose history is
 * asked for. Refusals for instance and task lookups use the same not-found exceptions as genuinely
 * missing records, so they cannot be told apart.
 */
package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.api.HistoryService;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowInstanceNotFoundException;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.exception.TaskNotFoundException;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.CurrentUserProvider;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * HistoryService 写入通道为 {@link HistoryWriter}，本接口提供查询并加 owner-check：
 * <ul>
 *   <li>{@link #timeline} — caller 必须为 instance 参与者（initiator 或任意 task assignee），
 *       否则抛 {@link FlowInstanceNotFoundException}</li>
 *   <li>{@link #findByTaskId} — caller 必须为 task 所属 instance 的参与者，否则抛
 *       {@link TaskNotFoundException}</li>
 *   <li>{@link #findByUser} — caller 必须为同一 userId</li>
 * </ul>
 *
 */
public final class DefaultHistoryService implements HistoryService {

    private final FlowRepository repo;
    private final CurrentUserProvider currentUser;

    public DefaultHistoryService(FlowRepository repo) {
        this(repo, CurrentUserProvider.NO_OP);
    }

    public DefaultHistoryService(FlowRepository repo, CurrentUserProvider currentUser) {
        this.repo = Objects.requireNonNull(repo, "repo");
        this.currentUser = Objects.requireNonNull(currentUser, "currentUser");
    }

    @Override
    public List<HistoryRecord> timeline(String instanceId) {
        Objects.requireNonNull(instanceId, "instanceId");
        String caller = currentUser.currentUserId();
        // A null caller skips the check. A missing instance also fails the participant test, so a
        // nonexistent instance and a forbidden one raise the same exception.
        if (caller != null && !isInstanceParticipant(instanceId, caller)) {
            throw new FlowInstanceNotFoundException(
                    FlowErrorCode.INST_NOT_FOUND.code(),
                    "instance not found");
        }
        return repo.findHistoryByInstance(instanceId);
    }

    @Override
    public List<HistoryRecord> findByUser(String userId, int page, int size) {
        Objects.requireNonNull(userId, "userId");
        String caller = currentUser.currentUserId();
        if (caller != null && !caller.equals(userId)) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                    "caller cannot read another user's history");
        }
        // Page size is capped at 200; a request for 500 reads 200. Smaller values, including zero
        // or negative ones, pass to the repository unchanged.
        if (size > 200) size = 200;
        return repo.findHistoryByUser(userId, page, size);
    }

    @Override
    public Optional<HistoryRecord> findByTaskId(String taskId) {
        Objects.requireNonNull(taskId, "taskId");
        String caller = currentUser.currentUserId();
        // The task is looked up only when a caller is known. With no caller, a missing task is not
        // an error here and the repository's Optional is returned.
        if (caller != null) {
            Task task = repo.findTaskById(taskId).orElseThrow(() -> new TaskNotFoundException(
                    FlowErrorCode.TASK_NOT_FOUND.code(),
                    "task not available"));
            // Same code and message as the missing-task case above, so existence is not revealed.
            if (!isInstanceParticipant(task.instanceId(), caller)) {
                throw new TaskNotFoundException(
                        FlowErrorCode.TASK_NOT_FOUND.code(),
                        "task not available");
            }
        }
        return repo.findHistoryByTaskId(taskId);
    }

    /**
     * Returns false when the instance is absent, then true on an initiator match, else scans every
     * task of the instance for a matching assignee. That costs one instance read plus one
     * task-list read. Callers pass only a non-null caller as userId.
     */
    private boolean isInstanceParticipant(String instanceId, String userId) {
        FlowInstance inst = repo.findInstanceById(instanceId).orElse(null);
        if (inst == null) return false;
        if (userId.equals(inst.initiatorId())) return true;
        for (Task t : repo.findTasksByInstance(instanceId)) {
            if (userId.equals(t.assigneeId())) return true;
        }
        return false;
    }
}
