package cloud.alvelor.base.flow.api;

import cloud.alvelor.base.flow.model.HistoryRecord;

import java.util.List;
import java.util.Optional;

/**
 * Read-only operation history
 * 只读操作历史查询
 */
public interface HistoryService {

    /**
     * Timeline of an instance.
     * 实例操作时间轴。
     */
    List<HistoryRecord> timeline(String instanceId);

    /**
     * Operations performed by a given user (paged).
     * 某用户执行的操作（分页）。
     */
    List<HistoryRecord> findByUser(String userId, int page, int size);

    /**
     * Fetch the history record related to a task.
     * 获取某任务的操作历史记录。
     */
    Optional<HistoryRecord> findByTaskId(String taskId);
}
