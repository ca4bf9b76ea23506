package cloud.alvelor.base.flow.spi;

/**
 * Strategy to obtain the currently authenticated user ID (e.g. from a
 * request context or a {@code ThreadLocal}).
 */
@FunctionalInterface
public interface CurrentUserProvider {

    /**
     * A provider that always answers {@code null}.
     */
    CurrentUserProvider NO_OP = () -> null;

    /**
     * The current user's ID, or {@code null} when there is no authenticated
     * user.
     *
     * @return the actor user ID, or null
     */
    String currentUserId();
}
