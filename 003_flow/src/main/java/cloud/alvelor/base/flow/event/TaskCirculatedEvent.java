/*
 * Records an instance id, a task id, a sender user id and a list of recipient user ids in final
 * fields that the constructor sets once and the getters read back.
 */
package cloud.alvelor.base.flow.event;

import cloud.alvelor.base.event.Event;

import java.util.List;
import java.util.Objects;

/**
 * Event fired when a task is circulated from one user to others.
 */
public final class TaskCirculatedEvent extends Event {

    private final String instanceId;
    private final String taskId;
    private final String fromUserId;
    private final List<String> toUserIds;

    public TaskCirculatedEvent(String instanceId, String taskId,
                               String fromUserId, List<String> toUserIds) {
        super("flow");
        this.instanceId = Objects.requireNonNull(instanceId, "instanceId");
        this.taskId = Objects.requireNonNull(taskId, "taskId");
        this.fromUserId = Objects.requireNonNull(fromUserId, "fromUserId");
        // A null list becomes an empty list. Otherwise List.copyOf makes an unmodifiable copy, so
        // later changes to the caller's list do not show here, and a null element in it throws
        // NullPointerException.
        this.toUserIds = toUserIds == null ? List.of() : List.copyOf(toUserIds);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public List<String> getToUserIds() {
        return toUserIds;
    }
}
