package cloud.alvelor.base.flow.exception;

import cloud.alvelor.base.core.exception.OpenException;

/**
 * Base unchecked exception for the {@code flow} framework.
 *
 * <p>Carries a string error code, normally a {@link FlowErrorCode#code()} prefixed {@code BASE-FLOW-}.</p>
 */
public class FlowException extends OpenException {

    private static final long serialVersionUID = 1L;

    /** Component identifier passed to OpenException. */
    private static final String COMPONENT = "FLOW";

    private final String errorCode;

    public FlowException(String errorCode, String message) {
        // Every flow exception reports component FLOW. The error code goes to OpenException and is
        // also kept here for getErrorCode().
        super(COMPONENT, errorCode, message);
        this.errorCode = errorCode;
    }

    public FlowException(String errorCode, String message, Throwable cause) {
        super(COMPONENT, errorCode, message, cause);
        this.errorCode = errorCode;
    }

    /** Structured error code (e.g. {@code BASE-FLOW-INST-001}). */
    public String getErrorCode() {
        return errorCode;
    }
}
