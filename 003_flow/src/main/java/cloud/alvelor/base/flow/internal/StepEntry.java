package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.model.Assignee;
import cloud.alvelor.base.flow.model.AssigneeType;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.flow.spi.ExpressionEvaluator;
import cloud.alvelor.base.flow.spi.FlowContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Step entry logic
 * 步骤入口逻辑
 *
 * <p>Encapsulates assignee resolution, task creation, and mode decision
 * when a step becomes the current node.
 * Dependencies are passed via constructor; no static state.</p>
 * <p>封装步骤成为当前节点时的审批人解析、任务创建和模式决策逻辑。
 * 依赖通过构造方法传入，无静态状态。</p>
 */
public final class StepEntry {

    /** Maximum expression length / 表达式最大长度 */
    public static final int MAX_EXPR_LEN = 200;

    /** Per-step resolved assignee ceiling / 单步骤解析后的受让人上限 */
    public static final int MAX_RESOLVED_USERS_PER_STEP = 200;

    /**
     * Forbidden fragments for assignee expressions.
     * Covers Class/reflection escape hatches AND {@code @} annotations.
     * <br>
     * assignee 表达式禁用片段：拦截 Class 反射逃逸与 {@code @} 注解。
     */
    private static final Pattern FORBIDDEN_EXPR = Pattern.compile(
            "\\bT\\s*+\\("
                    + "|\\bnew\\s++[A-Za-z_$]"
                    + "|\\.class\\b"
                    + "|\\bgetClass\\b"
                    + "|\\bforName\\b"
                    + "|\\bRuntime\\b"
                    + "|\\bProcessBuilder\\b"
                    + "|\\bSystem\\s*+\\."
                    + "|\\bexec\\s*+\\("
                    + "|@\\s*+[A-Za-z_$]");

    private final FlowRepository repo;
    private final AssigneeResolver assigneeResolver;
    private final ExpressionEvaluator exprEvaluator;
    private final IdProvider idProvider;

    /**
     * Constructor / 构造方法
     *
     * @param repo             flow repository / 流程仓储
     * @param assigneeResolver assignee resolver SPI / 审批人解析 SPI
     * @param exprEvaluator    expression evaluator (nullable) / 表达式求值器（可为空）
     */
    public StepEntry(FlowRepository repo,
                     AssigneeResolver assigneeResolver,
                     ExpressionEvaluator exprEvaluator) {
        // The public constructor always uses IdProvider.DEFAULT. Tests can inject ids through the
        // package-private overload.
        this(repo, assigneeResolver, exprEvaluator, IdProvider.DEFAULT);
    }

    /**
     * Constructor with explicit ID provider (package-private)
     * <br>
     * 注入 IdProvider 的构造 (package-private)
     */
    StepEntry(FlowRepository repo,
              AssigneeResolver assigneeResolver,
              ExpressionEvaluator exprEvaluator,
              IdProvider idProvider) {
        this.repo = Objects.requireNonNull(repo, "repo must not be null");
        this.assigneeResolver = Objects.requireNonNull(assigneeResolver, "assigneeResolver must not be null");
        // Null is allowed here. It only fails later, when a step actually contains a ${...}
        // assignee.
        this.exprEvaluator = exprEvaluator;
        this.idProvider = Objects.requireNonNull(idProvider, "idProvider must not be null");
    }

    /**
     * Create tasks for the given step
     * 为当前步骤创建任务
     *
     * <p>Single-user steps create 1 task; multi-user steps create N tasks.
     * APPROVE sequential mode only creates the first task.</p>
     * <p>单人步骤创建 1 条任务；多人步骤创建 N 条。APPROVE sequential 模式只创建第一条。</p>
     *
     * @param instance flow instance / 流程实例
     * @param step     current step definition / 当前步骤定义
     * @return created tasks / 创建的任务列表
     * @throws NullPointerException if instance or step is null / 当 instance 或 step 为空时抛出
     */
    public List<Task> enter(FlowInstance instance, Step step) {
        Objects.requireNonNull(instance, "instance must not be null");
        Objects.requireNonNull(step, "step must not be null");

        // END nodes do not create tasks / END 节点不创建任务
        if (step.type() == StepType.END) {
            // Returns before resolving anyone, so END steps never reach the resolver or the
            // empty-assignee error below.
            return List.of();
        }

        // Resolve assignees via SPI or expression / 通过 SPI 或表达式解析审批人
        List<String> userIds = resolveStepAssignees(instance, step);

        // An empty resolution is an error, not a no-op. As a result, enter never returns an empty
        // list for a non-END step.
        if (userIds.isEmpty()) {
            throw new IllegalActionException(
                    FlowErrorCode.RES_RESOLVER_RETURNED_EMPTY.code(),
                    "AssigneeResolver returned no users for step[" + step.id() + "]");
        }

        List<Task> created = new ArrayList<>(userIds.size());
        // One timestamp is shared by every task created in this call.
        Instant now = Instant.now();

        // APPROVE sequential: only create the first task
        // APPROVE sequential 模式：只创建第一条任务
        boolean sequential = step.type() == StepType.APPROVE
                && "sequential".equals(step.mode());

        // Only the first resolved user gets a task now. Order comes from the LinkedHashSet, so it
        // is the first-seen assignee. Later users are not persisted here.
        if (sequential) {
            String firstUser = userIds.get(0);
            Task t = new Task(idProvider.newId(), instance.id(), step.id(),
                    firstUser, TaskStatus.PENDING, null, 0, now, null);
            // Keeps the task returned by the repository, not the local instance.
            created.add(repo.saveTask(t));
        } else {
            for (String uid : userIds) {
                Task t = new Task(idProvider.newId(), instance.id(), step.id(),
                        uid, TaskStatus.PENDING, null, 0, now, null);
                created.add(repo.saveTask(t));
            }
        }

        return created;
    }

