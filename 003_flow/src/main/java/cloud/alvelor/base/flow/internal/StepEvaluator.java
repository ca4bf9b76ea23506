package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Strategy;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskOutcome;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.model.VoteRecord;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.util.List;
import java.util.Objects;

/**
 * Step evaluation logic
 * 步骤评估逻辑
 *
 * <p>Evaluates APPROVE / VOTE / END steps
 * and returns whether a step passes, fails, or is still pending.
 * Dependencies are passed via constructor; no static state.</p>
 * <p>评估 APPROVE / VOTE / END 步骤，
 * 返回步骤通过、驳回或继续等待。
 * 依赖通过构造方法传入，无静态状态。</p>
 */
public final class StepEvaluator {

    /**
     * Evaluation result of a step / 步骤评估结果
     */
    public enum StepEvaluation {
        /** Step still in progress / 步骤进行中 */
        PENDING,
        /** Step approved / 步骤通过 */
        APPROVED,
        /** Step rejected / 步骤驳回 */
        REJECTED
    }

    private final FlowRepository repo;

    /**
     * Constructor / 构造方法
     *
     * @param repo flow repository / 流程仓储
     */
    public StepEvaluator(FlowRepository repo) {
        this.repo = Objects.requireNonNull(repo, "repo must not be null");
    }

    /**
     * Evaluate the outcome of a step
     * 评估步骤结果
     *
     * @param instance flow instance / 流程实例
     * @param step     current step definition / 当前步骤定义
     * @return evaluation result / 评估结果
     * @throws NullPointerException if instance or step is null / 当 instance 或 step 为空时抛出
     */
    public StepEvaluation evaluate(FlowInstance instance, Step step) {
        Objects.requireNonNull(instance, "instance must not be null");
        Objects.requireNonNull(step, "step must not be null");

        // END nodes always approve / END 节点永远通过
        if (step.type() == StepType.END) {
            return StepEvaluation.APPROVED;
        }

        // Find all tasks for this step / 找到步骤的所有任务
        List<Task> tasks = repo.findTasksByInstance(instance.id()).stream()
                .filter(t -> step.id().equals(t.stepId()))
                .toList();

        // No tasks means PENDING, not rejected, for example before tasks were created for this
        // step.
        if (tasks.isEmpty()) {
            return StepEvaluation.PENDING;
        }

        // The END branch is unreachable after the early return, but the switch expression must
        // cover every StepType.
        return switch (step.type()) {
            case APPROVE -> evaluateApprove(step, tasks);
            case VOTE -> evaluateVote(step, tasks);
            case END -> StepEvaluation.APPROVED;
        };
    }

    /**
     * Evaluate APPROVE step: any DONE+REJECTED task triggers rejection.
     * <p>评估 APPROVE 步骤：任一 DONE+REJECTED 任务触发驳回.</p>
     *
     * <p>In {@code sequential} mode all assignees must have approved with no task pending;
     * otherwise one APPROVED task passes, and all tasks done without approval rejects.</p>
     *
     * <p>{@code sequential} 模式要求全部审批人通过且无待办任务;
     * 其他模式 1 条 APPROVED 即通过, 全部完成但无通过则驳回.</p>
     */
    private StepEvaluation evaluateApprove(Step step, List<Task> tasks) {
        // Any DONE+REJECTED → REJECTED / 任一 DONE+REJECTED → 立即 REJECTED
        boolean anyRejected = tasks.stream()
                .anyMatch(t -> t.status() == TaskStatus.DONE
                        && t.outcome() == TaskOutcome.REJECTED);
        // In every mode, any done rejection beats any approval.
        if (anyRejected) {
            return StepEvaluation.REJECTED;
        }

        // Ignore canceled tasks / 过滤已取消的任务
        List<Task> activeTasks = tasks.stream()
                .filter(t -> t.status() != TaskStatus.CANCELED)
                .toList();
        if (activeTasks.isEmpty()) {
            return StepEvaluation.PENDING;
        }

        // sequential 模式 / sequential mode
        boolean isSequential = "sequential".equals(step.mode());
        if (isSequential) {
            long approvedDone = activeTasks.stream()
                    .filter(t -> t.status() == TaskStatus.DONE
                            && t.outcome() == TaskOutcome.APPROVED)
                    .count();
            long pending = activeTasks.stream()
                    .filter(t -> t.status() == TaskStatus.PENDING)
                    .count();
            // total counts assignee entries in the step definition, not tasks or resolved users.
            // With two entries, two done approvals and no pending tasks pass.
            int total = step.assignees().size();
            if (pending == 0 && approvedDone >= total) {
                return StepEvaluation.APPROVED;
            }
            return StepEvaluation.PENDING;
        }

        // 有 1 条 APPROVED 即 APPROVED; 全部 DONE 且无通过则 REJECTED
        // 1 APPROVED suffices; all DONE without approval → REJECTED
        boolean anyApproved = activeTasks.stream()
                .anyMatch(t -> t.status() == TaskStatus.DONE
                        && t.outcome() == TaskOutcome.APPROVED);
        if (anyApproved) {
            return StepEvaluation.APPROVED;
        }

        // Reached only when no task approved or rejected, so "all done" means done with some other
        // outcome.
        boolean allDone = activeTasks.stream()
                .allMatch(t -> t.status() == TaskStatus.DONE);
        if (allDone) {
            return StepEvaluation.REJECTED;
        }

        return StepEvaluation.PENDING;
    }

