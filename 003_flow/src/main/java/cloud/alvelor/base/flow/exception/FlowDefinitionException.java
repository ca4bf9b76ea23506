package cloud.alvelor.base.flow.exception;

/**
 * Raised when a flow definition is invalid, duplicated, or in a wrong state.
 */
public class FlowDefinitionException extends FlowException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown for a duplicate (flowKey, version) deploy, and when a start finds no usable active
     * definition.
     */
    public FlowDefinitionException(String errorCode, String message) {
        super(errorCode, message);
    }

    public FlowDefinitionException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
