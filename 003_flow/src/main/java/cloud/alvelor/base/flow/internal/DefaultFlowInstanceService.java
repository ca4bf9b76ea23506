/*
 * Starts, reads, lists and terminates flow instances against a FlowRepository, with StepEntry
 * entering steps, HistoryWriter recording actions, FlowMetrics timing and counting, and a
 * CurrentUserProvider gating access. start checks the caller, loads the ACTIVE definition and
 * builds a RUNNING instance at the first step. Inside one runInTransaction block it saves the
 * instance, writes START history, and then either completes the instance (END step) or enters the
 * step. Metrics and a started event follow after that block. terminate checks the caller against
 * the operator and the initiator, moves a RUNNING instance to TERMINATED with one retry on an
 * update miss, cancels pending tasks, writes TERMINATE history, and then records metrics and
 * publishes a completed event.
 */
package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.api.FlowInstanceService;
import cloud.alvelor.base.flow.exception.ConcurrentFlowModificationException;
import cloud.alvelor.base.flow.exception.FlowDefinitionException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.exception.FlowInstanceNotFoundException;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.observability.FlowMetrics;
import cloud.alvelor.base.flow.observability.NoOpFlowMetrics;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.flow.spi.CurrentUserProvider;
import cloud.alvelor.base.flow.spi.ExpressionEvaluator;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Default in-process {@link FlowInstanceService}.
 *
 * <p>Starts a flow instance: resolves the active definition for a flow key,
 * creates a running instance positioned at the first step of the definition,
 * and either completes it at once (END step) or enters that step.</p>
 */
public final class DefaultFlowInstanceService implements FlowInstanceService {

    private final FlowRepository repo;
    private final StepEntry stepEntry;
    private final HistoryWriter history;
    private final IdProvider idProvider;
    private final FlowMetrics metrics;
    /**
     * Every method reads currentUserId() per call, and a null id skips all caller checks in that
     * method.
     */
    private final CurrentUserProvider currentUser;

    /**
     * Constructor using {@link NoOpFlowMetrics} +
     * {@link CurrentUserProvider#NO_OP} (no participant checks).
     */
    public DefaultFlowInstanceService(FlowRepository repo,
                                      AssigneeResolver assigneeResolver,
                                      ExpressionEvaluator exprEvaluator) {
        this(repo, assigneeResolver, exprEvaluator, NoOpFlowMetrics.INSTANCE,
                CurrentUserProvider.NO_OP);
    }

    /**
     * Constructor without {@link CurrentUserProvider}
     * (no participant-validation checks).
     */
    public DefaultFlowInstanceService(FlowRepository repo,
                                      AssigneeResolver assigneeResolver,
                                      ExpressionEvaluator exprEvaluator,
                                      FlowMetrics metrics) {
        this(repo, assigneeResolver, exprEvaluator, metrics, CurrentUserProvider.NO_OP);
    }

    /**
     * Constructor with explicit metrics and {@link CurrentUserProvider}. The
     * provider enables participant-validation: reading an instance requires
     * the authenticated user to be the initiator or a task assignee;
     * terminating requires the initiator.
     */
    public DefaultFlowInstanceService(FlowRepository repo,
                                      AssigneeResolver assigneeResolver,
                                      ExpressionEvaluator exprEvaluator,
                                      FlowMetrics metrics,
                                      CurrentUserProvider currentUser) {
        // StepEntry and HistoryWriter are built over the same repo this service uses, so step
        // entry, history and instance updates all go through one repository.
        this(repo, new StepEntry(repo, assigneeResolver, exprEvaluator),
                new HistoryWriter(repo), IdProvider.DEFAULT, metrics, currentUser);
    }

    /**
     * Constructor allowing pre-built collaborators.
     */
    public DefaultFlowInstanceService(FlowRepository repo,
                                      StepEntry stepEntry,
                                      HistoryWriter history,
                                      IdProvider idProvider) {
        this(repo, stepEntry, history, idProvider, NoOpFlowMetrics.INSTANCE,
                CurrentUserProvider.NO_OP);
    }

    /**
     * Constructor allowing pre-built collaborators and explicit metrics.
     */
    public DefaultFlowInstanceService(FlowRepository repo,
                                      StepEntry stepEntry,
                                      HistoryWriter history,
                                      IdProvider idProvider,
                                      FlowMetrics metrics) {
        this(repo, stepEntry, history, idProvider, metrics, CurrentUserProvider.NO_OP);
    }

