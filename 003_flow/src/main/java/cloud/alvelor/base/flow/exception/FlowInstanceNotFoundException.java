package cloud.alvelor.base.flow.exception;

/**
 * Raised when a flow instance row is not found by id.
 */
public class FlowInstanceNotFoundException extends FlowException {

    private static final long serialVersionUID = 1L;

    /**
     * Also thrown when the instance exists but the caller is not a participant, so the caller
     * cannot tell the two cases apart.
     */
    public FlowInstanceNotFoundException(String errorCode, String message) {
        super(errorCode, message);
    }

    public FlowInstanceNotFoundException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
