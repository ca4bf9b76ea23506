package cloud.alvelor.base.flow.exception;

/**
 * Raised when an action is not allowed at the current step or when the
 * caller is not eligible to perform it (wrong assignee, wrong state, etc.).
 */
public class IllegalActionException extends FlowException {

    private static final long serialVersionUID = 1L;

    /**
     * Also used when the caller's identity does not match the declared user, and when the instance
     * is no longer RUNNING.
     */
    public IllegalActionException(String errorCode, String message) {
        super(errorCode, message);
    }

    public IllegalActionException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