    /**
     * Constructor with all collaborators including {@link CurrentUserProvider}.
     */
    public DefaultFlowInstanceService(FlowRepository repo,
                                      StepEntry stepEntry,
                                      HistoryWriter history,
                                      IdProvider idProvider,
                                      FlowMetrics metrics,
                                      CurrentUserProvider currentUser) {
        // All six collaborators are required non-null; every shorter constructor chains here.
        this.repo = Objects.requireNonNull(repo, "repo");
        this.stepEntry = Objects.requireNonNull(stepEntry, "stepEntry");
        this.history = Objects.requireNonNull(history, "history");
        this.idProvider = Objects.requireNonNull(idProvider, "idProvider");
        this.metrics = Objects.requireNonNull(metrics, "metrics");
        this.currentUser = Objects.requireNonNull(currentUser, "currentUser");
    }

    @Override
    public FlowInstance start(String flowKey, String initiatorId, Map<String, Object> variables) {
        // Full-method timing for operation "start".
        long t0 = System.nanoTime();
        // Timing sits in finally, so a start that throws, for example on a bad initiatorId or a
        // missing definition, is still recorded under "start".
        try {
            return startInternal(flowKey, initiatorId, variables);
        } finally {
            metrics.recordOperationDuration("start",
                    Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    private FlowInstance startInternal(String flowKey, String initiatorId, Map<String, Object> variables) {
        Objects.requireNonNull(flowKey, "flowKey");
        Objects.requireNonNull(initiatorId, "initiatorId");
        // The initiator id is validated before the caller check and before any repository access.
        InputSanitizer.validateUserId(initiatorId);
        // When CurrentUserProvider is wired, the caller's userId must match
        // the declared initiatorId.
        String caller = currentUser.currentUserId();
        // A mismatch is reported with the TASK_NOT_ASSIGNED_TO_USER code; a null caller lets any
        // initiatorId through.
        if (caller != null && !caller.equals(initiatorId)) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                    "caller does not match initiatorId");
        }

        // A missing active definition and a returned definition whose status is not ACTIVE both
        // raise DEF_DEPRECATED.
        FlowDefinition def = repo.findActiveDefinition(flowKey)
                .orElseThrow(() -> new FlowDefinitionException(
                        FlowErrorCode.DEF_DEPRECATED.code(),
                        "no active definition for flowKey=" + InputSanitizer.forErrorMessage(flowKey)));
        if (def.status() != FlowStatus.ACTIVE) {
            throw new FlowDefinitionException(FlowErrorCode.DEF_DEPRECATED.code(),
                    "definition " + def.id() + " is " + def.status());
        }
        // An empty step list is rejected as DSL_INVALID because get(0) below needs at least one
        // step.
        if (def.steps().isEmpty()) {
            throw new FlowDefinitionException(FlowErrorCode.DSL_INVALID.code(),
                    "definition " + def.id() + " has no steps");
        }

        // The entry step is simply the first in list order; transitions are not consulted to
        // choose it.
        Step first = def.steps().get(0);

        // The new instance starts RUNNING at first.id(), with addsignDepth 0, lockVersion 0, the
        // variables argument, and null as the final argument.
        FlowInstance instance = new FlowInstance(
                idProvider.newId(),
                def.id(),
                def.flowKey(),
                initiatorId,
                first.id(),
                InstanceStatus.RUNNING,
                variables,
                0,
                0,
                Instant.now(),
                null
        );

        // Persist instance + initial history + first step entry in a single tx.
        // If first.type()==END, the instance starts AND ends within the same
        // transaction; otherwise we enter the step.
        repo.runInTransaction(() -> {
            repo.saveInstance(instance);
            history.write(instance.id(), null, first.id(), Action.START, initiatorId, null, null);
            if (first.type() == StepType.END) {
                // An END first step completes the instance at once: the same fields with status
                // COMPLETED, an end time of now, and the lockVersion it was built with (0).
                FlowInstance completed = new FlowInstance(
                        instance.id(), instance.definitionId(), instance.flowKey(),
                        instance.initiatorId(), instance.currentStepId(),
                        InstanceStatus.COMPLETED, instance.variables(),
                        instance.addsignDepth(), instance.lockVersion(),
                        instance.startedAt(), Instant.now());
                repo.updateInstance(completed);
                history.write(instance.id(), null, first.id(), Action.COMPLETE,
                        initiatorId, null, null);
            } else {
                // For any other step type, what entering the step does is left to StepEntry, which
                // gets the in-memory instance and the step.
                stepEntry.enter(instance, first);
            }
        });

        // Metrics run only after runInTransaction returns; if it throws, nothing is counted and no
        // started event is published.
        metrics.recordInstanceStarted(def.flowKey());
        if (first.type() == StepType.END) {
            metrics.recordInstanceCompleted(def.flowKey(), InstanceStatus.COMPLETED);
        } else {
            // Count the pending tasks attached to the first step.
            for (Task t : repo.findTasksByInstanceAndStatus(instance.id(),
                    TaskStatus.PENDING)) {
                // Tasks are counted by re-reading the instance's PENDING tasks and keeping those
                // on the first step, one recordTaskCreated each, so two pending tasks on that step
                // give two calls.
                if (first.id().equals(t.stepId())) {
                    metrics.recordTaskCreated(def.flowKey(), t.stepId());
                }
            }
        }

        // Publish lifecycle event (always — regardless of end-vs-task)
        FlowEventBusBridge.publishStarted(instance.id(), def.flowKey(), initiatorId);

        // The re-read row reflects updates made in the transaction, such as COMPLETED status; the
        // in-memory RUNNING object is returned only if that read comes back empty.
        return repo.findInstanceById(instance.id()).orElse(instance);
    }

    @Override
    public FlowInstance get(String instanceId) {
        Objects.requireNonNull(instanceId, "instanceId");
        // The lookup happens before the participant check, so an unknown id and an unauthorised
        // caller end in the same exception.
        var instance = repo.findInstanceById(instanceId)
                .orElseThrow(() -> new FlowInstanceNotFoundException(
                        FlowErrorCode.INST_NOT_FOUND.code(),
                        "instance not found"));
        // Participant-validation: the caller must be the initiator OR an
        // assignee of one of the instance's tasks.
        String caller = currentUser.currentUserId();
        // When a caller is known, the initiator passes at once; anyone else must be the assignee
        // of some task of the instance, and findTasksByInstance is called without a status filter.
        if (caller != null) {
            boolean owner = caller.equals(instance.initiatorId())
                    || repo.findTasksByInstance(instanceId).stream()
                            .anyMatch(t -> caller.equals(t.assigneeId()));
            if (!owner) {
                // Reported as 'not found' rather than 'forbidden'.
                throw new FlowInstanceNotFoundException(
                        FlowErrorCode.INST_NOT_FOUND.code(), "instance not found");
            }
        }
        return instance;
    }

    @Override
    public List<FlowInstance> findByInitiator(String userId, int page, int size) {
        Objects.requireNonNull(userId, "userId");
        // A known caller may only list its own instances; an unknown caller (NO_OP) is not checked.
        String caller = currentUser.currentUserId();
        // This uses the same rule as start: a known caller must equal the requested userId.
        if (caller != null && !caller.equals(userId)) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                    "caller cannot list another user's instances");
        }
        // size 上限 200
        if (size > 200) size = 200;
        // The size is capped at 200, so a request for 500 becomes 200; page, and sizes at or below
        // 200, reach the repository unchanged.
        return repo.findInstancesByInitiator(userId, page, size);
    }

    @Override
    public void terminate(String instanceId, String operatorId, String reason) {
        long t0 = System.nanoTime();
        // As in start, the duration is recorded in finally, whether or not termination succeeds.
        try {
            terminateInternal(instanceId, operatorId, reason);
        } finally {
            metrics.recordOperationDuration("terminate",
                    Duration.ofNanos(System.nanoTime() - t0));
        }
    }

    private void terminateInternal(String instanceId, String operatorId, String reason) {
        Objects.requireNonNull(instanceId, "instanceId");
        Objects.requireNonNull(operatorId, "operatorId");
        // Caller must match operatorId AND be the initiator.
        String caller = currentUser.currentUserId();
        // Two checks apply when a caller is known: it must equal operatorId here, and inside the
        // transaction it must equal the instance's initiator, so only the initiator can terminate.
        if (caller != null && !caller.equals(operatorId)) {
            throw new IllegalActionException(
                    FlowErrorCode.TASK_NOT_ASSIGNED_TO_USER.code(),
                    "caller does not match operatorId");
        }
        // The reason is sanitised before the transaction, so bad text fails before any row is
        // read.
        String cleanedReason = InputSanitizer.sanitizeReason(reason);
        repo.runInTransaction(() -> {
            FlowInstance instance = repo.findInstanceById(instanceId)
                    .orElseThrow(() -> new FlowInstanceNotFoundException(
                            FlowErrorCode.INST_NOT_FOUND.code(),
                            "instance not found"));
            // Unauthorised callers also get 'not found'
            if (caller != null && !caller.equals(instance.initiatorId())) {
                throw new FlowInstanceNotFoundException(
                        FlowErrorCode.INST_NOT_FOUND.code(), "instance not found");
            }
            // Only RUNNING instances can be terminated; any other status raises INST_ENDED before
            // any write.
            if (instance.status() != InstanceStatus.RUNNING) {
                throw new IllegalActionException(
                        FlowErrorCode.INST_ENDED.code(),
                        "instance is not RUNNING (status=" + instance.status() + ")");
            }

            // The instance is rebuilt with status TERMINATED, an end time of now and the
            // lockVersion just read; updateInstance returns an affected-row count, and 0 is
            // treated as a concurrent change.
            FlowInstance updated = new FlowInstance(
                    instance.id(),
                    instance.definitionId(),
                    instance.flowKey(),
                    instance.initiatorId(),
                    instance.currentStepId(),
                    InstanceStatus.TERMINATED,
                    instance.variables(),
                    instance.addsignDepth(),
                    instance.lockVersion(),
                    instance.startedAt(),
                    Instant.now()
            );
            int affected = repo.updateInstance(updated);
            if (affected == 0) {
                // Distinguish concurrent terminal transition from concurrent
                // modification. Re-read; if status no longer RUNNING =>
                // IllegalActionException(INST_ENDED).
                var fresh = repo.findInstanceById(instanceId)
                        .orElseThrow(() -> new FlowInstanceNotFoundException(
                                FlowErrorCode.INST_NOT_FOUND.code(),
                                "instance not found"));
                if (fresh.status() != InstanceStatus.RUNNING) {
                    throw new IllegalActionException(
                            FlowErrorCode.INST_ENDED.code(),
                            "instance " + instanceId + " concurrently moved to " + fresh.status());
                }
                // Single retry against the fresh row: status is still RUNNING but
                // version was bumped underneath us. Rebuild with fresh lock version
                // and retry once.
                FlowInstance retry = new FlowInstance(
                        fresh.id(), fresh.definitionId(), fresh.flowKey(), fresh.initiatorId(),
                        fresh.currentStepId(), InstanceStatus.TERMINATED, fresh.variables(),
                        fresh.addsignDepth(), fresh.lockVersion(), fresh.startedAt(), Instant.now());
                // A second miss on the fresh row ends with ConcurrentFlowModificationException
                // (CONC_VERSION_CONFLICT); there is no third attempt.
                if (repo.updateInstance(retry) == 0) {
                    throw new ConcurrentFlowModificationException(
                            FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                            "instance " + instanceId + " concurrent modification (terminate)");
                }
            }

            // Cancel every PENDING task on this instance.
            // Retry once on version conflict.
            for (Task t : repo.findTasksByInstanceAndStatus(instanceId,
                    TaskStatus.PENDING)) {
                // Each pending task is rebuilt as CANCELED with its outcome kept, the lockVersion
                // it was read with, and a finish time of now.
                Task canceled = new Task(
                        t.id(), t.instanceId(), t.stepId(), t.assigneeId(),
                        TaskStatus.CANCELED,
                        t.outcome(), t.lockVersion(), t.createdAt(), Instant.now()
                );
                if (repo.updateTask(canceled) == 0) {
                    // Conflict — re-read; if already CANCELED or DONE (or gone), skip.
                    // Otherwise, single retry with fresh fields.
                    var fresh = repo.findTaskById(t.id()).orElse(null);
                    // A task that is gone, or that another transaction already finished, is
                    // skipped; for example, a task marked DONE between the list read and this
                    // update is left as DONE.
                    if (fresh != null
                            && fresh.status() != TaskStatus.CANCELED
                            && fresh.status() != TaskStatus.DONE) {
                        Task retryTask = new Task(
                                fresh.id(), fresh.instanceId(), fresh.stepId(), fresh.assigneeId(),
                                TaskStatus.CANCELED,
                                fresh.outcome(), fresh.lockVersion(), fresh.createdAt(), Instant.now()
                        );
                        if (repo.updateTask(retryTask) == 0) {
                            // A second miss on a task raises a plain FlowException with
                            // CONC_VERSION_CONFLICT, not the ConcurrentFlowModificationException
                            // subtype used for the instance row.
                            throw new FlowException(
                                    FlowErrorCode.CONC_VERSION_CONFLICT.code(),
                                    "task version conflict during cancel: " + t.id());
                        }
                    }
                }
            }

            // The TERMINATED tag goes into the json extras; the comment
            // carries the operator's reason.
            history.write(instanceId, null, instance.currentStepId(), Action.TERMINATE,
                    operatorId, cleanedReason,
                    JsonExtrasBridge.toJson(Map.of("tag", "TERMINATED")));
        });

        // Publish lifecycle event — read flowKey after tx commit
        FlowInstance after = repo.findInstanceById(instanceId).orElse(null);
        // flowKey comes from a re-read after the transaction; if that read is empty, both the
        // metric and the event receive null as the flowKey.
        metrics.recordInstanceCompleted(after != null ? after.flowKey() : null,
                InstanceStatus.TERMINATED);
        // The completed event is always tagged TERMINATED, and it is published only after the
        // transaction block and the metric call have returned.
        FlowEventBusBridge.publishCompleted(instanceId, after != null ? after.flowKey() : null,
                InstanceStatus.TERMINATED);
    }
}
