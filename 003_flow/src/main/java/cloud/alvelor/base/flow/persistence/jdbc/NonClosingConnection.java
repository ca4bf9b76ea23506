package cloud.alvelor.base.flow.persistence.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * A view of a transaction's connection whose {@code close()} does nothing
 * 事务连接的视图，其 {@code close()} 不做任何事
 *
 * <p>Every other call goes to the wrapped connection.</p>
 * <p>其余调用全部转给被包装的连接。</p>
 */
final class NonClosingConnection {

    private NonClosingConnection() {
    }

    static Connection wrap(Connection target) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                    // Only the no-argument close() is swallowed, so the connection stays open for
                    // the transaction that owns it.
                    if ("close".equals(method.getName()) && method.getParameterCount() == 0) {
                        return null;
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrow the underlying cause, not the reflection wrapper, so callers see
                        // the same exceptions as on the real connection.
                        throw e.getCause();
                    }
                });
    }
}
