package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.time.Instant;
import java.util.Objects;

/**
 * Just-write-new 历史记录写入器——由 TaskService 各操作类显式调用（非 BPM 事件监听）。
 *
 * <p>操作流程：caller 在 TaskService 操作内调用 {@link #write(String, String, String, Action, String, String, String)}
 * 创建一条 {@link HistoryRecord}，通过 {@link IdProvider} 生成主键，附带
 * 当前 {@link Instant#now()} 作为 createdAt，追加到 {@link FlowRepository#appendHistory}（append-only）。
 *
 * <p>设计约束（本类自身的操作契约）：
 * <ul>
 *   <li><b>同事务性</b>：不单独 begin/commit — caller 在 TaskService 操作事务内调用本类，
 *       保证与任务状态变更同事务；本类不直接依赖 {@code TransactionRunner}</li>
 *   <li><b>不漏记</b>：所有审批操作都应调用本类，否则 HistoryService.timeline 出现空洞</li>
 *   <li><b>自描述输入</b>：comment 长度 ≤ {@value #MAX_COMMENT_LEN}，extraJson
 *       长度 ≤ {@value #MAX_EXTRA_JSON_LEN}，超出抛 {@link IllegalActionException} 携带
 *       {@link FlowErrorCode#INPUT_INVALID_TEXT}</li>
 * </ul>
 *
 */
public final class HistoryWriter {

    /** Maximum allowed length of {@code comment} (operator notes). */
    public static final int MAX_COMMENT_LEN = 4096;

    /** Maximum allowed length of {@code extra_json} payload. */
    public static final int MAX_EXTRA_JSON_LEN = 16 * 1024;

    private final FlowRepository repo;
    private final IdProvider idProvider;

    public HistoryWriter(FlowRepository repo) {
        this(repo, IdProvider.DEFAULT);
    }

    /** Visible for testing — allows ID injection. */
    HistoryWriter(FlowRepository repo, IdProvider idProvider) {
        this.repo = Objects.requireNonNull(repo, "repo must not be null");
        this.idProvider = Objects.requireNonNull(idProvider, "idProvider must not be null");
    }

    /**
     * Append a history record describing an action on a task / instance.
     *
     * @param instanceId flow instance id (required)
     * @param taskId     task id, may be null
     * @param stepId     step id where the action occurred, may be null
     * @param action     action enum value — must not be null
     * @param operatorId user id who performed the action (audit trail); may be null
     * @param comment    free-text operator comment, may be null; max {@value #MAX_COMMENT_LEN}
     * @param extraJson  optional structured payload, may be null; max {@value #MAX_EXTRA_JSON_LEN}
     */
    public void write(String instanceId,
                      String taskId,
                      String stepId,
                      Action action,
                      String operatorId,
                      String comment,
                      String extraJson) {
        // Only instanceId and action are required. Task, step, operator, comment and extraJson may
        // all be null.
        Objects.requireNonNull(instanceId, "instanceId must not be null");
        Objects.requireNonNull(action, "action must not be null");
        // Limits count UTF-16 chars via String.length, not bytes. A 4096-char comment passes; 4097
        // is rejected.
        if (comment != null && comment.length() > MAX_COMMENT_LEN) {
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "history comment length " + comment.length() + " exceeds limit " + MAX_COMMENT_LEN);
        }
        // 16 * 1024 = 16384 chars. A longer payload is rejected before any record is built.
        if (extraJson != null && extraJson.length() > MAX_EXTRA_JSON_LEN) {
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "history extra_json length " + extraJson.length()
                            + " exceeds limit " + MAX_EXTRA_JSON_LEN);
        }

        // createdAt is taken at write time, not when the operation started, and the id comes from
        // the injected provider.
        HistoryRecord record = new HistoryRecord(
                idProvider.newId(),
                instanceId,
                taskId,
                stepId,
                action,
                operatorId,
                comment,
                extraJson,
                Instant.now()
        );
        // Opens no transaction itself; the caller's transaction must cover this append. A
        // repository failure propagates to the calling operation.
        repo.appendHistory(record);
    }
}
