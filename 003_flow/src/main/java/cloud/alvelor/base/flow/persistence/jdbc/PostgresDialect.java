/*
 * Supplies PostgreSQL column types: JSONB for JSON, microsecond timestamps with time zone and
 * native booleans, with short name "postgres".
 */
package cloud.alvelor.base.flow.persistence.jdbc;

public final class PostgresDialect implements JdbcDialect {

    @Override
    public String jsonType() {
        return "JSONB";
    }

    @Override
    public String timestampType() {
        return "TIMESTAMP(6) WITH TIME ZONE";
    }

    @Override
    public String booleanType() {
        return "BOOLEAN";
    }

    @Override
    public String shortName() {
        return "postgres";
    }
}
