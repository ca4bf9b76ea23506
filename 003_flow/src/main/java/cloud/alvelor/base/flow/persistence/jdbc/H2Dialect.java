/*
 * Supplies H2 column types for the schema: CLOB for JSON, microsecond timestamps and native
 * booleans, with short name "h2".
 */
package cloud.alvelor.base.flow.persistence.jdbc;

public final class H2Dialect implements JdbcDialect {

    @Override
    public String jsonType() {
        return "CLOB";
    }

    @Override
    public String timestampType() {
        return "TIMESTAMP(6)";
    }

    @Override
    public String booleanType() {
        return "BOOLEAN";
    }

    @Override
    public String shortName() {
        return "h2";
    }
}
