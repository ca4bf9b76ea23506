-- Flow engine tables for MySQL / MariaDB; ${TABLE_PREFIX} is replaced by the repository's table prefix.

CREATE TABLE IF NOT EXISTS ${TABLE_PREFIX}definition (
    id            VARCHAR(64)  NOT NULL PRIMARY KEY,
    flow_key      VARCHAR(128) NOT NULL,
    version       INT          NOT NULL,
    name          VARCHAR(256) NOT NULL,
    dsl_json      JSON NOT NULL,
    status        VARCHAR(32)  NOT NULL,
    created_at    DATETIME(6) NOT NULL,
    created_by    VARCHAR(64),
    UNIQUE (flow_key, version)
);

CREATE TABLE IF NOT EXISTS ${TABLE_PREFIX}instance (
    id              VARCHAR(64)  NOT NULL PRIMARY KEY,
    definition_id   VARCHAR(64)  NOT NULL,
    flow_key        VARCHAR(128) NOT NULL,
    initiator_id    VARCHAR(64)  NOT NULL,
    current_step_id VARCHAR(64),
    status          VARCHAR(32)  NOT NULL,
    variables_json  JSON,
    addsign_depth   INT          NOT NULL DEFAULT 0,
    version         INT          NOT NULL DEFAULT 0,
    started_at      DATETIME(6) NOT NULL,
    ended_at        DATETIME(6)
);

CREATE TABLE IF NOT EXISTS ${TABLE_PREFIX}task (
    id          VARCHAR(64) NOT NULL PRIMARY KEY,
    instance_id VARCHAR(64) NOT NULL,
    step_id     VARCHAR(64) NOT NULL,
    assignee_id VARCHAR(64) NOT NULL,
    status      VARCHAR(32) NOT NULL,
    outcome     VARCHAR(32),
    version     INT         NOT NULL DEFAULT 0,
    created_at  DATETIME(6) NOT NULL,
    finished_at DATETIME(6)
);

CREATE TABLE IF NOT EXISTS ${TABLE_PREFIX}history (
    id          VARCHAR(64)   NOT NULL PRIMARY KEY,
    instance_id VARCHAR(64)   NOT NULL,
    task_id     VARCHAR(64),
    step_id     VARCHAR(64),
    action      VARCHAR(32)   NOT NULL,
    operator_id VARCHAR(64),
    comment     VARCHAR(2000),
    extra_json  JSON,
    created_at  DATETIME(6) NOT NULL
);

CREATE TABLE IF NOT EXISTS ${TABLE_PREFIX}vote_record (
    id       VARCHAR(64) NOT NULL PRIMARY KEY,
    task_id  VARCHAR(64) NOT NULL,
    voter_id VARCHAR(64) NOT NULL,
    opinion  VARCHAR(32) NOT NULL,
    voted_at DATETIME(6) NOT NULL,
    UNIQUE (task_id, voter_id)
);
