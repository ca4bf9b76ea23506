/*
 * Drives the flow engine end to end on an in-memory repository, through the definition, instance,
 * task and history services that FlowFixture assembles. Each test deploys a JSON DSL built by
 * FlowFixture under a fresh key, starts an instance as "alice", acts on tasks, then reads state
 * back through the services or the repository. The fixture resolver maps "user:x" to x and role
 * "managers" to m1, m2, m3, so every pending-task count follows from that mapping. The event bus
 * is JVM-wide and its subscriptions are never removed, so listeners filter events by instance id.
 */
package cloud.alvelor.base.flow;

import cloud.alvelor.base.event.OpenEvent;
import cloud.alvelor.base.flow.event.FlowCompletedEvent;
import cloud.alvelor.base.flow.event.FlowStartedEvent;
import cloud.alvelor.base.flow.event.TaskCirculatedEvent;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.observability.BaseObservabilityFlowMetrics;
import cloud.alvelor.base.flow.observability.FlowMetricsFactory;
import cloud.alvelor.base.flow.observability.NoOpFlowMetrics;
import cloud.alvelor.base.flow.operation.WithdrawOperation;
import cloud.alvelor.base.flow.persistence.memory.InMemoryFlowRepository;
import cloud.alvelor.base.flow.spi.CurrentUserProvider;
import cloud.alvelor.base.observability.metric.MetricRegistry;
import cloud.alvelor.base.observability.metric.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static cloud.alvelor.base.flow.FlowFixture.dsl;
import static cloud.alvelor.base.flow.FlowFixture.key;
import static cloud.alvelor.base.flow.FlowFixture.step;
import static org.junit.jupiter.api.Assertions.*;

/** Every job of the engine on the in-memory store, through the services as a caller assembles them. */
class FlowEngineTest {

    /**
     * Shared fixture for most tests; the visibility test contrasts it with fixtures over the same
     * repository that are pinned to a user.
     */
    final FlowFixture f = new FlowFixture(new InMemoryFlowRepository(), NoOpFlowMetrics.INSTANCE,
            CurrentUserProvider.NO_OP);

    /**
     * assertThrows fails on any other exception type, and the string comparison fails on a
     * FlowException carrying a different code.
     */
    static void assertCode(FlowErrorCode code, Executable call) {
        assertEquals(code.code(), assertThrows(FlowException.class, call).getErrorCode());
    }

    /** Deploys a flow of the given steps and starts it as "alice". */
    FlowInstance run(String... steps) {
        String k = key();
        f.definitions.deploy(dsl(k, steps));
        // Variables are passed as given; startsWithTasksFromResolver reads amount 42 back from the
        // stored instance.
        return f.instances.start(k, "alice", Map.of("amount", 42));
    }

    @Test
    void deploysFindsListsAndDeprecates() {
        String k = key();
        FlowDefinition d = f.definitions.deploy(dsl(k, step("a", "approve", "one_of_n", "user:u1"), step("e", "end", null)));
        // No version appears in the DSL, so the first deployment is expected to get version 1.
        assertEquals(1, d.version());
        assertEquals(d.id(), f.definitions.findActive(k).orElseThrow().id());
        // Replacing the "name" key inserts "version":2 ahead of it, because "name" occurs only
        // once as a key in the generated DSL.
        String v2 = dsl(k, step("a", "approve", "one_of_n", "user:u2")).replace("\"name\"", "\"version\":2,\"name\"");
        f.definitions.deploy(v2);
        assertEquals(List.of(1, 2), f.definitions.listVersions(k).stream().map(FlowDefinition::version).toList());
        f.definitions.deprecate(k, 2);
        // Once version 2 is deprecated, findActive falls back to version 1, while listVersions
        // still returns both in ascending order.
        assertEquals(1, f.definitions.findActive(k).orElseThrow().version());
        assertEquals(FlowStatus.DEPRECATED, f.definitions.listVersions(k).get(1).status());

        // Redeploying the same key and version is refused rather than overwritten.
        assertCode(FlowErrorCode.DEF_DUPLICATE, () -> f.definitions.deploy(v2));
        assertCode(FlowErrorCode.DSL_INVALID_ENUM, () -> f.definitions.deploy(dsl(key(), step("a", "fork", null))));
        assertCode(FlowErrorCode.DSL_DUP_STEP_ID, () -> f.definitions.deploy(dsl(key(), step("e", "end", null), step("e", "end", null))));
        // Swaps the empty transition list for one that points at an undeclared step "x".
        assertCode(FlowErrorCode.DSL_INVALID_REFERENCE, () -> f.definitions.deploy(
                dsl(key(), step("e", "end", null)).replace("\"transitions\":[]", "\"transitions\":[{\"from\":\"e\",\"to\":\"x\"}]")));
    }

