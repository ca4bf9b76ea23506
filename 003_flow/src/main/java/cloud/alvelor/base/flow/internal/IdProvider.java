package cloud.alvelor.base.flow.internal;

import java.util.UUID;

/**
 * Provides unique IDs for history records.
 *
 * <p>Default implementation uses {@link UUID#randomUUID()}. Tests may inject a deterministic
 * provider for stable assertions.
 *
 * <p><b>Security / IDOR considerations</b> — guessable sequential IDs would allow
 * cross-user enumeration. {@link UUID#randomUUID()} yields 122-bit CSPRNG-sourced v4 IDs,
 * effectively opaque. ID entropy is defense-in-depth; authorization checks are still
 * required on every access.
 *
 */
@FunctionalInterface
interface IdProvider {

    /** Returns a new unique string ID; never null. */
    String newId();

    /** Default implementation backed by {@link UUID#randomUUID()}. */
    IdProvider DEFAULT = () -> UUID.randomUUID().toString();
}
