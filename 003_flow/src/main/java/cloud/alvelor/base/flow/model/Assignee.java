/*
 * Pairs an AssigneeType with a text value and checks both at construction, so every Assignee holds
 * a non-null type and a non-blank value of at most MAX_VALUE_LENGTH characters.
 */
package cloud.alvelor.base.flow.model;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;

import java.util.Objects;

public record Assignee(AssigneeType type, String value) {

    /** Maximum length allowed for {@code value}. Longer inputs throw {@link IllegalActionException}. */
    public static final int MAX_VALUE_LENGTH = 256;

    public Assignee {
        Objects.requireNonNull(type, "Assignee.type must not be null");
        Objects.requireNonNull(value, "Assignee.value must not be null");
        // Blank covers both the empty string and whitespace-only text, and each fails with the
        // invalid-text code rather than a null-pointer error.
        if (value.isBlank()) {
            throw new IllegalActionException(FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "Assignee.value must not be blank");
        }
        // A 257-character value fails here, while exactly 256 passes.
        if (value.length() > MAX_VALUE_LENGTH) {
            throw new IllegalActionException(FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "Assignee.value length " + value.length() + " exceeds limit " + MAX_VALUE_LENGTH);
        }
    }
}
