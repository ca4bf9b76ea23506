/*
 * A directed pair of from and to strings, neither of which may be null.
 */
package cloud.alvelor.base.flow.model;

import java.util.Objects;

public record Transition(String from, String to) {
    public Transition {
        Objects.requireNonNull(from, "Transition.from must not be null");
        Objects.requireNonNull(to, "Transition.to must not be null");
    }
}
