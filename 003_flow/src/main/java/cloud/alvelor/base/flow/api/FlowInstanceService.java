package cloud.alvelor.base.flow.api;

import cloud.alvelor.base.flow.model.FlowInstance;

import java.util.List;
import java.util.Map;

/**
 * Flow instance lifecycle
 * 流程实例生命周期
 */
public interface FlowInstanceService {

    /**
     * Start a new instance of {@code flowKey}.
     * 启动 {@code flowKey} 的新实例。
     */
    FlowInstance start(String flowKey, String initiatorId, Map<String, Object> variables);

    /**
     * Fetch instance by id / 按 id 获取实例。
     */
    FlowInstance get(String instanceId);

    /**
     * List instances started by a given initiator (paged).
     * 列出某发起人启动的实例（分页）。
     */
    List<FlowInstance> findByInitiator(String initiatorId, int page, int size);

    /**
     * Force-terminate a running instance.
     * 强制终止正在运行的实例。
     *
     * @param instanceId  instance id / 实例 id
     * @param operatorId  operator performing the termination / 操作人
     * @param reason      audit reason / 审计原因
     */
    void terminate(String instanceId, String operatorId, String reason);
}
