package cloud.alvelor.base.flow.exception;

/**
 * Raised when an Instance/Task row's lock_version was advanced by another
 * concurrent transaction between read and write.
 */
public class ConcurrentFlowModificationException extends FlowException {

    private static final long serialVersionUID = 1L;

    public ConcurrentFlowModificationException(String errorCode, String message) {
        super(errorCode, message);
    }

    /**
     * Use this form when the conflict was detected from a lower-level exception, so that exception
     * stays attached as the cause.
     */
    public ConcurrentFlowModificationException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
