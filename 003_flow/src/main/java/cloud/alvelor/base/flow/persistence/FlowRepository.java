/*
 * Storage port for flow definitions, instances, tasks, history and votes. The int-returning
 * updates report how many rows changed. WithdrawOperation treats zero from updateInstance or
 * updateTask as a stale or missing row and re-reads before it retries, skips or fails.
 * runInTransaction wraps the whole read-and-write sequence of such an operation.
 */
package cloud.alvelor.base.flow.persistence;

import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.model.VoteRecord;

import java.util.List;
import java.util.Optional;

public interface FlowRepository {


    FlowDefinition saveDefinition(FlowDefinition definition);

    Optional<FlowDefinition> findDefinitionById(String id);

    Optional<FlowDefinition> findActiveDefinition(String flowKey);

    List<FlowDefinition> findDefinitionVersions(String flowKey);

    void updateDefinitionStatus(String definitionId, FlowStatus status);


    FlowInstance saveInstance(FlowInstance instance);

    Optional<FlowInstance> findInstanceById(String id);

    List<FlowInstance> findInstancesByInitiator(String initiatorId, int page, int size);

    int updateInstance(FlowInstance instance);

    /**
     * SqlBuilder's matching statement adds one only when the version matches and the depth is
     * below maxDepth, so zero covers each failing case.
     */
    int casIncrementAddsignDepth(String instanceId, int expectedVersion, int maxDepth);


    Task saveTask(Task task);

    Optional<Task> findTaskById(String id);

    List<Task> findTasksByInstanceAndStatus(String instanceId, TaskStatus status);

    List<Task> findTasksByInstance(String instanceId);

    List<Task> findTodoByUser(String assigneeId, int page, int size);

    int updateTask(Task task);

    int cancelOtherPendingTasks(String instanceId, String stepId, String exceptTaskId);

    int cancelAllTasksForStep(String instanceId, String stepId);


    void appendHistory(HistoryRecord record);

    List<HistoryRecord> findHistoryByInstance(String instanceId);

    List<HistoryRecord> findHistoryByUser(String operatorId, int page, int size);

    Optional<HistoryRecord> findHistoryByTaskId(String taskId);


    void recordVote(String taskId, String voterId, VoteOpinion opinion);

    List<VoteRecord> findVotesByTask(String taskId);


    void runInTransaction(Runnable action);
}