    @Test
    void startsWithTasksFromResolver() {
        FlowInstance i = run(step("a", "approve", "one_of_n", "role:managers"), step("e", "end", null));
        assertEquals(InstanceStatus.RUNNING, i.status());
        assertEquals("a", i.currentStepId());
        // The managers role resolves to three users, so a one_of_n step opens three tasks at once.
        assertEquals(List.of("m1", "m2", "m3"), f.pending(i.id()).stream().map(Task::assigneeId).sorted().toList());
        assertEquals(42, f.instances.get(i.id()).variables().get("amount"));
        assertEquals(List.of("a"), f.tasks.findTodo("m2").stream().map(Task::stepId).toList());
        assertEquals(List.of(i.id()), f.instances.findByInitiator("alice", 0, 10).stream().map(FlowInstance::id).toList());
    }

    @Test
    void approvesOneOfNAndSequential() {
        FlowInstance i = run(step("a", "approve", "one_of_n", "role:managers"),
                step("b", "approve", "sequential", "user:u1", "user:u2"), step("e", "end", null));
        f.tasks.approve(f.pendingOf(i.id(), "m2").id(), "m2", "ok");
        assertEquals("b", f.instances.get(i.id()).currentStepId());
        // Approval by m2 settles the one_of_n step, so the tasks of m1 and m3 end CANCELED and the
        // instance moves on to b.
        assertEquals(2, f.repo.findTasksByInstance(i.id()).stream().filter(t -> t.status() == TaskStatus.CANCELED).count());

        // A sequential step opens only one task at a time, in the order the assignees are listed.
        assertEquals(List.of("u1"), f.pending(i.id()).stream().map(Task::assigneeId).toList());
        f.tasks.approve(f.pendingOf(i.id(), "u1").id(), "u1", null);
        assertEquals(List.of("u2"), f.pending(i.id()).stream().map(Task::assigneeId).toList());
        f.tasks.approve(f.pendingOf(i.id(), "u2").id(), "u2", null);
        assertEquals(InstanceStatus.COMPLETED, f.instances.get(i.id()).status());
    }

    @Test
    void sequentialRoleAsksEachResolvedUserInTurn() {
        FlowInstance i = run(step("s", "approve", "sequential", "role:managers"), step("e", "end", null));
        // With a role, the sequential order is the resolver's order m1, m2, m3, and each approval
        // opens the next user's task.
        for (String m : List.of("m1", "m2", "m3")) {
            assertEquals(InstanceStatus.RUNNING, f.instances.get(i.id()).status());
            assertEquals(List.of(m), f.pending(i.id()).stream().map(Task::assigneeId).toList());
            f.tasks.approve(f.pendingOf(i.id(), m).id(), m, null);
        }
        assertEquals(InstanceStatus.COMPLETED, f.instances.get(i.id()).status());
    }

    /** Votes the given opinions in order on a three-voter step; returns the instance status and its pending task count. */
    String vote(String strategy, VoteOpinion... opinions) {
        // Voter n casts opinions[n], so passing fewer opinions than three leaves the later voters'
        // tasks pending; the result reads like "RUNNING, 1 pending".
        FlowInstance i = run(step("v", "vote", strategy, "role:managers"), step("e", "end", null));
        String[] voters = {"m1", "m2", "m3"};
        for (int n = 0; n < opinions.length; n++) {
            f.tasks.vote(f.pendingOf(i.id(), voters[n]).id(), voters[n], opinions[n], null);
        }
        return f.instances.get(i.id()).status() + ", " + f.pending(i.id()).size() + " pending";
    }

    @Test
    void votesDecideByStrategy() {
        // Each case pairs a strategy and votes in order with the expected status and pending count
        // after the last vote.
        VoteOpinion yes = VoteOpinion.AGREE;
        VoteOpinion no = VoteOpinion.DISAGREE;
        // A rejected vote step stays on its step with no task left pending / 驳回的投票步骤不再留有待办
        assertEquals("RUNNING, 1 pending", vote("all", yes, yes));
        assertEquals("COMPLETED, 0 pending", vote("all", yes, yes, yes));
        // Under "all" a single disagree settles the step at once and leaves nothing pending.
        assertEquals("RUNNING, 0 pending", vote("all", no));
        assertEquals("COMPLETED, 0 pending", vote("any", no, yes));
        // "majority" does not settle after two agrees: the third task stays pending until all
        // three have voted.
        assertEquals("RUNNING, 1 pending", vote("majority", yes, yes));
        assertEquals("COMPLETED, 0 pending", vote("majority", yes, no, yes));
        assertEquals("RUNNING, 0 pending", vote("majority", yes, no, no));
        // Under "veto" one disagree after two agrees rejects the step.
        assertEquals("RUNNING, 0 pending", vote("veto", yes, yes, no));
        assertEquals("COMPLETED, 0 pending", vote("veto", yes, yes, yes));
    }