    /**
     * Evaluate VOTE step with voting strategy
     * 使用投票策略评估 VOTE 步骤
     *
     * <p>Counts the latest vote of each non-canceled task; tasks without a vote count as not yet voted.</p>
     * <p>按每个未取消任务的最后一条投票计数，未投票任务视为尚未投票。</p>
     */
    private StepEvaluation evaluateVote(Step step, List<Task> tasks) {
        Strategy strat = step.strategy();

        List<Task> activeTasks = tasks.stream()
                .filter(t -> t.status() != TaskStatus.CANCELED)
                .toList();
        if (activeTasks.isEmpty()) {
            return StepEvaluation.PENDING;
        }

        // Canceled tasks are excluded, so they neither vote nor count toward the denominator.
        int total = activeTasks.size();
        int agree = 0;
        int disagree = 0;
        int voted = 0;

        for (Task t : activeTasks) {
            // Use the most recent vote record per task / 每个任务取最后一条投票记录
            List<VoteRecord> votes = repo.findVotesByTask(t.id());
            if (votes.isEmpty()) {
                continue; // 尚未投票 / not yet voted
            }
            // Treats the last element as the latest vote, so it relies on the repository returning
            // votes in chronological order.
            VoteRecord vr = votes.get(votes.size() - 1);
            voted++;
            if (vr.opinion() == VoteOpinion.AGREE) {
                agree++;
            } else {
                // 任何非 AGREE 意见均计入 disagree
                // any non-AGREE opinion counts into disagree
                disagree++;
            }
        }

        return switch (strat) {
            case ALL -> {
                // 全部同意 / all active tasks must agree
                if (disagree > 0) yield StepEvaluation.REJECTED;
                // ALL: any disagree rejects immediately. Otherwise every active task must have
                // voted AGREE.
                yield (voted == total && agree == total)
                        ? StepEvaluation.APPROVED : StepEvaluation.PENDING;
            }
            case ANY -> {
                if (agree > 0) yield StepEvaluation.APPROVED;
                // ANY: rejects only after everyone voted and nobody agreed.
                yield (voted == total) ? StepEvaluation.REJECTED : StepEvaluation.PENDING;
            }
            case MAJORITY -> {
                // 按全部有效任务计算多数 / majority of all active tasks
                if (voted < total) yield StepEvaluation.PENDING; // 尚未全员投票 / not everyone voted yet
                // Strict majority of all active tasks. With 4 tasks, 2 agrees give 4 > 4, which is
                // false, so REJECTED; 3 agrees give APPROVED.
                yield (agree * 2 > total)
                        ? StepEvaluation.APPROVED : StepEvaluation.REJECTED;
            }
            case VETO -> {
                // 任一否决 / any veto rejects
                if (disagree > 0) yield StepEvaluation.REJECTED;
                if (voted != total) yield StepEvaluation.PENDING;
                // Reaching here means every active task voted and all agreed. Since total is at
                // least 1, this yields APPROVED.
                yield (agree * 2 > total)
                        ? StepEvaluation.APPROVED : StepEvaluation.REJECTED;
            }
            // Any strategy not listed above throws instead of defaulting to a result.
            default -> throw new IllegalStateException("unsupported vote strategy: " + strat);
        };
    }

}
