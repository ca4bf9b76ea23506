package cloud.alvelor.base.flow.persistence.jdbc;

import cloud.alvelor.base.flow.dsl.DslParser;
import cloud.alvelor.base.flow.exception.FlowDefinitionException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.exception.IllegalActionException;
import cloud.alvelor.base.flow.model.Action;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowInstance;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.model.HistoryRecord;
import cloud.alvelor.base.flow.model.InstanceStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.Task;
import cloud.alvelor.base.flow.model.TaskOutcome;
import cloud.alvelor.base.flow.model.TaskStatus;
import cloud.alvelor.base.flow.model.Transition;
import cloud.alvelor.base.flow.model.VoteOpinion;
import cloud.alvelor.base.flow.model.VoteRecord;
import cloud.alvelor.base.flow.persistence.FlowRepository;
import cloud.alvelor.base.json.spi.JsonProvider;
import cloud.alvelor.base.json.spi.JsonProviderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Reference JDBC implementation of {@link FlowRepository} using tables
 * under a configurable table prefix.  See {@link JdbcDialect} for the
 * dialect set.
 *
 * <h2>Construction</h2>
 * <pre>{@code
 * var repo = new JdbcFlowRepository(ds);                  // default prefix from
 *                                                          //   -Dopencode.base.flow.table-prefix or "flow_"
 * repo.initSchema();                                       // run the bundled DDL script
 * repo.runInTransaction(() -> {                            // multi-table writes
 *     repo.saveInstance(inst);
 *     repo.saveTask(task);
 *     repo.appendHistory(history);
 * });
 * }</pre>
 *
 * <h2>Thread safety</h2>
 * Outside a transaction each method borrows a fresh connection from the
 * backing DataSource via try-with-resources; inside a transaction all
 * methods reuse the thread-bound connection (see
 * {@link #runInTransaction(Runnable)}).
 *
 * <h2>Behaviour</h2>
 * {@code updateInstance}/{@code updateTask} return the number of updated
 * rows, i.e. 0 on optimistic-lock failure; {@code recordVote} rejects
 * duplicates.
 */
public final class JdbcFlowRepository implements FlowRepository {

    /** System property name used to override the default table prefix. */
    public static final String SYS_PROP_TABLE_PREFIX = "opencode.base.flow.table-prefix";

    /** Default table prefix (e.g. {@code flow_definition}). */
    public static final String DEFAULT_TABLE_PREFIX = "flow_";

    /* Pre-compiled placeholder used by the schema initialiser.  Every
     * ${TABLE_PREFIX} token is replaced by the configured prefix before
     * the script is shipped to the DB. */
    private static final Pattern PREFIX_TOKEN = Pattern.compile("\\$\\{TABLE_PREFIX\\}");

    /* Block-comment markers — stripped before splitting on ';' so a
     * stray semicolon inside a /* ... *\/ block cannot fragment the
     * statement list.  Line comments are dropped by the splitter when
     * they occupy their own line. */
    private static final Pattern BLOCK_COMMENT = Pattern.compile("(?s)/\\*.*?\\*/");

    private final DataSource dataSource;
    private final JdbcDialect dialect;
    private final SqlBuilder sql;
    private final String tablePrefix;
    private final JsonProvider json;

    /** JSON DSL → Steps / Transitions parser. */
    private final DslParser dslParser = new DslParser();

    /** Thread-bound connection used inside {@link #runInTransaction(Runnable)}. */
    private final ThreadLocal<Connection> txConnection = new ThreadLocal<>();

    /**
     * Stage marker — {@code true} only while a setup path runs
     * (constructor dialect probe and {@link #initSchema()}).  While it is
     * set, {@link SQLException}s are reported with
     * {@code CFG_INVALID_VALUE}; otherwise they are converted to
     * {@link FlowException} with {@code DB_ACCESS_FAILURE}.
     */
    private final ThreadLocal<Boolean> startupStage = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Creates a repository for the given DataSource using the default
     * table prefix ({@value #DEFAULT_TABLE_PREFIX}, or the value of the
     * system property {@value #SYS_PROP_TABLE_PREFIX}).
     */
    public JdbcFlowRepository(DataSource dataSource) {
        // The system property is read on every construction and is not cached.
        this(dataSource, System.getProperty(SYS_PROP_TABLE_PREFIX, DEFAULT_TABLE_PREFIX));
    }

    /**
     * Creates a repository for the given DataSource using a custom table
     * prefix.  The prefix is prepended verbatim to the table names.
     */
    public JdbcFlowRepository(DataSource dataSource, String tablePrefix) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.tablePrefix = tablePrefix;
        this.sql = new SqlBuilder(tablePrefix);
        // The constructor probes the dialect from the JDBC URL — flip the
        // startup stage flag so the wrap() helper recognises this as a
        // setup failure (CFG_INVALID_VALUE) instead of a
        // runtime DB_ACCESS_FAILURE.
        startupStage.set(Boolean.TRUE);
        // A connection is opened only to read the URL and is closed before detection returns, so
        // the DataSource must be reachable at construction time.
        try (Connection c = dataSource.getConnection()) {
            String url = c.getMetaData().getURL();
            this.dialect = JdbcDialect.detect(url);
        } catch (SQLException e) {
            // This failure is thrown directly rather than through wrap(), so it is
            // CFG_INVALID_VALUE whatever the flag says.
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "cannot detect dialect from data source", e);
        } finally {
            // Clearing the flag in finally means later calls from this thread report
            // DB_ACCESS_FAILURE again.
            startupStage.remove();
        }
        // The JSON provider is looked up only after dialect detection, so a failed probe throws
        // before any provider lookup.
        this.json = JsonProviderFactory.getProvider();
    }

    /* ==================================================================
     *  Schema management
     * ================================================================ */

    /**
     * Runs the per-dialect DDL script loaded from
     * {@code classpath:schema/V1__init_<shortName>.sql} after rewriting the
     * {@code ${TABLE_PREFIX}} placeholders to the configured prefix.
     *
     * @throws FlowException if the schema resource cannot be loaded or
     *                       a statement fails to execute
     */
    public void initSchema() {
        String resource = "schema/V1__init_" + dialect.shortName() + ".sql";
        String raw;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            // This exception is thrown inside the try, and the IOException handler below does not
            // catch it, so it keeps its own message.
            if (in == null) {
                throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                        "schema resource not found: " + resource);
            }
            // The script is always decoded as UTF-8, whatever the platform default charset is.
            raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "cannot load schema resource: " + resource, e);
        }
        // The prefix is used as a Matcher replacement string, so '$' and '\' in it are read as
        // group references and escapes rather than copied literally.
        String script = PREFIX_TOKEN.matcher(raw).replaceAll(tablePrefix);
        // The whole script runs in one transaction.  initSchema() is a
        // setup path; flip the startup stage so wrap() reports any
        // failure as CFG_INVALID_VALUE.
        startupStage.set(Boolean.TRUE);
        try {
            // wrap() also reports failures to acquire the connection, switch auto-commit or commit
            // the DDL. These come out as CFG_INVALID_VALUE because the flag stays set until the
            // finally block below.
            runInTransaction(() -> {
                // Inside runInTransaction, borrow() returns the non-closing wrapper. Closing it at
                // the end of this block leaves the transaction connection open for the commit that
                // follows.
                try (Connection c = borrow(); Statement st = c.createStatement()) {
                    for (String stmt : splitStatements(script)) {
                        String trimmed = stmt.trim();
                        // Whitespace-only pieces are skipped, such as the lone newline left after
                        // the last ';'.
                        if (trimmed.isEmpty()) continue;
                        st.execute(trimmed);
                    }
                } catch (SQLException e) {
                    throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                            "schema init failed for dialect=" + dialect.shortName(), e);
                }
            });
        } finally {
            startupStage.remove();
        }
    }

    /**
     * Splits a SQL script on ';' into individual statements, handling:
     * <ul>
     *   <li>lines whose first non-whitespace token is {@code --} — the
     *       whole line is dropped (a ';' inside it does not split)</li>
     *   <li>{@code /* ... * /} block comments — removed before splitting</li>
     *   <li>{@code '...'} string literals (with {@code ''} escape)
     *       so a ';' inside a literal does not split</li>
     * </ul>
     *
     * <p>This is a hand-rolled parser — scripts with dollar-quoted PG
     * bodies or Oracle {@code BEGIN ... END;} blocks are not supported.</p>
     *
     * @param script raw SQL script
     * @return statement list (not trimmed)
     */
    static List<String> splitStatements(String script) {
        // Strip block comments first — they may span multiple lines and
        // can hide ';' characters.
        String noBlock = BLOCK_COMMENT.matcher(script).replaceAll("");

        // Drop lines whose first non-whitespace token is '--'; inline
        // '--' comments after code are left in place.
        StringBuilder cleaned = new StringBuilder(noBlock.length());
        // Lines are split on '\n' only. A '\r' from CRLF input stays on the line, but trim()
        // removes it before the '--' test. Each kept line gets its '\n' back, so statements that
        // span lines keep their separators.
        for (String line : noBlock.split("\n")) {
            String t = line.trim();
            if (t.startsWith("--")) continue;
            cleaned.append(line).append('\n');
        }

        // Now scan the cleaned script; respect string literals when
        // splitting on ';'.
        String src = cleaned.toString();
        ArrayList<String> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        boolean inString = false;
        int n = src.length();
        // Example: "insert into t values('a;''b');" followed by "select 1" yields "insert into t
        // values('a;''b')" and "\nselect 1\n". The ';' inside the literal does not split, and the
        // doubled quote keeps the literal open.
        for (int i = 0; i < n; i++) {
            char c = src.charAt(i);
            // Inside a literal every character, ';' included, is copied unchanged. An unterminated
            // literal therefore absorbs the rest of the script into the last piece.
            if (inString) {
                buf.append(c);
                if (c == '\'') {
                    // Doubled-up '' inside a literal escapes the quote.
                    if (i + 1 < n && src.charAt(i + 1) == '\'') {
                        buf.append('\'');
                        i++;
                    } else {
                        inString = false;
                    }
                }
                continue;
            }
            if (c == '\'') {
                inString = true;
                buf.append(c);
                continue;
            }
            if (c == ';') {
                out.add(buf.toString());
                buf.setLength(0);
                continue;
            }
            buf.append(c);
        }
        // Text after the last ';' becomes a final piece, even if it holds only whitespace. Callers
        // must trim and skip such pieces.
        if (buf.length() > 0) out.add(buf.toString());
        return out;
    }

    /**
     * Returns the dialect detected at construction time. Mostly useful
     * for diagnostics and tests.
     */
    public JdbcDialect dialect() { return dialect; }

    /** Returns the configured table prefix (e.g. {@code "flow_"}). */
    public String tablePrefix() { return tablePrefix; }

    /* ==================================================================
     *  FlowDefinition
     * ================================================================ */

    @Override
    public FlowDefinition saveDefinition(FlowDefinition def) {
        Objects.requireNonNull(def, "def");
        // A null id fails here, before any connection is borrowed.
        Objects.requireNonNull(def.id(), "FlowDefinition.id");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.insertDefinition())) {
            ps.setString(1, def.id());
            ps.setString(2, def.flowKey());
            ps.setInt(3, def.version());
            ps.setString(4, def.name());
            ps.setString(5, def.dslJson());
            ps.setString(6, def.status().name());
            ps.setTimestamp(7, toTs(def.createdAt()));
            ps.setString(8, def.createdBy());
            ps.executeUpdate();
            return def;
        } catch (SQLException e) {
            throw wrap("saveDefinition", e);
        }
    }

    @Override
    public Optional<FlowDefinition> findDefinitionById(String id) {
        // A null id returns empty without borrowing a connection.
        if (id == null) return Optional.empty();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectDefinitionById())) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // If the query yields several rows, only the first is returned.
                return rs.next() ? Optional.of(readDefinition(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw wrap("findDefinitionById", e);
        }
    }

    @Override
    public Optional<FlowDefinition> findActiveDefinition(String flowKey) {
        if (flowKey == null) return Optional.empty();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectActiveDefinitionByKey())) {
            ps.setString(1, flowKey);
            ps.setString(2, FlowStatus.ACTIVE.name());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readDefinition(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw wrap("findActiveDefinition", e);
        }
    }

    @Override
    public List<FlowDefinition> findDefinitionVersions(String flowKey) {
        if (flowKey == null) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectDefinitionsByKey())) {
            ps.setString(1, flowKey);
            try (ResultSet rs = ps.executeQuery()) {
                List<FlowDefinition> out = new ArrayList<>();
                while (rs.next()) out.add(readDefinition(rs));
                // The returned list is unmodifiable and keeps the row order of the query.
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findDefinitionVersions", e);
        }
    }

    @Override
    public void updateDefinitionStatus(String id, FlowStatus newStatus) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(newStatus, "newStatus");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.updateDefinitionStatus())) {
            ps.setString(1, newStatus.name());
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("updateDefinitionStatus", e);
        }
    }

    private FlowDefinition readDefinition(ResultSet rs) throws SQLException {
        String id = rs.getString("id");
        String flowKey = rs.getString("flow_key");
        int version = rs.getInt("version");
        String name = rs.getString("name");
        String dslJson = rs.getString("dsl_json");
        // Enum.valueOf throws on a NULL or unknown status, so such a row fails the whole read
        // instead of mapping to a default.
        FlowStatus status = FlowStatus.valueOf(rs.getString("status"));
        Instant createdAt = toInstant(rs.getTimestamp("created_at"));
        String createdBy = rs.getString("created_by");

        // Persisted rows store the raw JSON DSL; the FlowDefinition record
        // carries the parsed (steps, transitions) pair, so the DSL is
        // parsed here.
        //
        // A NULL / blank / "{}" dsl_json is treated as the empty DSL
        // (no steps, no transitions) and the parser is skipped.
        List<Step> steps;
        List<Transition> transitions;
        String dslTrimmed = (dslJson == null) ? "" : dslJson.trim();
        // Only an exact "{}" after trimming counts as empty. "{ }" with an inner space goes to the
        // parser.
        if (dslTrimmed.isEmpty() || "{}".equals(dslTrimmed)) {
            steps = List.of();
            transitions = List.of();
        } else {
            try {
                // The untrimmed text is parsed. Only the parsed steps and transitions are kept,
                // and every other field comes from the row.
                FlowDefinition parsed = dslParser.parse(dslJson);
                steps = parsed.steps();
                transitions = parsed.transitions();
            } catch (RuntimeException ex) {
                // Bad DSL on the persist path is reported as a flow definition problem.
                throw new FlowDefinitionException(FlowErrorCode.DSL_INVALID.code(),
                        "definition dsl unparsable: " + id, ex);
            }
        }

        // dslJson is kept exactly as stored, including NULL.
        return new FlowDefinition(id, flowKey, version, name, dslJson,
                status, steps, transitions, createdAt, createdBy);
    }

    /* ==================================================================
     *  FlowInstance
     * ================================================================ */

    @Override
    public FlowInstance saveInstance(FlowInstance inst) {
        Objects.requireNonNull(inst, "inst");
        Objects.requireNonNull(inst.id(), "FlowInstance.id");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.insertInstance())) {
            ps.setString(1, inst.id());
            ps.setString(2, inst.definitionId());
            ps.setString(3, inst.flowKey());
            ps.setString(4, inst.initiatorId());
            ps.setString(5, inst.currentStepId());
            ps.setString(6, inst.status().name());
            ps.setString(7, mapToJson(inst.variables()));
            ps.setInt(8, inst.addsignDepth());
            ps.setInt(9, inst.lockVersion());
            ps.setTimestamp(10, toTs(inst.startedAt()));
            ps.setTimestamp(11, toTs(inst.endedAt()));
            ps.executeUpdate();
            return inst;
        } catch (SQLException e) {
            throw wrap("saveInstance", e);
        }
    }

    @Override
    public Optional<FlowInstance> findInstanceById(String id) {
        if (id == null) return Optional.empty();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectInstanceById())) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readInstance(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw wrap("findInstanceById", e);
        }
    }

    @Override
    public List<FlowInstance> findInstancesByInitiator(String userId, int page, int size) {
        // A null user, a non-positive size or a negative page returns an empty list without
        // touching the database.
        if (userId == null || size <= 0 || page < 0) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectInstancesByInitiatorPaged())) {
            ps.setString(1, userId);
            // Parameter indexes must follow the placeholders of selectInstancesByInitiatorPaged():
            // the limit is at 2 and the offset at 3.
            ps.setInt(2, size);
            ps.setLong(3, boundedOffset(page, size));
            try (ResultSet rs = ps.executeQuery()) {
                List<FlowInstance> out = new ArrayList<>();
                while (rs.next()) out.add(readInstance(rs));
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findInstancesByInitiator", e);
        }
    }

    @Override
    public int updateInstance(FlowInstance inst) {
        Objects.requireNonNull(inst, "inst");
        Objects.requireNonNull(inst.id(), "FlowInstance.id");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.updateInstanceOptimistic())) {
            ps.setString(1, inst.definitionId());
            ps.setString(2, inst.flowKey());
            ps.setString(3, inst.initiatorId());
            ps.setString(4, inst.currentStepId());
            ps.setString(5, inst.status().name());
            ps.setString(6, mapToJson(inst.variables()));
            ps.setInt(7, inst.addsignDepth());
            ps.setTimestamp(8, toTs(inst.startedAt()));
            ps.setTimestamp(9, toTs(inst.endedAt()));
            // The id and the expected lockVersion are bound last. The version is only compared
            // here and is not among the bound new values. A stale version matches no row, so the
            // method returns 0.
            ps.setString(10, inst.id());
            ps.setInt(11, inst.lockVersion());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("updateInstance", e);
        }
    }

    @Override
    public int casIncrementAddsignDepth(String instanceId, int expectedVersion, int maxDepth) {
        Objects.requireNonNull(instanceId, "instanceId");
        // A non-positive limit returns 0 without a query, the same result as a lost
        // compare-and-set.
        if (maxDepth <= 0) return 0;
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.casIncrementAddsignDepth())) {
            ps.setString(1, instanceId);
            ps.setInt(2, expectedVersion);
            ps.setInt(3, maxDepth);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("casIncrementAddsignDepth", e);
        }
    }

    /**
     * The variables column goes through jsonToMap. NULL or blank gives an empty map, and a
     * non-object payload throws DSL_INVALID.
     */
    private FlowInstance readInstance(ResultSet rs) throws SQLException {
        return new FlowInstance(
                rs.getString("id"),
                rs.getString("definition_id"),
                rs.getString("flow_key"),
                rs.getString("initiator_id"),
                rs.getString("current_step_id"),
                InstanceStatus.valueOf(rs.getString("status")),
                jsonToMap(rs.getString("variables_json")),
                rs.getInt("addsign_depth"),
                rs.getInt("version"),   // FlowInstance.lockVersion == SQL 'version'
                toInstant(rs.getTimestamp("started_at")),
                toInstant(rs.getTimestamp("ended_at")));
    }

    /* ==================================================================
     *  Task
     * ================================================================ */

    @Override
    public Task saveTask(Task task) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(task.id(), "Task.id");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.insertTask())) {
            ps.setString(1, task.id());
            ps.setString(2, task.instanceId());
            ps.setString(3, task.stepId());
            ps.setString(4, task.assigneeId());
            ps.setString(5, task.status().name());
            // A null outcome is stored as NULL, and readTask maps NULL back to null.
            ps.setString(6, task.outcome() == null ? null : task.outcome().name());
            ps.setInt(7, task.lockVersion());
            ps.setTimestamp(8, toTs(task.createdAt()));
            ps.setTimestamp(9, toTs(task.finishedAt()));
            ps.executeUpdate();
            return task;
        } catch (SQLException e) {
            throw wrap("saveTask", e);
        }
    }

    @Override
    public Optional<Task> findTaskById(String id) {
        if (id == null) return Optional.empty();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectTaskById())) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readTask(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw wrap("findTaskById", e);
        }
    }

    @Override
    public List<Task> findTasksByInstanceAndStatus(String instanceId, TaskStatus status) {
        if (instanceId == null || status == null) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectTasksByInstanceAndStatus())) {
            ps.setString(1, instanceId);
            ps.setString(2, status.name());
            try (ResultSet rs = ps.executeQuery()) {
                List<Task> out = new ArrayList<>();
                while (rs.next()) out.add(readTask(rs));
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findTasksByInstanceAndStatus", e);
        }
    }

    @Override
    public List<Task> findTasksByInstance(String instanceId) {
        if (instanceId == null) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectTasksByInstance())) {
            ps.setString(1, instanceId);
            try (ResultSet rs = ps.executeQuery()) {
                List<Task> out = new ArrayList<>();
                while (rs.next()) out.add(readTask(rs));
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findTasksByInstance", e);
        }
    }

    @Override
    public List<Task> findTodoByUser(String userId, int page, int size) {
        if (userId == null || size <= 0 || page < 0) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectTodoByUserPaged())) {
            ps.setString(1, userId);
            ps.setString(2, TaskStatus.PENDING.name());
            ps.setInt(3, size);
            ps.setLong(4, boundedOffset(page, size));
            try (ResultSet rs = ps.executeQuery()) {
                List<Task> out = new ArrayList<>();
                while (rs.next()) out.add(readTask(rs));
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findTodoByUser", e);
        }
    }

    @Override
    public int updateTask(Task task) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(task.id(), "Task.id");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.updateTaskOptimistic())) {
            ps.setString(1, task.instanceId());
            ps.setString(2, task.stepId());
            ps.setString(3, task.assigneeId());
            ps.setString(4, task.status().name());
            ps.setString(5, task.outcome() == null ? null : task.outcome().name());
            ps.setTimestamp(6, toTs(task.createdAt()));
            ps.setTimestamp(7, toTs(task.finishedAt()));
            ps.setString(8, task.id());
            // As in updateInstance, the id and expected version come last, and a stale version
            // updates 0 rows.
            ps.setInt(9, task.lockVersion());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("updateTask", e);
        }
    }

    @Override
    public int cancelOtherPendingTasks(String instanceId, String stepId, String exceptTaskId) {
        Objects.requireNonNull(instanceId, "instanceId");
        Objects.requireNonNull(stepId, "stepId");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.cancelOtherPendingTasks())) {
            ps.setString(1, TaskStatus.CANCELED.name());
            // The finish time comes from the JVM clock, not the database, and is the same for
            // every row canceled by this call.
            ps.setTimestamp(2, toTs(Instant.now()));
            ps.setString(3, instanceId);
            ps.setString(4, stepId);
            ps.setString(5, TaskStatus.PENDING.name());
            // Bind an empty string instead of NULL when exceptTaskId is null, so
            // no task is excluded and every PENDING sibling is canceled.
            ps.setString(6, exceptTaskId == null ? "" : exceptTaskId);
            // Returns the number of rows changed, which is 0 when no PENDING sibling matches.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("cancelOtherPendingTasks", e);
        }
    }

    @Override
    public int cancelAllTasksForStep(String instanceId, String stepId) {
        Objects.requireNonNull(instanceId, "instanceId");
        Objects.requireNonNull(stepId, "stepId");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.cancelAllTasksForStep())) {
            ps.setString(1, TaskStatus.CANCELED.name());
            ps.setTimestamp(2, toTs(Instant.now()));
            ps.setString(3, instanceId);
            ps.setString(4, stepId);
            // CANCELED is bound a second time at index 5 for the statement's condition, separate
            // from the new status at index 1.
            ps.setString(5, TaskStatus.CANCELED.name());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("cancelAllTasksForStep", e);
        }
    }

    private Task readTask(ResultSet rs) throws SQLException {
        String outcomeStr = rs.getString("outcome");
        return new Task(
                rs.getString("id"),
                rs.getString("instance_id"),
                rs.getString("step_id"),
                rs.getString("assignee_id"),
                TaskStatus.valueOf(rs.getString("status")),
                outcomeStr == null ? null : TaskOutcome.valueOf(outcomeStr),
                rs.getInt("version"),
                toInstant(rs.getTimestamp("created_at")),
                toInstant(rs.getTimestamp("finished_at")));
    }

    /* ==================================================================
     *  HistoryRecord
     * ================================================================ */

    @Override
    public void appendHistory(HistoryRecord record) {
        Objects.requireNonNull(record, "record");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.insertHistory())) {
            // A missing id is replaced by a random UUID and a missing createdAt by the current
            // time. The passed record is not changed, and the generated values are not returned.
            ps.setString(1, record.id() == null ? UUID.randomUUID().toString() : record.id());
            ps.setString(2, record.instanceId());
            ps.setString(3, record.taskId());
            ps.setString(4, record.stepId());
            ps.setString(5, record.action().name());
            ps.setString(6, record.operatorId());
            ps.setString(7, record.comment());
            ps.setString(8, record.extraJson());
            ps.setTimestamp(9, toTs(record.createdAt() == null ? Instant.now() : record.createdAt()));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw wrap("appendHistory", e);
        }
    }

    @Override
    public List<HistoryRecord> findHistoryByInstance(String instanceId) {
        if (instanceId == null) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectHistoryByInstance())) {
            ps.setString(1, instanceId);
            try (ResultSet rs = ps.executeQuery()) {
                List<HistoryRecord> out = new ArrayList<>();
                while (rs.next()) out.add(readHistory(rs));
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findHistoryByInstance", e);
        }
    }

    @Override
    public List<HistoryRecord> findHistoryByUser(String userId, int page, int size) {
        if (userId == null || size <= 0 || page < 0) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectHistoryByUserPaged())) {
            ps.setString(1, userId);
            ps.setInt(2, size);
            ps.setLong(3, boundedOffset(page, size));
            try (ResultSet rs = ps.executeQuery()) {
                List<HistoryRecord> out = new ArrayList<>();
                while (rs.next()) out.add(readHistory(rs));
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findHistoryByUser", e);
        }
    }

    @Override
    public Optional<HistoryRecord> findHistoryByTaskId(String taskId) {
        if (taskId == null) return Optional.empty();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectHistoryByTaskId())) {
            ps.setString(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Optional.of(readHistory(rs)) : Optional.empty();
            }
        } catch (SQLException e) {
            throw wrap("findHistoryByTaskId", e);
        }
    }

    private HistoryRecord readHistory(ResultSet rs) throws SQLException {
        return new HistoryRecord(
                rs.getString("id"),
                rs.getString("instance_id"),
                rs.getString("task_id"),
                rs.getString("step_id"),
                Action.valueOf(rs.getString("action")),
                rs.getString("operator_id"),
                rs.getString("comment"),
                rs.getString("extra_json"),
                toInstant(rs.getTimestamp("created_at")));
    }

    /* ==================================================================
     *  VoteRecord
     * ================================================================ */

    @Override
    public void recordVote(String taskId, String voterId, VoteOpinion opinion) {
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(voterId, "voterId");
        Objects.requireNonNull(opinion, "opinion");
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.insertVoteRecord())) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, taskId);
            ps.setString(3, voterId);
            ps.setString(4, opinion.name());
            ps.setTimestamp(5, toTs(Instant.now()));
            ps.executeUpdate();
        } catch (SQLIntegrityConstraintViolationException dup) {
            throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(), "duplicate vote: task=" + taskId + ", voter=" + voterId, dup);
        } catch (SQLException e) {
            // Some JDBC drivers report a duplicate as a generic SQLException with
            // unique-violation SQLState — map that to the same domain exception.
            String state = e.getSQLState();
            // 23505 is the unique-violation state and 23000 the integrity-constraint state. Both
            // map to the same ACT_NOT_ALLOWED error as the typed exception above.
            if ("23505".equals(state) || "23000".equals(state)) {
                throw new IllegalActionException(FlowErrorCode.ACT_NOT_ALLOWED.code(), "duplicate vote for task / voter", e);
            }
            throw wrap("recordVote", e);
        }
    }

    @Override
    public List<VoteRecord> findVotesByTask(String taskId) {
        if (taskId == null) return List.of();
        try (Connection c = borrow();
             PreparedStatement ps = c.prepareStatement(sql.selectVotesByTask())) {
            ps.setString(1, taskId);
            try (ResultSet rs = ps.executeQuery()) {
                List<VoteRecord> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(new VoteRecord(
                            rs.getString("id"),
                            rs.getString("task_id"),
                            rs.getString("voter_id"),
                            VoteOpinion.valueOf(rs.getString("opinion")),
                            toInstant(rs.getTimestamp("voted_at"))));
                }
                return List.copyOf(out);
            }
        } catch (SQLException e) {
            throw wrap("findVotesByTask", e);
        }
    }

    /* ==================================================================
     *  Helpers
     * ================================================================ */

    private static Timestamp toTs(Instant i) {
        return i == null ? null : Timestamp.from(i);
    }

    private static Instant toInstant(Timestamp ts) {
        return ts == null ? null : ts.toInstant();
    }

    private String mapToJson(Map<String, Object> map) {
        // Null and empty maps are both stored as NULL, never as "{}". jsonToMap reads NULL back as
        // an empty map, so an empty map round-trips.
        if (map == null || map.isEmpty()) return null;
        try {
            return json.toJson(map);
        } catch (RuntimeException ex) {
            // Serialization failures reuse DSL_INVALID, the same code jsonToMap uses for
            // unreadable stored variables.
            throw new FlowException(FlowErrorCode.DSL_INVALID.code(),
                    "variables json serialization failed", ex);
        }
    }

    private Map<String, Object> jsonToMap(String raw) {
        // NULL and blank are treated as the empty variable map.
        if (raw == null || raw.isBlank()) return Map.of();
        try {
            Object parsed = json.fromJson(raw, Object.class);
            // Top-level JSON must be an object — a scalar ("abc" / 42) or an array
            // is treated as corruption rather than coerced silently.
            if (!(parsed instanceof Map<?, ?> m)) {
                throw new FlowException(FlowErrorCode.DSL_INVALID.code(),
                        "variables json is not an object: " + truncate(raw));
            }
            // A JSON null value reads as an absent variable: FlowInstance holds no null values.
            Map<String, Object> out = new LinkedHashMap<>(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Null values must be dropped before the copy because Map.copyOf rejects null
                // values. Non-string keys are stored under String.valueOf(key).
                if (e.getValue() != null) out.put(String.valueOf(e.getKey()), e.getValue());
            }
            // Map.copyOf gives an immutable map and does not keep the LinkedHashMap's insertion
            // order.
            return Map.copyOf(out);
        } catch (FlowException fe) {
            throw fe;
        } catch (RuntimeException ex) {
            // Surface corrupted JSON as a FlowException so callers get a typed
            // diagnostic instead of the underlying provider exception.
            throw new FlowException(FlowErrorCode.DSL_INVALID.code(),
                    "variables json corrupt: " + truncate(raw), ex);
        }
    }

    /** Truncates a string to at most 80 characters for exception messages. */
    private static String truncate(String s) {
        if (s == null) return "";
        // Example: a 200-character payload becomes its first 80 characters plus "...", 83
        // characters in all.
        return s.length() <= 80 ? s : s.substring(0, 80) + "...";
    }

    /**
     * Returns a connection for the caller — the thread-bound transactional
     * connection if {@link #runInTransaction(Runnable)} is active, or a
     * fresh connection from the DataSource otherwise.  The transactional
     * path hands out a non-closing wrapper so the caller's
     * try-with-resources does NOT close the bound connection.
     */
    private Connection borrow() throws SQLException {
        Connection bound = txConnection.get();
        if (bound != null) {
            return NonClosingConnection.wrap(bound);
        }
        return dataSource.getConnection();
    }

    @Override
    public void runInTransaction(Runnable action) {
        Objects.requireNonNull(action, "action must not be null");
        // Nested call — share the outer connection and leave the outer
        // commit / rollback decision to whoever started the transaction.
        if (txConnection.get() != null) {
            action.run();
            return;
        }

        Connection c;
        try {
            c = dataSource.getConnection();
        } catch (SQLException e) {
            throw wrap("runInTransaction.acquire", e);
        }

        boolean previousAutoCommit;
        try {
            previousAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
        } catch (SQLException e) {
            // If auto-commit cannot be read or switched off, the connection is put back into
            // auto-commit and closed before the error propagates. No thread binding has been set
            // at this point.
            try { c.setAutoCommit(true); } catch (SQLException ignored) { /* best effort */ }
            try { c.close(); } catch (SQLException ignored) { /* best effort */ }
            throw wrap("runInTransaction.setAutoCommit", e);
        }

        // From here until the finally block, every borrow() on this thread returns a wrapper
        // around c.
        txConnection.set(c);
        try {
            action.run();
            try {
                c.commit();
            } catch (SQLException e) {
                throw wrap("runInTransaction.commit", e);
            }
        } catch (RuntimeException re) {
            try { c.rollback(); } catch (SQLException ignored) { /* primary cause wins */ }
            throw re;
        } finally {
            // The binding is removed before the connection is closed, so a later call on this
            // thread borrows a fresh connection instead of reusing the closed one.
            txConnection.remove();
            // Auto-commit is restored before close so that a pooled connection goes back in the
            // mode it was handed out in.
            try { c.setAutoCommit(previousAutoCommit); } catch (SQLException ignored) { /* best effort */ }
            try { c.close(); } catch (SQLException ignored) { /* best effort */ }
        }
    }

    /**
     * Wraps an {@link SQLException} in a {@link FlowException} that
     * distinguishes setup-time failures (schema load, dialect detection —
     * {@code CFG_INVALID_VALUE}) from runtime DB-access failures
     * ({@code DB_ACCESS_FAILURE}).
     *
     * <p>A failure counts as setup-time when the {@link #startupStage}
     * flag is set (the constructor and {@link #initSchema()} set it for
     * the duration of their critical sections) or when the operation name
     * contains {@code init}, {@code detect} or {@code getMetaData}.</p>
     */
    private FlowException wrap(String op, SQLException e) {
        // The op test is a case-sensitive substring match. Any operation name containing "init",
        // "detect" or "getMetaData" is reported as a setup failure even when the flag is off.
        if (Boolean.TRUE.equals(startupStage.get())
                || op.contains("init") || op.contains("detect") || op.contains("getMetaData")) {
            return new FlowException(
                    FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "jdbc " + op + " failed", e);
        }
        return new FlowException(
                FlowErrorCode.DB_ACCESS_FAILURE.code(),
                "jdbc " + op + " failed", e);
    }

    /**
     * Computes the SQL OFFSET for a paginated query without overflowing
     * {@code int} when callers pass large {@code page * size} values.
     * The result is computed as {@code long} and clamped so it never
     * exceeds {@code 1_000_000_000L}; negative page or size values are
     * treated as 0.
     */
    private static long boundedOffset(int page, int size) {
        long p = Math.max(0, page);
        long s = Math.max(0, size);
        // Both factors are non-negative ints, so the long product cannot overflow. Example: page 3
        // and size 20 give 60, while page 50_000 and size 50_000 give 2_500_000_000, which is
        // clamped to 1_000_000_000.
        long off = p * s;
        if (off < 0L || off > 1_000_000_000L) {
            return 1_000_000_000L;
        }
        return off;
    }
}
