package cloud.alvelor.base.flow.api;

import cloud.alvelor.base.flow.model.FlowDefinition;

import java.util.List;
import java.util.Optional;

/**
 * Flow definition service
 * 流程定义服务
 *
 * <p>Deploys DSL definitions and manages their versions.</p>
 * <p>部署 DSL 定义并管理其版本。</p>
 */
public interface FlowDefinitionService {

    /**
     * Deploy a new DSL definition.
     * 部署新 DSL 定义。
     */
    FlowDefinition deploy(String dslJson);

    /**
     * Find the ACTIVE version of a flowKey, if present.
     * 查找 flowKey 当前 ACTIVE 版本。
     */
    Optional<FlowDefinition> findActive(String flowKey);

    /**
     * List all versions of a flowKey.
     * 列出 flowKey 的所有版本。
     */
    List<FlowDefinition> listVersions(String flowKey);

    /**
     * Mark a version as DEPRECATED.
     * 将某版本标记为 DEPRECATED。
     */
    void deprecate(String flowKey, int version);
}