    /**
     * Create a single task for a specific user on the given step
     * <p>为指定用户在当前步骤创建一条任务.</p>
     *
     * <p>Unlike {@link #enter(FlowInstance, Step)} this does not consult the
     * {@link AssigneeResolver}; the caller is responsible for the target userId.</p>
     *
     * <p>与 {@link #enter(FlowInstance, Step)} 不同, 此方法不调用 {@link AssigneeResolver};
     * 调用方负责指定目标 userId.</p>
     *
     * @param instance the flow instance / 流程实例
     * @param step     the target step definition / 目标步骤定义
     * @param userId   the target user to add / 目标用户 id
     * @return the created task / 创建的任务
     * @throws NullPointerException if any argument is null / 任一参数为空抛 NPE
     */
    public Task createOne(FlowInstance instance, Step step, String userId) {
        Objects.requireNonNull(instance, "instance must not be null");
        Objects.requireNonNull(step, "step must not be null");
        Objects.requireNonNull(userId, "userId must not be null");
        // No resolver, dedup, cap or userId validation applies on this path.
        Instant now = Instant.now();
        Task t = new Task(idProvider.newId(), instance.id(), step.id(),
                userId, TaskStatus.PENDING, null, 0, now, null);
        return repo.saveTask(t);
    }

    /**
     * Resolve assignees for a step.
     * <p>解析步骤审批人.</p>
     *
     * <p>USER assignees written as {@code ${...}} are evaluated as expressions; all
     * others are delegated to the SPI resolver with a FlowContext carrying the instance variables.</p>
     *
     * <p>{@code ${...}} 形式的 USER 审批人按表达式求值; 其余委托 SPI resolver, 并用携带实例 variables 的 FlowContext 调用.</p>
     *
     * @param instance flow instance / 流程实例
     * @param step     step definition / 步骤定义
     * @return resolved user-ids / 已解析的用户 id 列表
     */
    public List<String> resolveStepAssignees(FlowInstance instance, Step step) {
        // The context is built once and shared by every assignee entry of the step.
        FlowContext ctx = new FlowContext(instance.id(), instance.flowKey(), step.id(),
                instance.initiatorId(), instance.variables());
        // LinkedHashSet ensures dedup while preserving insertion order; count is capped per step. /
        // LinkedHashSet 去重并保留插入顺序，单步骤数量受上限约束
        LinkedHashSet<String> all = new LinkedHashSet<>();
        for (Assignee a : step.assignees()) {
            String value = a.value();
            // Only USER entries wrapped in both "${" and "}" are expressions. "${x" without the
            // closing brace goes to the resolver as a literal, and "${}" yields an empty
            // expression.
            if (a.type() == AssigneeType.USER && value != null
                    && value.startsWith("${") && value.endsWith("}")) {
                if (exprEvaluator == null) {
                    throw new IllegalActionException(
                            FlowErrorCode.EXPR_EVALUATOR_NOT_PROVIDED.code(),
                            "DSL references expression '" + value + "' but no ExpressionEvaluator is configured");
                }
                String expr = value.substring(2, value.length() - 1);
                // Measured without the wrapper: a 200-char body inside a 203-char value passes.
                if (expr.length() > MAX_EXPR_LEN) {
                    throw new IllegalActionException(
                            FlowErrorCode.DSL_INVALID.code(),
                            "assignee expression length " + expr.length()
                                    + " exceeds limit " + MAX_EXPR_LEN);
                }
                // Uses find(), so a forbidden token anywhere in the text rejects. The check runs
                // before evaluation.
                if (FORBIDDEN_EXPR.matcher(expr).find()) {
                    throw new IllegalActionException(
                            FlowErrorCode.DSL_INVALID.code(),
                            "assignee expression contains forbidden token");
                }
                Object evaluated = exprEvaluator.evaluate(expr, ctx);
                // A null result adds nobody. If every entry adds nobody, enter throws
                // RES_RESOLVER_RETURNED_EMPTY.
                if (evaluated == null) {
                    continue;
                }
                // Each non-null element of an Iterable becomes one id via toString. Any other
                // object is added as a single id.
                if (evaluated instanceof Iterable<?> it) {
                    for (Object o : it) {
                        if (o != null) {
                            addCapped(all, o.toString(), step.id());
                        }
                    }
                } else {
                    addCapped(all, evaluated.toString(), step.id());
                }
                continue;
            }
            // Non-expression entries go to the SPI. A null list counts as empty, and null ids are
            // skipped.
            List<String> resolved = assigneeResolver.resolve(a, ctx);
            if (resolved == null) {
                continue;
            }
            for (String uid : resolved) {
                if (uid != null) {
                    addCapped(all, uid, step.id());
                }
            }
        }
        // The copy keeps first-seen order, which the sequential mode in enter depends on.
        return new ArrayList<>(all);
    }

    /**
     * Add {@code item} to {@code set} enforcing {@link #MAX_RESOLVED_USERS_PER_STEP}.
     * 向 {@code set} 添加 {@code item} 并强制 {@link #MAX_RESOLVED_USERS_PER_STEP} 上限。
     */
    private static void addCapped(LinkedHashSet<String> set, String item, String stepId) {
        // Duplicates are checked before the cap, so repeats never count toward it. The 201st
        // distinct id throws.
        if (set.contains(item)) {
            return;
        }
        if (set.size() >= MAX_RESOLVED_USERS_PER_STEP) {
            throw new IllegalActionException(
                    FlowErrorCode.RES_USER_VALIDATION_FAILED.code(),
                    "step[" + stepId + "] resolved assignees exceeded "
                            + MAX_RESOLVED_USERS_PER_STEP);
        }
        set.add(item);
    }

}
