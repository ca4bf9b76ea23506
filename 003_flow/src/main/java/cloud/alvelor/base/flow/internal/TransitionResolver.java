package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.Transition;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Transition resolution logic
 * 流转解析逻辑
 *
 * <p>Resolves the next step from transitions or history,
 * and finds a step by ID from FlowDefinition. No state.</p>
 * <p>从流转定义或历史记录解析下一步骤，
 * 从 FlowDefinition 按 ID 查找步骤。无状态。</p>
 */
public final class TransitionResolver {

    /**
     * Resolve the next step from transitions based on current step
     * 从流转定义中找到下一步骤（基于当前步骤）
     *
     * @param def           flow definition / 流程定义
     * @param currentStepId current step id / 当前步骤 id
     * @return next step if found / 如果找到则返回下一步骤
     * @throws NullPointerException if def is null / 当 def 为空时抛出
     */
    public Optional<Step> nextStep(FlowDefinition def, String currentStepId) {
        Objects.requireNonNull(def, "def must not be null");
        // A null current step has no successor.
        if (currentStepId == null) {
            return Optional.empty();
        }
        // The first transition from the current step wins; later ones from the same step are
        // ignored. An unknown target id gives empty.
        for (Transition t : def.transitions()) {
            if (currentStepId.equals(t.from())) {
                return findStepById(def, t.to());
            }
        }
        return Optional.empty();
    }

    /**
     * Resolve the step to jump back to for REJECT
     * 解析驳回时跳回的步骤
     *
     * <p>Sorts {@code history} by creation time, takes the current step from the
     * latest record that has a step id, then walks backward and returns the step of
     * the most recent APPROVE, VOTE, or START record that belongs to another step.</p>
     * <p>按创建时间排序 {@code history}，以最近一条带 stepId 的记录作为当前步骤，
     * 再倒序回溯，返回最近一条属于其他步骤的 APPROVE/VOTE/START 记录所在步骤。</p>
     *
     * @param history history records (any order) / 历史记录（任意顺序）
     * @param def     flow definition / 流程定义
     * @return previous step if found / 如果找到则返回上一步骤
     * @throws NullPointerException if def or history is null / 当 def 或 history 为空时抛出
     */
    public Optional<Step> previousApproveOrVoteStep(List<HistoryRecord> history, FlowDefinition def) {
        // Null lets the current step be derived from the latest history record that has a stepId.
        return previousApproveOrVoteStep(history, def, null);
    }

    /**
     * Resolve the step to jump back to for REJECT (with explicit current step)
     * 解析驳回时跳回的步骤（显式指定当前步骤）
     *
     * @param history       history records (any order) / 历史记录（任意顺序）
     * @param def           flow definition / 流程定义
     * @param currentStepId current step id to filter out; null = last record's stepId / 需过滤的当前步骤 id；null 则取最近一条记录的 stepId
     * @return previous step if found / 如果找到则返回上一步骤
     * @throws NullPointerException if def or history is null / 当 def 或 history 为空时抛出
     */
    public Optional<Step> previousApproveOrVoteStep(List<HistoryRecord> history,
                                                    FlowDefinition def,
                                                    String currentStepId) {
        Objects.requireNonNull(history, "history must not be null");
        Objects.requireNonNull(def, "def must not be null");
        if (history.isEmpty()) {
            return Optional.empty();
        }
        // Sort ascending by createdAt, null first / 按 createdAt 正序排列，null 在前
        List<HistoryRecord> ordered = history.stream()
                .sorted((o1, o2) -> {
                    // Records without createdAt sort first, so they count as oldest. Stream
                    // sorting is stable, so ties keep their input order.
                    if (o1.createdAt() == null && o2.createdAt() == null) return 0;
                    if (o1.createdAt() == null) return -1;
                    if (o2.createdAt() == null) return 1;
                    return o1.createdAt().compareTo(o2.createdAt());
                })
                .toList();
        // Resolve current step: explicit argument > latest record's stepId
        // 确定当前步骤：显式参数优先，否则取最近一条记录的 stepId
        String currentStep = currentStepId;
        // Records without a stepId are skipped. If none has one, currentStep stays null and no
        // record is filtered out as current.
        if (currentStep == null) {
            // Latest record with a stepId / 最近一条有 stepId 的记录
            for (int i = ordered.size() - 1; i >= 0; i--) {
                HistoryRecord r = ordered.get(i);
                if (r.stepId() != null) {
                    currentStep = r.stepId();
                    break;
                }
            }
        }
        // Reverse iterate: return the first non-current step with action APPROVE/VOTE/START
        // 倒序遍历，返回首条非当前步骤且动作为 APPROVE/VOTE/START 的步骤
        for (int i = ordered.size() - 1; i >= 0; i--) {
            HistoryRecord r = ordered.get(i);
            Action a = r.action();
            // Other actions, such as rejections, are skipped entirely while walking back.
            if (a == Action.APPROVE || a == Action.VOTE || a == Action.START) {
                if (r.stepId() == null) continue;
                // Skips every record of the current step, not just the latest, so repeated visits
                // to it are never returned.
                if (r.stepId().equals(currentStep)) continue;
                // Returns on the first match. If that id is no longer in def, the result is empty
                // with no further search.
                return findStepById(def, r.stepId());
            }
        }
        return Optional.empty();
    }

    /**
     * Find a step by ID from the flow definition
     * 从流程定义中按 ID 查找步骤
     *
     * @param def    flow definition / 流程定义
     * @param stepId step id / 步骤 id
     * @return step if found / 如果找到则返回步骤
     * @throws NullPointerException if def is null / 当 def 为空时抛出
     */
    public Optional<Step> findStepById(FlowDefinition def, String stepId) {
        Objects.requireNonNull(def, "def must not be null");
        if (stepId == null) {
            return Optional.empty();
        }
        // If step ids repeat, the first one in definition order wins.
        return def.steps().stream()
                .filter(s -> stepId.equals(s.id()))
                .findFirst();
    }

}
