package cloud.alvelor.base.flow.exception;

/**
 * Error code catalogue for {@code OpenFlow}.
 *
 * <p>Codes follow the prefix {@code BASE-FLOW-<DOMAIN>-<NNN>} where domain is a
 * short mnemonic (DSL / DEF / INST / TASK / ACT / RES / EXPR / CONC / CFG / INPUT / DB).</p>
 */
public enum FlowErrorCode {

    // --- DSL validation ---
    /** DSL 结构非法 (缺字段, JSON 解析失败). */
    DSL_INVALID                        ("BASE-FLOW-DSL-001", "Invalid JSON DSL structure"),
    /** DSL 中 step id 重复. */
    DSL_DUP_STEP_ID                    ("BASE-FLOW-DSL-002", "Duplicate step id in DSL"),
    /** DSL 中 transition 引用了不存在的 step. */
    DSL_INVALID_REFERENCE              ("BASE-FLOW-DSL-003", "Transition references unknown step"),
    /** strategy / mode / type 枚举值非法. */
    DSL_INVALID_ENUM                   ("BASE-FLOW-DSL-004", "Invalid strategy/mode/type enum value"),

    // --- DSL schemaVersion ---
    /** Unsupported DSL schemaVersion. */
    DSL_UNSUPPORTED_SCHEMA_VERSION     ("BASE-FLOW-DSL-005", "Unsupported DSL schemaVersion"),

    // --- DSL quota ---
    /** DSL 文档超过 parser 配额. */
    DSL_QUOTA_EXCEEDED                 ("BASE-FLOW-DSL-006", "DSL document exceeds parser quotas"),

    // --- Flow definition ---
    /** 同 (flowKey, version) 定义重复. */
    DEF_DUPLICATE                      ("BASE-FLOW-DEF-001", "Flow definition (flow_key, version) already exists"),
    /** 试图把一个 DEPRECATED 定义当作启动用的活动定义. */
    DEF_DEPRECATED                     ("BASE-FLOW-DEF-002", "Flow definition is deprecated"),

    // --- Flow instance ---
    /** Instance 未找到. */
    INST_NOT_FOUND                     ("BASE-FLOW-INST-001", "Flow instance not found"),
    /** Instance 已结束无法继续操作. */
    INST_ENDED                         ("BASE-FLOW-INST-002", "Flow instance has already ended"),

    // --- Task ---
    /** Task 未找到. */
    TASK_NOT_FOUND                     ("BASE-FLOW-TASK-001", "Task not found"),
    /** Task 不属于当前操作人. */
    TASK_NOT_ASSIGNED_TO_USER          ("BASE-FLOW-TASK-002", "Task is not assigned to the current user"),
    /** Task 已处理完成. */
    TASK_ALREADY_DONE                  ("BASE-FLOW-TASK-003", "Task is already completed"),

    // --- Action ---
    /** 当前 step 不允许执行该动作. */
    ACT_NOT_ALLOWED                    ("BASE-FLOW-ACT-001", "Action is not allowed at the current step"),
    /** REJECT 目标步非法. */
    ACT_INVALID_REJECT_TARGET          ("BASE-FLOW-ACT-002", "Invalid reject target step"),
    /** 撤回被 withdraw-policy 禁止. */
    ACT_WITHDRAW_FORBIDDEN             ("BASE-FLOW-ACT-003", "Withdraw forbidden by withdraw-policy"),
    /** ADD_SIGN 链超过深度上限. */
    ACT_ADDSIGN_DEPTH_EXCEEDED         ("BASE-FLOW-ACT-004", "Add-sign chain exceeded depth limit"),

    // --- Resolver ---
    /** AssigneeResolver 返回空集. */
    RES_RESOLVER_RETURNED_EMPTY        ("BASE-FLOW-RES-001", "AssigneeResolver returned empty user list"),
    /** toUserId 校验失败. */
    RES_USER_VALIDATION_FAILED         ("BASE-FLOW-RES-002", "toUserId or user validation failed"),

    // --- Expression ---
    /** DSL 使用了表达式但未注入 ExpressionEvaluator. */
    EXPR_EVALUATOR_NOT_PROVIDED        ("BASE-FLOW-EXPR-001", "Expression referenced but no ExpressionEvaluator provided"),

    // --- Concurrency ---
    /** 乐观锁冲突. */
    CONC_VERSION_CONFLICT              ("BASE-FLOW-CONC-001", "Optimistic lock version conflict"),

    // --- Config ---
    /** 配置非法. */
    CFG_INVALID_VALUE                  ("BASE-FLOW-CFG-001", "Invalid configuration value"),

    // --- Input validation ---
    /** 输入字段非法 (reason/userId 含控制字符或超长). */
    INPUT_INVALID_TEXT                 ("BASE-FLOW-INPUT-001", "User text field too long or contains illegal control characters"),

    // --- Database ---
    /** 底层 DB 错误. */
    DB_ACCESS_FAILURE                  ("BASE-FLOW-DB-001",  "Database access failure");

    /**
     * Services pass code() rather than the constant, so changing a code string changes every
     * exception built from it. Codes are also used beyond their label: TASK_NOT_ASSIGNED_TO_USER
     * signals a caller/initiator or caller/operator mismatch, and DEF_DEPRECATED signals a missing
     * active definition or a missing version.
     */
    private final String code;
    private final String defaultMessage;

    /**
     * Both values are fixed per constant and never null, as every constant supplies string
     * literals.
     */
    FlowErrorCode(String code, String defaultMessage) {
        this.code = code;
        this.defaultMessage = defaultMessage;
    }

    /** 错误码 (BASE-FLOW-***). */
    public String code() {
        // Returns the BASE-FLOW-<DOMAIN>-<NNN> string that is passed into FlowException and its
        // subclasses.
        return code;
    }

    /** 默认英文消息. */
    public String defaultMessage() {
        // The services in this module build their own message text and never pass this default, so
        // changing it does not alter their exception messages.
        return defaultMessage;
    }
}
