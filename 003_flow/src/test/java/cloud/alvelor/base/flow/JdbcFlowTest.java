/*
 * Runs one flow through deploy, start, voting, approval and completion on H2, PostgreSQL and
 * MariaDB in turn, then checks the stored history. dataSource picks the driver from the database
 * name and falls back to a local default URL when the system property is unset. Each run builds a
 * FlowFixture over the repository, with no-op metrics and user provider, and drives the flow
 * through it, apart from one raw SQL update and one direct recordVote call.
 */
package cloud.alvelor.base.flow;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.observability.NoOpFlowMetrics;
import cloud.alvelor.base.flow.persistence.jdbc.JdbcFlowRepository;
import cloud.alvelor.base.flow.spi.CurrentUserProvider;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static cloud.alvelor.base.flow.FlowFixture.dsl;
import static cloud.alvelor.base.flow.FlowFixture.key;
import static cloud.alvelor.base.flow.FlowFixture.step;
import static org.junit.jupiter.api.Assertions.*;

/** One flow end to end through JdbcFlowRepository on each database; URLs from -Dflow.test.<db>.url. */
class JdbcFlowTest {

    /**
     * Any name other than "h2" or "postgres" gets a MariaDB data source.
     */
    static DataSource dataSource(String db) throws SQLException {
        String url = System.getProperty("flow.test." + db + ".url");
        return switch (db) {
            case "h2" -> {
                JdbcDataSource ds = new JdbcDataSource();
                // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
                // tables still exist when the later raw SQL connection opens.
                ds.setURL(url != null ? url : "jdbc:h2:mem:flow;DB_CLOSE_DELAY=-1");
                yield ds;
            }
            case "postgres" -> {
                PGSimpleDataSource ds = new PGSimpleDataSource();
                ds.setURL(url != null ? url : "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
                yield ds;
            }
            default -> new MariaDbDataSource(url != null ? url : "jdbc:mariadb://127.0.0.1:3306/test?user=root");
        };
    }

    @ParameterizedTest
    @ValueSource(strings = {"h2", "postgres", "mariadb"})
    void runsAFlowEndToEnd(String db) throws SQLException {
        DataSource ds = dataSource(db);
        JdbcFlowRepository repo = new JdbcFlowRepository(ds);
        repo.initSchema();
        repo.initSchema(); // a second run finds the tables and keeps them
        FlowFixture f = new FlowFixture(repo, NoOpFlowMetrics.INSTANCE, CurrentUserProvider.NO_OP);

        String k = key();
        String dsl = dsl(k, step("v", "vote", "majority", "role:managers"), step("a", "approve", "one_of_n", "user:u1"),
                step("e", "end", null));
        // Deploying the same DSL twice must fail with DEF_DUPLICATE, so the key from key() has to
        // be new for each run.
        f.definitions.deploy(dsl);
        assertEquals(FlowErrorCode.DEF_DUPLICATE.code(),
                assertThrows(FlowException.class, () -> f.definitions.deploy(dsl)).getErrorCode());
        FlowInstance i = f.instances.start(k, "alice", Map.of("amount", 42));
        assertEquals(42, f.instances.get(i.id()).variables().get("amount"));
        // Writes the variables column directly, with the table name built from tablePrefix(), so
        // the stored JSON holds an explicit null that the next read must drop.
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(
                "UPDATE " + repo.tablePrefix() + "instance SET variables_json = '{\"amount\":42,\"note\":null}' WHERE id = ?")) {
            ps.setString(1, i.id());
            ps.executeUpdate();
        }
        assertEquals(Map.of("amount", 42), f.instances.get(i.id()).variables()); // a null value reads as absent

        String m1Task = f.pendingOf(i.id(), "m1").id();
        assertTrue(f.tasks.findTodo("m1").stream().anyMatch(t -> t.id().equals(m1Task)));
        f.tasks.vote(m1Task, "m1", VoteOpinion.AGREE, "yes");
        // m1 has already voted on this task, so a second vote sent straight to the repository is
        // refused with ACT_NOT_ALLOWED.
        assertEquals(FlowErrorCode.ACT_NOT_ALLOWED.code(), assertThrows(FlowException.class,
                () -> repo.recordVote(m1Task, "m1", VoteOpinion.AGREE)).getErrorCode());
        f.tasks.vote(f.pendingOf(i.id(), "m2").id(), "m2", VoteOpinion.AGREE, null);
        f.tasks.vote(f.pendingOf(i.id(), "m3").id(), "m3", VoteOpinion.DISAGREE, null);
        // Two AGREE votes against one DISAGREE meet the majority rule, so the instance has moved
        // on to step "a".
        assertEquals("a", f.instances.get(i.id()).currentStepId());
        // The approval by u1 settles the one_of_n step, and since "e" is an end step the instance
        // completes.
        f.tasks.approve(f.pendingOf(i.id(), "u1").id(), "u1", "done");

        assertEquals(InstanceStatus.COMPLETED, f.instances.get(i.id()).status());
        List<Action> actions = f.history.timeline(i.id()).stream().map(HistoryRecord::action).toList();
        assertEquals(Action.START, actions.getFirst());
        assertEquals(Action.COMPLETE, actions.getLast());
        // Only the three vote calls that went through f.tasks were recorded, one for each of m1,
        // m2 and m3.
        assertEquals(3, actions.stream().filter(a -> a == Action.VOTE).count());
    }
}
