/*
 * Keeps flow definitions, instances, tasks, history and votes in memory so the flow engine can run
 * with no database. Definitions, instances and tasks live in concurrent maps keyed by id. History
 * and votes are append-only lists with a size cap. Updates that carry a version run inside
 * ConcurrentHashMap.compute, so the version check and the write happen together. runInTransaction
 * runs a block under one reentrant lock; when the outermost block throws, it restores the maps and
 * cuts the lists back to their earlier length. Paged queries filter and sort a full stream first,
 * then slice it with paginate.
 */
package cloud.alvelor.base.flow.persistence.memory;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.model.VoteRecord;
import cloud.alvelor.base.flow.persistence.FlowRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 纯 Java 内存参考实现 {@link FlowRepository}（零三方依赖）。
 *
 * <p><b>线程安全：</b>状态在 {@link ConcurrentHashMap} / {@link CopyOnWriteArrayList}
 * 上；带版本校验的更新用 {@link ConcurrentHashMap#compute} 的映射函数串行化达成。
 *
 * <p><b>{@link #runInTransaction} 事务语义（best-effort，无 JTA）：</b>
 * 用单 {@link ReentrantLock} 串行化 + 快照/回滚提供尽力而为的原子语义：outer 事务对
 * definitions/instances/tasks 三 map 及 historyLog/voteLog 长度拍快照，{@code action} 成功则提交，
 * 抛出（RuntimeException/Error）则回滚还原；nested 事务（{@link ReentrantLock#getHoldCount()} &gt; 1）
 * 直接执行不另拍快照（由 outer 统一提交/回滚）。列表回滚先记长度、再尾截取至该长度以撤销事务内追加。
 */
public final class InMemoryFlowRepository implements FlowRepository {

    /** historyLog / voteLog 各自的条目上限，避免内存无界增长。 */
    public static final int MAX_LOG_ENTRIES = 1_000_000;

    /**
     * Definitions keyed by FlowDefinition.id; several versions of one flowKey sit side by side
     * under different ids.
     */
    private final ConcurrentHashMap<String, FlowDefinition> definitions = new ConcurrentHashMap<>();
    /**
     * Instances keyed by id; updateInstance and casIncrementAddsignDepth are the versioned
     * writers, while saveInstance overwrites without a check.
     */
    private final ConcurrentHashMap<String, FlowInstance> instances = new ConcurrentHashMap<>();
    /**
     * Tasks keyed by id; the versioned and bulk-cancel writers replace immutable Task values
     * through compute.
     */
    private final ConcurrentHashMap<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Append-only: rollback in runInTransaction works by cutting the tail back to a saved length,
     * so entries must only be added at the end.
     */
    private final CopyOnWriteArrayList<HistoryRecord> historyLog = new CopyOnWriteArrayList<>();
    /**
     * Also append-only, for the same tail-cut rollback; recordVote keeps at most one entry per
     * (taskId, voterId) pair.
     */
    private final CopyOnWriteArrayList<VoteRecord> voteLog = new CopyOnWriteArrayList<>();

    /**
     * {@link #runInTransaction} 互斥锁 + 尽力而为快照回滚。outer 取锁期间拍三 map + 两 list 长度快照；
     * 抛出即回滚（outer 异常才回滚，nested 异常直接向上抛由 outer 统一回滚）。ReentrantLock
     * 使 nested 事务（同线程重入，holdCount &gt; 1）可直接执行。
     */
    private final ReentrantLock txLock = new ReentrantLock();

    // --- SPI: definitions ---

    @Override
    public FlowDefinition saveDefinition(FlowDefinition def)
    {
        // Fails fast on a null record or id, because ConcurrentHashMap rejects null keys anyway.
        Objects.requireNonNull(def, "def must not be null");
        Objects.requireNonNull(def.id(), "FlowDefinition.id must not be null");
        // Plain put with no version check: an existing definition with the same id is replaced.
        definitions.put(def.id(), def);
        return def;
    }

    @Override
    public Optional<FlowDefinition> findDefinitionById(String id)
    {
        // ConcurrentHashMap.get throws on a null key, so null is turned into an empty result here.
        if (id == null) return Optional.empty();
        return Optional.ofNullable(definitions.get(id));
    }

    @Override
    public Optional<FlowDefinition> findActiveDefinition(String flowKey)
    {
        if (flowKey == null) return Optional.empty();
        // Of the ACTIVE definitions for this flowKey, the highest version wins; for example,
        // ACTIVE versions 1 and 3 plus a version 4 in another status return version 3.
        return definitions.values().stream()
                .filter(d -> flowKey.equals(d.flowKey()) && d.status() == FlowStatus.ACTIVE)
                .max(Comparator.comparingInt(FlowDefinition::version));
    }

    @Override
    public List<FlowDefinition> findDefinitionVersions(String flowKey)
    {
        if (flowKey == null) return List.of();
        // Returns every status, in ascending version order.
        return definitions.values().stream()
                .filter(d -> flowKey.equals(d.flowKey()))
                .sorted(Comparator.comparingInt(FlowDefinition::version))
                .toList();
    }

    @Override
    public void updateDefinitionStatus(String id, FlowStatus newStatus)
    {
        Objects.requireNonNull(id, "id must not be null");
        // computeIfPresent makes an unknown id a silent no-op. All fields except status are copied
        // from the stored record, so the caller's other fields are never taken.
        Objects.requireNonNull(newStatus, "newStatus must not be null");
        // compute 映射函数串行化更新；record 不可变，重建后覆盖
        definitions.computeIfPresent(id, (k, existing) -> new FlowDefinition(
                existing.id(), existing.flowKey(), existing.version(), existing.name(),
                existing.dslJson(), newStatus, existing.steps(), existing.transitions(),
                existing.createdAt(), existing.createdBy()));
    }

    // --- SPI: instances ---

    @Override
    public FlowInstance saveInstance(FlowInstance inst)
    {
        Objects.requireNonNull(inst, "inst must not be null");
        Objects.requireNonNull(inst.id(), "FlowInstance.id must not be null");
        instances.put(inst.id(), inst);
        return inst;
    }

    @Override
    public Optional<FlowInstance> findInstanceById(String id)
    {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(instances.get(id));
    }

    @Override
    public List<FlowInstance> findInstancesByInitiator(String userId, int page, int size)
    {
        // A null user, a non-positive size or a negative page yields an empty page rather than an
        // exception.
        if (userId == null || size <= 0 || page < 0) return List.of();
        // Newest first by startedAt; instances with a null startedAt sort after all dated ones.
        List<FlowInstance> all = instances.values().stream()
                .filter(i -> userId.equals(i.initiatorId()))
                .sorted(Comparator.comparing(FlowInstance::startedAt,
                        Comparator.nullsLast(Comparator.<Instant>reverseOrder())))
                .toList();
        return paginate(all, page, size);
    }

    @Override
    public int updateInstance(FlowInstance inst)
    {
        Objects.requireNonNull(inst, "inst must not be null");
        Objects.requireNonNull(inst.id(), "FlowInstance.id must not be null");
        // ConcurrentHashMap.compute 内映射函数原子执行：lock_version CAS
        // （仅当存量版本等于 inst.lockVersion 时写入，写入版本为 inst.lockVersion + 1）
        AtomicInteger affected = new AtomicInteger();
        // The check and the write run as one step per key. Returning null when the key is absent
        // keeps it absent, and returning existing leaves the map unchanged. Example: stored
        // version 4 and inst.lockVersion 4 store inst with version 5 and return 1;
        // inst.lockVersion 3 returns 0.
        instances.compute(inst.id(), (k, existing) -> {
            if (existing == null) return null;               // 不存在不写
            if (existing.lockVersion() != inst.lockVersion()) return existing;  // 版本不符不写
            affected.set(1);
            // Every field except the version comes from the caller's inst, so the caller must send
            // the full new state.
            return new FlowInstance(
                    inst.id(), inst.definitionId(), inst.flowKey(), inst.initiatorId(),
                    inst.currentStepId(), inst.status(), inst.variables(),
                    inst.addsignDepth(),
                    inst.lockVersion() + 1,
                    inst.startedAt(), inst.endedAt());
        });
        // The lambda cannot assign a local variable, so the AtomicInteger carries the 0 or 1
        // result out of compute.
        return affected.get();
    }

    /**
     * addsign_depth 原子 +1：compute 内判 version 一致 + 判
     * {@code addsignDepth < maxDepth} 再 +1，同时 version+1。版本不符或已达上限均
     * return existing（不写）→ 返回 0；{@code maxDepth <= 0} 直接返回 0。
     */
    @Override
    public int casIncrementAddsignDepth(String instanceId, int expectedVersion, int maxDepth)
    {
        Objects.requireNonNull(instanceId, "instanceId must not be null");
        // With no allowed depth, no increment can succeed, so 0 is returned without touching the
        // map.
        if (maxDepth <= 0) return 0;
        AtomicInteger affected = new AtomicInteger();
        instances.compute(instanceId, (k, existing) -> {
            if (existing == null) return null;                  // 不存在不写
            if (existing.lockVersion() != expectedVersion) return existing;  // 版本不符不写
            // Example with maxDepth 3: depth 2 becomes 3 and 1 is returned; depth 3 stays as it is
            // and 0 is returned.
            if (existing.addsignDepth() >= maxDepth) return existing;        // 达上限不写（cap-aware）
            affected.set(1);
            // Built from the stored value, not from caller data, so only the depth and version
            // change.
            return new FlowInstance(
                    existing.id(), existing.definitionId(), existing.flowKey(),
                    existing.initiatorId(), existing.currentStepId(), existing.status(),
                    existing.variables(),
                    existing.addsignDepth() + 1,
                    existing.lockVersion() + 1,                  // 版本同时 +1
                    existing.startedAt(), existing.endedAt());
        });
        return affected.get();
    }

    // --- SPI: tasks ---

    @Override
    public Task saveTask(Task task)
    {
        Objects.requireNonNull(task, "task must not be null");
        Objects.requireNonNull(task.id(), "Task.id must not be null");
        // Overwrites any task with the same id without a version check.
        tasks.put(task.id(), task);
        return task;
    }

    @Override
    public Optional<Task> findTaskById(String id)
    {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(tasks.get(id));
    }

    @Override
    public List<Task> findTasksByInstanceAndStatus(String instanceId, TaskStatus status)
    {
        if (instanceId == null || status == null) return List.of();
        // Oldest first by createdAt; a null createdAt goes last.
        return tasks.values().stream()
                .filter(t -> instanceId.equals(t.instanceId()) && t.status() == status)
                .sorted(Comparator.comparing(Task::createdAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    @Override
    public List<Task> findTasksByInstance(String instanceId)
    {
        if (instanceId == null) return List.of();
        return tasks.values().stream()
                .filter(t -> instanceId.equals(t.instanceId()))
                .sorted(Comparator.comparing(Task::createdAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    @Override
    public List<Task> findTodoByUser(String userId, int page, int size)
    {
        if (userId == null || size <= 0 || page < 0) return List.of();
        List<Task> all = tasks.values().stream()
                .filter(t -> userId.equals(t.assigneeId()) && t.status() == TaskStatus.PENDING)
                .sorted(Comparator.comparing(Task::createdAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        return paginate(all, page, size);
    }

    @Override
    public int updateTask(Task task)
    {
        Objects.requireNonNull(task, "task must not be null");
        Objects.requireNonNull(task.id(), "Task.id must not be null");
        // compute 内版本 CAS（存量版本等于 task.lockVersion 时写入，写入版本 +1）
        AtomicInteger affected = new AtomicInteger();
        // Same version rule as updateInstance: the write happens only when the stored version
        // equals task.lockVersion, and it stores that version + 1.
        tasks.compute(task.id(), (k, existing) -> {
            if (existing == null) return null;
            if (existing.lockVersion() != task.lockVersion()) return existing;
            affected.set(1);
            return new Task(
                    task.id(), task.instanceId(), task.stepId(), task.assigneeId(),
                    task.status(), task.outcome(),
                    task.lockVersion() + 1,
                    task.createdAt(), task.finishedAt());
        });
        return affected.get();
    }

    /**
     * 非条件取消指定步所有未终态 task（&lt;&gt; CANCELED）。
     *
     * <p>区别于 {@link #cancelOtherPendingTasks}（仅取消 PENDING）：已 APPROVED 的任务也会被取消，
     * 仅校 status&lt;&gt;CANCELED（幂等：已 CANCELED 不重写、不 version+1）；finishedAt 为空时置为当前时间。
     * 返回受影响行数。先拷贝 task id，再逐个 compute，不在遍历内写。
     */
    @Override
    public int cancelAllTasksForStep(String instanceId, String stepId)
    {
        Objects.requireNonNull(instanceId, "instanceId must not be null");
        Objects.requireNonNull(stepId, "stepId must not be null");
        // A scan of the live values picks the targets first; the writes then happen one key at a
        // time outside the iteration.
        List<String> targetIds = new ArrayList<>();
        for (Task t : tasks.values()) {
            if (instanceId.equals(t.instanceId()) && stepId.equals(t.stepId())
                    && t.status() != TaskStatus.CANCELED) {
                targetIds.add(t.id());
            }
        }
        int affected = 0;
        Instant now = Instant.now();
        for (String tid : targetIds) {
            AtomicInteger ok = new AtomicInteger();
            tasks.compute(tid, (k, existing) -> {
                // Rechecked inside compute because the task may have been removed or canceled
                // between the scan and this write; such tasks are left as they are and not
                // counted.
                if (existing == null || existing.status() == TaskStatus.CANCELED) return existing;
                ok.set(1);
                return new Task(
                        existing.id(), existing.instanceId(), existing.stepId(), existing.assigneeId(),
                        TaskStatus.CANCELED, existing.outcome(),
                        existing.lockVersion() + 1,
                        existing.createdAt(),
                        existing.finishedAt() == null ? now : existing.finishedAt());
            });
            // The sum counts only the tasks this call actually changed.
            affected += ok.get();
        }
        return affected;
    }

    /**
     * 同步取消指定 step 下所有 PENDING task（除 exceptTaskId），置为 CANCELED。
     *
     * <p>实现：拷贝 target task id 列表后逐个 compute（不在遍历内写）；
     * compute 内重校验 status==PENDING（已被他人改变则保持原值）。
     *
     * @return 实际受影响行数（不含 exceptTaskId）
     */
    @Override
    public int cancelOtherPendingTasks(String instanceId, String stepId, String exceptTaskId)
    {
        Objects.requireNonNull(instanceId, "instanceId must not be null");
        Objects.requireNonNull(stepId, "stepId must not be null");
        List<String> targetIds = new ArrayList<>();
        for (Task t : tasks.values()) {
            // If exceptTaskId is null, t.id().equals(null) is false, so no task is excluded.
            if (instanceId.equals(t.instanceId())
                    && stepId.equals(t.stepId())
                    && t.status() == TaskStatus.PENDING
                    && !t.id().equals(exceptTaskId)) {
                targetIds.add(t.id());
            }
        }
        int canceled = 0;
        Instant now = Instant.now();
        for (String tid : targetIds) {
            AtomicInteger ok = new AtomicInteger();
            tasks.compute(tid, (k, existing) -> {
                // Only a task still PENDING at write time is canceled; one approved or canceled
                // since the scan keeps its value.
                if (existing == null || existing.status() != TaskStatus.PENDING) return existing;
                ok.set(1);
                return new Task(
                        existing.id(), existing.instanceId(), existing.stepId(), existing.assigneeId(),
                        TaskStatus.CANCELED, existing.outcome(),
                        existing.lockVersion() + 1,
                        existing.createdAt(), now);
            });
            canceled += ok.get();
        }
        return canceled;
    }

    // --- SPI: history ---

    @Override
    public void appendHistory(HistoryRecord record)
    {
        Objects.requireNonNull(record, "record must not be null");
        // 上限防内存无界增长，超限抛 IllegalActionException。
        synchronized (historyLog) {
            if (historyLog.size() >= MAX_LOG_ENTRIES) {
                throw new IllegalActionException(
                        FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "in-memory history log exceeded " + MAX_LOG_ENTRIES + " entries");
            }
            historyLog.add(record);
        }
    }

    @Override
    public List<HistoryRecord> findHistoryByInstance(String instanceId)
    {
        if (instanceId == null) return List.of();
        // Oldest first by createdAt; records with null createdAt go last.
        return historyLog.stream()
                .filter(h -> instanceId.equals(h.instanceId()))
                .sorted(Comparator.comparing(HistoryRecord::createdAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    @Override
    public List<HistoryRecord> findHistoryByUser(String userId, int page, int size)
    {
        if (userId == null || size <= 0 || page < 0) return List.of();
        // Newest first for the user's history page, with null createdAt last.
        List<HistoryRecord> all = historyLog.stream()
                .filter(h -> userId.equals(h.operatorId()))
                .sorted(Comparator.comparing(HistoryRecord::createdAt, Comparator.nullsLast(Comparator.<Instant>reverseOrder())))
                .toList();
        return paginate(all, page, size);
    }

    /**
     * 返回首条 taskId 匹配的历史记录；taskId 为 null 时返回空。
     */
    @Override
    public Optional<HistoryRecord> findHistoryByTaskId(String taskId)
    {
        if (taskId == null) return Optional.empty();
        // findFirst walks the list in append order, so the earliest appended record for the task
        // is returned.
        return historyLog.stream()
                .filter(h -> taskId.equals(h.taskId()))
                .findFirst();
    }

    // --- SPI: votes ---

    @Override
    public void recordVote(String taskId, String voterId, VoteOpinion opinion)
    {
        Objects.requireNonNull(taskId, "taskId must not be null");
        Objects.requireNonNull(voterId, "voterId must not be null");
        Objects.requireNonNull(opinion, "opinion must not be null");
        // 重复判断与写入放在同一 synchronized 块内达成原子查-插入；同 history，持 MAX_LOG_ENTRIES 上限。
        synchronized (voteLog) {
            // A linear scan of all votes under the same lock as the add, so two equal votes cannot
            // both pass the check.
            for (VoteRecord v : voteLog) {
                if (taskId.equals(v.taskId()) && voterId.equals(v.voterId())) {
                    throw new IllegalActionException(
                            FlowErrorCode.ACT_NOT_ALLOWED.code(),
                            "duplicate vote: task=" + taskId + ", voter=" + voterId);
                }
            }
            // The duplicate check comes first, so a repeated vote reports as a duplicate even when
            // the log is full.
            if (voteLog.size() >= MAX_LOG_ENTRIES) {
                throw new IllegalActionException(
                        FlowErrorCode.ACT_NOT_ALLOWED.code(),
                        "in-memory vote log exceeded " + MAX_LOG_ENTRIES + " entries");
            }
            // The id and the vote time are created here; callers supply only the task, the voter
            // and the opinion.
            voteLog.add(new VoteRecord(
                    UUID.randomUUID().toString(), taskId, voterId, opinion, Instant.now()));
        }
    }

    @Override
    public List<VoteRecord> findVotesByTask(String taskId)
    {
        if (taskId == null) return List.of();
        // Votes come back in the order they were cast, by votedAt.
        return voteLog.stream()
                .filter(v -> taskId.equals(v.taskId()))
                .sorted(Comparator.comparing(VoteRecord::votedAt, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
    }

    // --- SPI: transaction (ReentrantLock 串行化 + best-effort 快照回滚；无 JTA) ---

    /**
     * 在内存事务中执行 {@code action}，提供尽力而为的原子性（{@link ReentrantLock}
     * 串行化 + outer 事务快照/抛出回滚）。
     */
    @Override
    public void runInTransaction(Runnable action)
    {
        Objects.requireNonNull(action, "action must not be null");
        // The lock is taken before the hold count is read; a thread that already holds it just
        // adds one to the count.
        txLock.lock();
        // 仅 outer（holdCount==1）拍快照并负责回滚；nested（同线程重入）直接执行，由 outer 统一提交/回滚。
        boolean outermost = txLock.getHoldCount() == 1;
        // The snapshot is taken under the lock, so other runInTransaction callers cannot change
        // state during the copy; the other repository methods do not take txLock.
        TxSnapshot snapshot = outermost ? captureSnapshot() : null;
        try {
            action.run();
        } catch (RuntimeException | Error e) {
            if (snapshot != null) {
                restoreSnapshot(snapshot);
            }
            // The original throwable is rethrown after rollback, so callers see the real cause.
            throw e;
        } finally {
            // Unlocking in finally pairs each lock with one unlock, so the count returns to its
            // earlier value on success and on failure.
            txLock.unlock();
        }
    }

    /** 事务快照：三 map 浅拷 + 两 list 长度。value record 不可变，浅拷足够回滚。 */
    private TxSnapshot captureSnapshot()
    {
        // New HashMaps hold the same record references; the records are immutable, so these
        // references are enough to restore the earlier values.
        return new TxSnapshot(
                new HashMap<>(definitions), new HashMap<>(instances), new HashMap<>(tasks),
                historyLog.size(), voteLog.size());
    }

    /** 回滚：三 map 用快照内容恢复（删事务内新增 key + 覆盖改动 key）；两 list 尾截取至快照长度。 */
    private void restoreSnapshot(TxSnapshot s)
    {
        // retainAll drops keys added inside the transaction, and putAll then puts back every key's
        // earlier value. Example: snapshot {a→v1}, with a changed to v2 and b added; the map ends
        // as {a→v1}. Keys removed inside the transaction return through putAll.
        definitions.keySet().retainAll(s.definitions.keySet());
        definitions.putAll(s.definitions);
        instances.keySet().retainAll(s.instances.keySet());
        instances.putAll(s.instances);
        tasks.keySet().retainAll(s.tasks.keySet());
        tasks.putAll(s.tasks);
        // Only entries appended after the snapshot are removed, which holds because the logs are
        // only ever appended.
        trimTail(historyLog, s.historyLogSize);
        trimTail(voteLog, s.voteLogSize);
    }

    private static <T> void trimTail(CopyOnWriteArrayList<T> list, int targetSize)
    {
        // Removes from the end one entry at a time until the list is back to the saved length.
        while (list.size() > targetSize) {
            list.remove(list.size() - 1);
        }
    }

    /** 事务快照：三 map 浅拷，两 list 只记长度供尾截回滚。 */
    private record TxSnapshot(Map<String, FlowDefinition> definitions,
                              Map<String, FlowInstance> instances,
                              Map<String, Task> tasks,
                              int historyLogSize,
                              int voteLogSize) {}

    /**
     * Returns an immutable copy of the slice, so later changes to the source list do not show
     * through.
     */
    private static <T> List<T> paginate(List<T> all, int page, int size)
    {
        // page*size 用 long 乘，避免 int 溢出环绕为负；越界时返回空。
        long fromLong = (long) page * size;
        if (fromLong >= all.size()) return List.of();
        int from = (int) fromLong;  // 已校 < all.size()，转型安全
        // Example: 25 items, size 10: page 2 gives indices 20 to 25 (5 items), and page 3 starts
        // at 30, which is at least 25, so the result is empty. fromLong + size stays within long
        // range.
        int to = (int) Math.min(fromLong + size, all.size());
        return List.copyOf(all.subList(from, to));
    }
}
