/*
 * Supplies MySQL column type names for JSON, microsecond-precision DATETIME(6) timestamps and
 * booleans, plus the dialect's short name "mysql".
 */
package cloud.alvelor.base.flow.persistence.jdbc;

public final class MySqlDialect implements JdbcDialect {

    @Override
    public String jsonType() {
        return "JSON";
    }

    @Override
    public String timestampType() {
        return "DATETIME(6)";
    }

    @Override
    public String booleanType() {
        return "BOOLEAN";
    }

    @Override
    public String shortName() {
        return "mysql";
    }
}
