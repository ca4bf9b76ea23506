package cloud.alvelor.base.flow.exception;

/**
 * Raised when a task row is not found by id.
 */
public class TaskNotFoundException extends FlowException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries whatever code the caller passes in; nothing here fixes it to TASK_NOT_FOUND.
     */
    public TaskNotFoundException(String errorCode, String message) {
        super(errorCode, message);
    }

    public TaskNotFoundException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
