/*
 * Holds a comment's text with its task, operator and creation time, rejecting null text or text
 * longer than MAX_TEXT_LENGTH.
 */
package cloud.alvelor.base.flow.model;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;

import java.time.Instant;
import java.util.Objects;

public record Comment(String taskId, String operatorId, String text, Instant createdAt) {

    public static final int MAX_TEXT_LENGTH = 2000;

    public Comment {
        // Only text is checked: the ids and createdAt may be null, and empty text is accepted.
        Objects.requireNonNull(text, "Comment.text must not be null");
        // String.length counts UTF-16 chars, so the 2000 limit is in chars, not code points.
        if (text.length() > MAX_TEXT_LENGTH) {
            throw new IllegalActionException(FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "Comment.text length " + text.length() + " exceeds limit " + MAX_TEXT_LENGTH);
        }
    }
}