    @Test
    void rejectsBackToPreviousInitiatorAndVisitedStep() {
        FlowInstance i = run(step("a", "approve", "one_of_n", "user:u1"), step("b", "approve", "one_of_n", "user:u2"),
                step("c", "approve", "one_of_n", "user:u3"), step("e", "end", null));
        f.tasks.approve(f.pendingOf(i.id(), "u1").id(), "u1", null);
        f.tasks.approve(f.pendingOf(i.id(), "u2").id(), "u2", null);

        // A reject with no target goes back one step, from c to b.
        f.tasks.reject(f.pendingOf(i.id(), "u3").id(), "u3", null, "back one");
        assertEquals("b", f.instances.get(i.id()).currentStepId());
        f.tasks.approve(f.pendingOf(i.id(), "u2").id(), "u2", null);

        // The "_INITIATOR_" target returns the instance to its first step, a.
        f.tasks.reject(f.pendingOf(i.id(), "u3").id(), "u3", "_INITIATOR_", "to the start");
        assertEquals("a", f.instances.get(i.id()).currentStepId());
        f.tasks.approve(f.pendingOf(i.id(), "u1").id(), "u1", null);

        // An explicit target that was already visited is accepted and reopens a task for u1.
        f.tasks.reject(f.pendingOf(i.id(), "u2").id(), "u2", "a", null);
        assertEquals(List.of("u1"), f.pending(i.id()).stream().map(Task::assigneeId).toList());
        // Step "e" has not been reached yet, so rejecting to it is refused.
        assertCode(FlowErrorCode.ACT_INVALID_REJECT_TARGET,
                () -> f.tasks.reject(f.pendingOf(i.id(), "u1").id(), "u1", "e", null));
    }

    @Test
    void transfersAddsSignsAndCirculates() {
        List<TaskCirculatedEvent> circulated = new ArrayList<>();
        // This subscription stays for the rest of the JVM, which is why the event is matched by
        // instance id further down.
        OpenEvent.getDefault().subscribe(TaskCirculatedEvent.class, circulated::add);
        FlowInstance i = run(step("a", "approve", "one_of_n", "user:u1"), step("e", "end", null));

        // A transfer replaces u1's task with one for u9, so exactly one task stays pending.
        f.tasks.transfer(f.pendingOf(i.id(), "u1").id(), "u1", "u9", "away");
        assertEquals(List.of("u9"), f.pending(i.id()).stream().map(Task::assigneeId).toList());

        String t9 = f.pendingOf(i.id(), "u9").id();
        // Each add-sign adds one task, giving 1 + 3 = 4 pending; the next add-sign on the same
        // task is refused.
        for (int n = 1; n <= 3; n++) {
            f.tasks.addSign(t9, "u9", List.of("s" + n), null);
        }
        assertEquals(4, f.pending(i.id()).size());
        assertCode(FlowErrorCode.ACT_ADDSIGN_DEPTH_EXCEEDED, () -> f.tasks.addSign(t9, "u9", List.of("s4"), null));

        // The duplicate c1 is expected to be collapsed, so the event lists c1 and c2 once each, in
        // first-seen order.
        f.tasks.circulate(t9, "u9", List.of("c1", "c2", "c1"), "fyi");
        HistoryRecord h = f.history.timeline(i.id()).getLast();
        assertEquals(Action.CIRCULATE, h.action());
        assertTrue(h.extraJson().contains("\"c2\""), h.extraJson());
        TaskCirculatedEvent e = circulated.stream().filter(c -> c.getInstanceId().equals(i.id())).findFirst().orElseThrow();
        assertEquals(List.of("c1", "c2"), e.getToUserIds());
    }

    @Test
    void withdrawsStrictAndLooseAndTerminates() {
        FlowInstance strict = run(step("a", "approve", "one_of_n", "user:u1"), step("b", "approve", "one_of_n", "user:u2"),
                step("e", "end", null));
        f.tasks.approve(f.pendingOf(strict.id(), "u1").id(), "u1", null);
        // Under the default strict policy, the initiator cannot withdraw once u1 has approved.
        assertCode(FlowErrorCode.ACT_WITHDRAW_FORBIDDEN, () -> f.tasks.withdraw(strict.id(), "alice", "changed my mind"));

        // The loose fixture is built while the property is set, and the finally block clears the
        // property so that later fixtures never see it.
        System.setProperty(WithdrawOperation.PROP_WITHDRAW_POLICY, "loose");
        try {
            FlowFixture loose = new FlowFixture(f.repo, NoOpFlowMetrics.INSTANCE, CurrentUserProvider.NO_OP);
            loose.tasks.withdraw(strict.id(), "alice", "changed my mind");
        } finally {
            System.clearProperty(WithdrawOperation.PROP_WITHDRAW_POLICY);
        }
        // The loose fixture shares f.repo, so its withdrawal is visible through f.
        assertEquals(InstanceStatus.WITHDRAWN, f.instances.get(strict.id()).status());
        assertTrue(f.pending(strict.id()).isEmpty());

        FlowInstance t = run(step("a", "approve", "one_of_n", "user:u1"), step("e", "end", null));
        f.instances.terminate(t.id(), "admin", "stop");
        assertEquals(InstanceStatus.TERMINATED, f.instances.get(t.id()).status());
        assertTrue(f.pending(t.id()).isEmpty());
        // Terminating an instance that has already ended fails with INST_ENDED.
        assertCode(FlowErrorCode.INST_ENDED, () -> f.instances.terminate(t.id(), "admin", "again"));
    }

