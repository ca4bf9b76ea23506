/*
 * Unchecked flow exception raised when JSON DSL text cannot be parsed or fails shape validation,
 * carrying an error code and message to FlowException.
 */
package cloud.alvelor.base.flow.exception;

/**
 * Raised when JSON DSL parsing / shape validation fails.
 */
public class DslParseException extends FlowException {

    private static final long serialVersionUID = 1L;

    public DslParseException(String errorCode, String message) {
        super(errorCode, message);
    }

    public DslParseException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
