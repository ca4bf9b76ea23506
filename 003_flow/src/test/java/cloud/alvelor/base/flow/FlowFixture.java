package cloud.alvelor.base.flow;

import cloud.alvelor.base.flow.internal.DefaultFlowDefinitionService;
import cloud.alvelor.base.flow.internal.DefaultFlowInstanceService;
import cloud.alvelor.base.flow.internal.DefaultHistoryService;
import cloud.alvelor.base.flow.internal.DefaultTaskService;
import cloud.alvelor.base.flow.model.AssigneeType;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.observability.FlowMetrics;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.flow.spi.AssigneeResolver;
import cloud.alvelor.base.flow.spi.CurrentUserProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The services assembled over one repository as a caller does, plus DSL helpers. */
final class FlowFixture {

    /** A user assignee is its value; role "managers" is m1, m2, m3. */
    static final AssigneeResolver RESOLVER = (a, ctx) -> a.type() == AssigneeType.USER
            ? List.of(a.value())
            : Map.of("managers", List.of("m1", "m2", "m3")).getOrDefault(a.value(), List.of());

    final FlowRepository repo;
    final DefaultFlowDefinitionService definitions;
    final DefaultFlowInstanceService instances;
    final DefaultTaskService tasks;
    final DefaultHistoryService history;

    FlowFixture(FlowRepository repo, FlowMetrics metrics, CurrentUserProvider currentUser) {
        this.repo = repo;
        this.definitions = new DefaultFlowDefinitionService(repo);
        this.instances = new DefaultFlowInstanceService(repo, RESOLVER, (expr, ctx) -> null, metrics, currentUser);
        this.tasks = new DefaultTaskService(repo, RESOLVER, (expr, ctx) -> null, metrics, currentUser);
        this.history = new DefaultHistoryService(repo, currentUser);
    }

    /** A fresh flow key, so runs on a shared database never collide. */
    static String key() {
        // A "k" and 12 hex digits of a random UUID, 13 characters in all, e.g. k3f09a1c2b7d4.
        return "k" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** A step: {@code id type modeOrStrategy assignees}, assignees as "user:u1" or "role:managers". */
    static String step(String id, String type, String modeOrStrategy, String... assignees) {
        StringBuilder a = new StringBuilder();
        for (String s : assignees) {
            // Split on ":", so a value may not itself contain ":"; nothing is JSON-escaped, so ids
            // and values must not contain quotes either.
            String[] p = s.split(":");
            a.append(a.isEmpty() ? "" : ",").append("{\"type\":\"").append(p[0]).append("\",\"value\":\"")
                    .append(p[1]).append("\"}");
        }
        // Vote steps take a "strategy", other types a "mode", and null leaves both out.
        // step("a","approve","one_of_n","user:u1") gives
        // {"id":"a","type":"approve","mode":"one_of_n","assignees":[{"type":"user","value":"u1"}]}.
        String extra = modeOrStrategy == null ? ""
                : (type.equals("vote") ? ",\"strategy\":\"" : ",\"mode\":\"") + modeOrStrategy + "\"";
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\"" + extra + ",\"assignees\":[" + a + "]}";
    }

    /** A DSL whose steps follow each other in the given order. */
    static String dsl(String key, String... steps) {
        StringBuilder tr = new StringBuilder();
        // n steps give n-1 transitions; a single step gives "transitions":[], which a test
        // replaces by text.
        for (int i = 0; i + 1 < steps.length; i++) {
            // Reads the id back from the step text, relying on step() writing "id" first.
            String from = steps[i].replaceAll("^\\{\"id\":\"([^\"]+)\".*", "$1");
            String to = steps[i + 1].replaceAll("^\\{\"id\":\"([^\"]+)\".*", "$1");
            tr.append(tr.isEmpty() ? "" : ",").append("{\"from\":\"").append(from).append("\",\"to\":\"")
                    .append(to).append("\"}");
        }
        return "{\"schemaVersion\":\"1.0\",\"key\":\"" + key + "\",\"name\":\"Test flow\",\"steps\":["
                + String.join(",", steps) + "],\"transitions\":[" + tr + "]}";
    }

    /** The pending tasks of an instance. */
    List<Task> pending(String instanceId) {
        return repo.findTasksByInstanceAndStatus(instanceId, TaskStatus.PENDING);
    }

    /** The one pending task of a user in an instance. */
    Task pendingOf(String instanceId, String userId) {
        // Throws if the user has no pending task in that instance.
        return pending(instanceId).stream().filter(t -> t.assigneeId().equals(userId)).findFirst().orElseThrow();
    }
}
