package cloud.alvelor.base.flow.api;

import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.VoteOpinion;

import java.util.List;

/**
 * User-task query and operations
 * 用户任务查询与操作入口
 */
public interface TaskService {

    /**
     * Find todo tasks for a user (paged).
     * 查询用户待办（分页）。
     */
    List<Task> findTodo(String userId, int page, int size);

    /**
     * First page of up to 50 todo tasks.
     * 默认查询前 50 条待办。
     */
    default List<Task> findTodo(String userId) {
        return findTodo(userId, 0, 50);
    }

    /**
     * Fetch a task by id / 按 id 获取任务。
     */
    Task get(String taskId);

    /**
     * Approve a task on behalf of a user.
     * 以用户身份通过任务。
     */
    void approve(String taskId, String userId, String comment);

    /**
     * Cast a vote on a task.
     * 在任务上投票。
     *
     * @param opinion vote opinion / 投票意见
     */
    void vote(String taskId, String userId, VoteOpinion opinion, String comment);

    /**
     * Reject a task on behalf of a user.
     * 以用户身份驳回任务。
     *
     * @param targetStepId step to send the instance back to, or null for the previous one / 驳回目标步骤，null 为上一步
     */
    void reject(String taskId, String userId, String targetStepId, String comment);

    /**
     * Add signers to a task (counter-sign).
     * 为任务加签。
     */
    void addSign(String taskId, String userId, List<String> assigneeIds, String comment);

    /**
     * Withdraw a running instance on behalf of its initiator.
     * 发起人撤回运行中的实例。
     *
     * @param instanceId instance id / 实例 id
     */
    void withdraw(String instanceId, String userId, String comment);

    /**
     * Transfer responsibility to someone else.
     * 转交任务给他人。
     */
    void transfer(String taskId, String fromUserId, String toUserId, String comment);

    /**
     * Circulate the task to other users.
     * 传阅给他人。
     */
    void circulate(String taskId, String userId, List<String> targetUserIds, String comment);
}
