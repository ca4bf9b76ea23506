/*
 * Chooses the column-type dialect for a database from its JDBC URL; the interface is sealed to the
 * MySQL, PostgreSQL and H2 implementations.
 */
package cloud.alvelor.base.flow.persistence.jdbc;

import java.util.Objects;

public sealed interface JdbcDialect permits MySqlDialect, PostgresDialect, H2Dialect {

    String jsonType();

    String timestampType();

    String booleanType();

    String shortName();

    static JdbcDialect detect(String jdbcUrl) {
        Objects.requireNonNull(jdbcUrl, "jdbcUrl must not be null");
        // The prefix checks are case-sensitive, and MariaDB URLs share the MySQL dialect.
        if (jdbcUrl.startsWith("jdbc:mysql:") || jdbcUrl.startsWith("jdbc:mariadb:")) {
            return new MySqlDialect();
        }
        if (jdbcUrl.startsWith("jdbc:postgresql:")) {
            return new PostgresDialect();
        }
        if (jdbcUrl.startsWith("jdbc:h2:")) {
            return new H2Dialect();
        }
        throw new IllegalArgumentException("unsupported jdbc url: " + maskJdbcUrl(jdbcUrl));
    }

    // Keeps only the "jdbc:<vendor>:" part so hosts and credentials never reach messages.
    static String maskJdbcUrl(String jdbcUrl) {
        int firstColon = jdbcUrl.indexOf(':');
        // A string with no colon reveals nothing; with a single colon, only the part up to it is
        // kept.
        if (firstColon < 0) {
            return "***";
        }
        int secondColon = jdbcUrl.indexOf(':', firstColon + 1);
        if (secondColon < 0) {
            return jdbcUrl.substring(0, firstColon + 1) + "***";
        }
        return jdbcUrl.substring(0, secondColon + 1) + "***";
    }
}
