/*
 * Produces the SQL text for the JDBC repository and puts a validated table prefix before every
 * table name. Each method builds a fresh string whose ? placeholders the caller binds in order of
 * appearance. Instance and task updates are optimistic: they bump the version column and match the
 * expected old version, so a stale caller changes zero rows. Paged variants append LIMIT and
 * OFFSET to the unpaged query, with limit bound before offset.
 */
package cloud.alvelor.base.flow.persistence.jdbc;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;

import java.util.Objects;
import java.util.regex.Pattern;

final class SqlBuilder {

    private final String prefix;

    SqlBuilder(String tablePrefix) {
        // A null or malformed prefix fails construction with a configuration error rather than a
        // NullPointerException.
        if (tablePrefix == null || !PREFIX_PATTERN.matcher(tablePrefix).matches()) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                "invalid table-prefix: " + tablePrefix);
        }
        this.prefix = tablePrefix;
    }

    /**
     * Allows one to 32 characters, starting with a letter or underscore and followed by letters,
     * digits or underscores; "flow_" passes, while "1flow" or anything with spaces or quotes
     * fails.
     */
    static final Pattern PREFIX_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]{0,31}$");

    String prefix() {
        return prefix;
    }

    /**
     * The suffix must pass the same pattern, so "flow_" plus "vote_record" gives
     * "flow_vote_record"; a combined name can reach 64 characters.
     */
    String table(String suffix) {
        Objects.requireNonNull(suffix, "suffix must not be null");
        if (!PREFIX_PATTERN.matcher(suffix).matches()) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                "invalid table suffix: " + suffix);
        }
        return prefix + suffix;
    }


    String selectDefinitionById() {
        return "SELECT id, flow_key, version, name, dsl_json, status, created_at, created_by"
            + " FROM " + table("definition") + " WHERE id = ?";
    }

    /**
     * Descending version order puts the newest definition with the given key and status first.
     */
    String selectActiveDefinitionByKey() {
        return "SELECT id, flow_key, version, name, dsl_json, status, created_at, created_by"
            + " FROM " + table("definition") + " WHERE flow_key = ? AND status = ?"
            + " ORDER BY version DESC";
    }

    String selectDefinitionsByKey() {
        return "SELECT id, flow_key, version, name, dsl_json, status, created_at, created_by"
            + " FROM " + table("definition") + " WHERE flow_key = ? ORDER BY version ASC";
    }

    String insertDefinition() {
        return "INSERT INTO " + table("definition")
            + " (id, flow_key, version, name, dsl_json, status, created_at, created_by)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    String updateDefinitionStatus() {
        return "UPDATE " + table("definition") + " SET status = ? WHERE id = ?";
    }


    String selectInstanceById() {
        return "SELECT id, definition_id, flow_key, initiator_id, current_step_id, status,"
            + " variables_json, addsign_depth, version, started_at, ended_at"
            + " FROM " + table("instance") + " WHERE id = ?";
    }

    String selectInstancesByInitiator() {
        return "SELECT id, definition_id, flow_key, initiator_id, current_step_id, status,"
            + " variables_json, addsign_depth, version, started_at, ended_at"
            + " FROM " + table("instance") + " WHERE initiator_id = ?"
            + " ORDER BY started_at DESC";
    }

    String selectInstancesByInitiatorPaged() {
        return selectInstancesByInitiator() + " LIMIT ? OFFSET ?";
    }

    String insertInstance() {
        return "INSERT INTO " + table("instance")
            + " (id, definition_id, flow_key, initiator_id, current_step_id, status,"
            + " variables_json, addsign_depth, version, started_at, ended_at)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Takes eleven placeholders: nine new column values, then the id and the expected version; a
     * version mismatch leaves the row unchanged.
     */
    String updateInstanceOptimistic() {
        return "UPDATE " + table("instance")
            + " SET definition_id = ?, flow_key = ?, initiator_id = ?,"
            + " current_step_id = ?, status = ?, variables_json = ?,"
            + " addsign_depth = ?, version = version + 1,"
            + " started_at = ?, ended_at = ?"
            + " WHERE id = ? AND version = ?";
    }

    /**
     * Binds the id, the expected version and the maximum depth; with a maximum of 3, depth 2
     * becomes 3, while depth 3 changes nothing.
     */
    String casIncrementAddsignDepth() {
        return "UPDATE " + table("instance")
            + " SET addsign_depth = addsign_depth + 1, version = version + 1"
            + " WHERE id = ? AND version = ? AND addsign_depth < ?";
    }


    String selectTaskById() {
        return "SELECT id, instance_id, step_id, assignee_id, status, outcome,"
            + " version, created_at, finished_at FROM " + table("task") + " WHERE id = ?";
    }

    String selectTasksByInstance() {
        return "SELECT id, instance_id, step_id, assignee_id, status, outcome,"
            + " version, created_at, finished_at FROM " + table("task")
            + " WHERE instance_id = ? ORDER BY created_at ASC";
    }

    String selectTasksByInstanceAndStatus() {
        return "SELECT id, instance_id, step_id, assignee_id, status, outcome,"
            + " version, created_at, finished_at FROM " + table("task")
            + " WHERE instance_id = ? AND status = ? ORDER BY created_at ASC";
    }

    String selectTodoByUser() {
        return "SELECT id, instance_id, step_id, assignee_id, status, outcome,"
            + " version, created_at, finished_at FROM " + table("task")
            + " WHERE assignee_id = ? AND status = ?"
            + " ORDER BY created_at ASC";
    }

    String selectTodoByUserPaged() {
        return selectTodoByUser() + " LIMIT ? OFFSET ?";
    }

    String insertTask() {
        return "INSERT INTO " + table("task")
            + " (id, instance_id, step_id, assignee_id, status, outcome,"
            + " version, created_at, finished_at)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Takes nine placeholders, ending with the id and the expected version; a stale version
     * updates no row.
     */
    String updateTaskOptimistic() {
        return "UPDATE " + table("task")
            + " SET instance_id = ?, step_id = ?, assignee_id = ?, status = ?,"
            + " outcome = ?, version = version + 1,"
            + " created_at = ?, finished_at = ?"
            + " WHERE id = ? AND version = ?";
    }

    /**
     * Binds the new status, finish time, instance, step, the status to match and the one task id
     * to leave alone.
     */
    String cancelOtherPendingTasks() {
        return "UPDATE " + table("task")
            + " SET status = ?, finished_at = ?, version = version + 1"
            + " WHERE instance_id = ? AND step_id = ?"
            + " AND status = ? AND id <> ?";
    }

    /**
     * Unlike cancelOtherPendingTasks, this touches every task of the step whose status differs
     * from the last bound value.
     */
    String cancelAllTasksForStep() {
        return "UPDATE " + table("task")
            + " SET status = ?, finished_at = ?, version = version + 1"
            + " WHERE instance_id = ? AND step_id = ?"
            + " AND status <> ?";
    }


    String insertHistory() {
        return "INSERT INTO " + table("history")
            + " (id, instance_id, task_id, step_id, action, operator_id,"
            + " comment, extra_json, created_at)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Ties on created_at are broken by id, so records with equal timestamps come back in a stable
     * order.
     */
    String selectHistoryByInstance() {
        return "SELECT id, instance_id, task_id, step_id, action, operator_id,"
            + " comment, extra_json, created_at FROM " + table("history")
            + " WHERE instance_id = ? ORDER BY created_at ASC, id ASC";
    }

    String selectHistoryByUser() {
        return "SELECT id, instance_id, task_id, step_id, action, operator_id,"
            + " comment, extra_json, created_at FROM " + table("history")
            + " WHERE operator_id = ?"
            + " ORDER BY created_at DESC, id DESC";
    }

    String selectHistoryByUserPaged() {
        return selectHistoryByUser() + " LIMIT ? OFFSET ?";
    }

    /**
     * Returns at most the earliest record for the task.
     */
    String selectHistoryByTaskId() {
        return "SELECT id, instance_id, task_id, step_id, action, operator_id,"
            + " comment, extra_json, created_at FROM " + table("history")
            + " WHERE task_id = ?"
            + " ORDER BY created_at ASC LIMIT 1";
    }


    String insertVoteRecord() {
        return "INSERT INTO " + table("vote_record")
            + " (id, task_id, voter_id, opinion, voted_at) VALUES (?, ?, ?, ?, ?)";
    }

    /**
     * Returns votes in the order they were cast.
     */
    String selectVotesByTask() {
        return "SELECT id, task_id, voter_id, opinion, voted_at FROM "
            + table("vote_record") + " WHERE task_id = ? ORDER BY voted_at ASC";
    }
}
