/*
 * One voter's opinion on a task with its time; taskId, voterId and opinion are required, while id
 * and votedAt may be null.
 */
package cloud.alvelor.base.flow.model;

import java.time.Instant;
import java.util.Objects;

public record VoteRecord(String id, String taskId, String voterId,
                         VoteOpinion opinion, Instant votedAt) {
    public VoteRecord {
        Objects.requireNonNull(taskId, "VoteRecord.taskId must not be null");
        Objects.requireNonNull(voterId, "VoteRecord.voterId must not be null");
        Objects.requireNonNull(opinion, "VoteRecord.opinion must not be null");
    }
}