    @Test
    void historyAndCurrentUserCheck() {
        FlowInstance i = run(step("a", "approve", "one_of_n", "user:u1"), step("e", "end", null));
        Task task = f.pendingOf(i.id(), "u1");
        f.tasks.approve(task.id(), "u1", "fine");
        // The timeline is expected in order of occurrence, with approval of the last approve step
        // recorded before completion.
        assertEquals(List.of(Action.START, Action.APPROVE, Action.COMPLETE),
                f.history.timeline(i.id()).stream().map(HistoryRecord::action).toList());
        assertEquals(Action.APPROVE, f.history.findByUser("u1", 0, 10).getFirst().action());
        assertEquals("fine", f.history.findByTaskId(task.id()).orElseThrow().comment());

        FlowFixture asBob = new FlowFixture(f.repo, NoOpFlowMetrics.INSTANCE, () -> "bob");
        // A user with no part in the instance gets INST_NOT_FOUND, not a permission error, from
        // both the instance and history services.
        assertCode(FlowErrorCode.INST_NOT_FOUND, () -> asBob.instances.get(i.id()));
        assertCode(FlowErrorCode.INST_NOT_FOUND, () -> asBob.history.timeline(i.id()));
        FlowFixture asU1 = new FlowFixture(f.repo, NoOpFlowMetrics.INSTANCE, () -> "u1");
        // As the assignee, u1 can see all three history records.
        assertEquals(3, asU1.history.timeline(i.id()).size());
    }

    @Test
    void publishesEventsAndCountsMetrics() {
        List<Object> events = new ArrayList<>();
        OpenEvent.getDefault().subscribe(FlowStartedEvent.class, events::add);
        OpenEvent.getDefault().subscribe(FlowCompletedEvent.class, events::add);
        // The cast expects FlowMetricsFactory to return the registry-backed metrics here, so that
        // the counters can be read back below.
        BaseObservabilityFlowMetrics metrics = (BaseObservabilityFlowMetrics) FlowMetricsFactory.create();
        FlowFixture m = new FlowFixture(f.repo, metrics, CurrentUserProvider.NO_OP);
        String k = key();
        m.definitions.deploy(dsl(k, step("a", "approve", "one_of_n", "role:managers"), step("e", "end", null)));
        // Starting with null variables is accepted.
        FlowInstance i = m.instances.start(k, "alice", null);
        m.tasks.approve(m.pendingOf(i.id(), "m1").id(), "m1", null);

        FlowStartedEvent started = (FlowStartedEvent) events.stream()
                .filter(e -> e instanceof FlowStartedEvent s && s.getInstanceId().equals(i.id())).findFirst().orElseThrow();
        assertEquals("alice", started.getInitiatorId());
        assertTrue(events.stream().anyMatch(e -> e instanceof FlowCompletedEvent c && c.getInstanceId().equals(i.id())
                && c.getStatus() == InstanceStatus.COMPLETED));

        MetricRegistry r = metrics.registry();
        Tag flow = Tag.of("flow_key", k);
        // MetricId keys meters by name and an ordered tag list, so each lookup must pass the same
        // tags in the same order the engine recorded them.
        assertEquals(1, r.counter("flow.instance.started", flow).count());
        assertEquals(1, r.counter("flow.instance.completed", flow, Tag.of("status", "COMPLETED")).count());
        // Three tasks were created for the managers, but only m1's completed as APPROVED.
        assertEquals(3, r.counter("flow.task.created", flow, Tag.of("step_id", "a")).count());
        assertEquals(1, r.counter("flow.task.completed", flow, Tag.of("step_id", "a"), Tag.of("outcome", "APPROVED")).count());
        // One approve call means one recorded duration for the approve operation type.
        assertEquals(1, r.timer("flow.operation.duration", Tag.of("type", "approve")).count());
    }
}
