/*
 * Wires the flow services by hand around one repository, which is in memory unless a JDBC URL is
 * given, in which case the schema is created first. Arguments after the initiator are either that
 * URL or code=users pairs, which the AssigneeResolver uses to expand non-user assignees. After the
 * DSL is deployed and an instance started, the loop acts on the first pending task as its
 * assignee, voting AGREE on vote steps and approving all others, until the instance is no longer
 * RUNNING. It then prints the history timeline and the counters that the shared metrics object
 * collected.
 */
package cloud.alvelor.base.examples;

import cloud.alvelor.base.flow.internal.DefaultFlowDefinitionService;
import cloud.alvelor.base.flow.internal.DefaultFlowInstanceService;
import cloud.alvelor.base.flow.internal.DefaultHistoryService;
import cloud.alvelor.base.flow.internal.DefaultTaskService;
import cloud.alvelor.base.flow.model.AssigneeType;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.observability.BaseObservabilityFlowMetrics;
import cloud.alvelor.base.flow.observability.FlowMetricsFactory;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.persistence.jdbc.JdbcFlowRepository;
import cloud.alvelor.base.flow.persistence.memory.InMemoryFlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.observability.metric.MetricRegistry;
import cloud.alvelor.base.observability.metric.Tag;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Approval flow example
 * 审批流程示例
 *
 * <p>Arguments: {@code <dsl json file> <initiator> [jdbc url] [code=user1,user2 ...]}. Deploys the
 * DSL, starts an instance, and approves or votes AGREE as each pending task's assignee until it ends.</p>
 * <p>参数：{@code <DSL JSON 文件> <发起人> [JDBC URL] [编码=用户1,用户2 ...]}。部署 DSL、发起实例，
 * 并以每个待办任务的处理人身份通过或投赞成票，直到实例结束。</p>
 */
public final class FlowExample {

    private FlowExample() {
    }

    /**
     * Runs the example
     * 运行示例
     *
     * @param args DSL file, initiator, optional JDBC URL, role/dept codes / DSL 文件、发起人、可选 JDBC URL、角色/部门编码
     * @throws Exception on I/O failure / I/O 失败时
     */
    public static void main(String[] args) throws Exception {
        String dsl = Files.readString(Path.of(args[0]));
        String initiator = args[1];
        String url = null;
        Map<String, List<String>> groups = new HashMap<>();
        // An argument with '=' after its first character and no jdbc: prefix is a group, for
        // example manager=alice,bob gives manager mapped to [alice, bob]; anything else is taken
        // as the URL, and a later one replaces an earlier one.
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0 && !args[i].startsWith("jdbc:")) {
                groups.put(args[i].substring(0, eq), List.of(args[i].substring(eq + 1).split(",")));
            } else {
                url = args[i];
            }
        }
        // A USER assignee resolves to its own value; any other type is looked up by value in the
        // groups, and an unknown code gives an empty list.
        AssigneeResolver resolver = (assignee, ctx) -> assignee.type() == AssigneeType.USER
                ? List.of(assignee.value()) : groups.getOrDefault(assignee.value(), List.of());

        FlowRepository repo;
        if (url == null) {
            repo = new InMemoryFlowRepository();
        } else {
            JdbcFlowRepository jdbc = new JdbcFlowRepository(new DriverManagerDataSource(url));
            // The schema is created before the repository is handed to any service.
            jdbc.initSchema();
            repo = jdbc;
        }
        // The cast gives access to registry() below; the same metrics object goes to both
        // services, so their counters land in one registry.
        BaseObservabilityFlowMetrics metrics = (BaseObservabilityFlowMetrics) FlowMetricsFactory.create();
        var definitions = new DefaultFlowDefinitionService(repo);
        // The second lambda, here and for the task service, returns null for any expression and
        // context.
        var instances = new DefaultFlowInstanceService(repo, resolver, (expr, ctx) -> null, metrics);
        var tasks = new DefaultTaskService(repo, resolver, (expr, ctx) -> null, metrics);

        FlowDefinition def = definitions.deploy(dsl);
        System.out.println("deployed  " + def.flowKey() + " v" + def.version() + " (" + (url == null ? "memory" : url) + ")");
        FlowInstance instance = instances.start(def.flowKey(), initiator, Map.of());
        // The instance is fetched again on each pass, so the status seen is the one after the last
        // action.
        while (instances.get(instance.id()).status() == InstanceStatus.RUNNING) {
            // If the instance is still RUNNING with no pending task, getFirst throws
            // NoSuchElementException.
            Task task = repo.findTasksByInstanceAndStatus(instance.id(), TaskStatus.PENDING).getFirst();
            // The task's step is looked up by id in the deployed definition to choose between
            // voting and approving.
            Step step = def.steps().stream().filter(s -> s.id().equals(task.stepId())).findFirst().orElseThrow();
            if (step.type() == StepType.VOTE) {
                tasks.vote(task.id(), task.assigneeId(), VoteOpinion.AGREE, null);
                System.out.println("vote      " + step.id() + " AGREE by " + task.assigneeId());
            } else {
                tasks.approve(task.id(), task.assigneeId(), null);
                System.out.println("approve   " + step.id() + " by " + task.assigneeId());
            }
        }
        System.out.println("status    " + instances.get(instance.id()).status());
        new DefaultHistoryService(repo).timeline(instance.id()).forEach(h -> System.out.println(
                "timeline  " + h.action() + " " + h.stepId() + " " + h.operatorId()));

        MetricRegistry registry = metrics.registry();
        // Counters are read by name plus exact tags; completions are read only for status
        // COMPLETED.
        Tag flow = Tag.of("flow_key", def.flowKey());
        System.out.println("metrics   started=" + registry.counter("flow.instance.started", flow).count()
                + " completed=" + registry.counter("flow.instance.completed", flow, Tag.of("status", "COMPLETED")).count());
        // For each step, prints how many tasks were created and how many were completed with
        // outcome APPROVED.
        for (Step step : def.steps()) {
            Tag stepTag = Tag.of("step_id", step.id());
            System.out.println("metrics   tasks of " + step.id() + ": created="
                    + registry.counter("flow.task.created", flow, stepTag).count() + " approved="
                    + registry.counter("flow.task.completed", flow, stepTag, Tag.of("outcome", "APPROVED")).count());
        }
    }
}
