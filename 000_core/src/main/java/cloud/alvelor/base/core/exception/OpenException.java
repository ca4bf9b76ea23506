package cloud.alvelor.base.core.exception;

import java.io.Serial;

/**
 * Base unchecked exception of the alvelor base libraries
 * alvelor 基础库的非受检异常基类
 *
 * <p>Carries the component that raised it and a string error code, both optional.</p>
 * <p>携带抛出它的组件和字符串错误码，二者皆可为空。</p>
 */
public class OpenException extends RuntimeException {

    @Serial
    private static final long serialVersionUID = 1L;

    private final String component;

    private final String errorCode;

    /**
     * Constructs an exception with a message
     * 使用消息构造异常
     *
     * @param message the error message / 错误消息
     */
    public OpenException(String message) {
        this(null, null, message, null);
    }

    /**
     * Constructs an exception with a message and cause
     * 使用消息和原因构造异常
     *
     * @param message the error message / 错误消息
     * @param cause   the root cause / 根本原因
     */
    public OpenException(String message, Throwable cause) {
        this(null, null, message, cause);
    }

    /**
     * Constructs an exception with a component, an error code and a message
     * 使用组件、错误码和消息构造异常
     *
     * @param component the component identifier / 组件标识
     * @param errorCode the error code / 错误码
     * @param message   the error message / 错误消息
     */
    public OpenException(String component, String errorCode, String message) {
        this(component, errorCode, message, null);
    }

    /**
     * Constructs an exception with a component, an error code, a message and a cause
     * 使用组件、错误码、消息和原因构造异常
     *
     * @param component the component identifier / 组件标识
     * @param errorCode the error code / 错误码
     * @param message   the error message / 错误消息
     * @param cause     the root cause / 根本原因
     */
    public OpenException(String component, String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.component = component;
        this.errorCode = errorCode;
    }

    /**
     * Returns the component that raised this exception
     * 返回抛出此异常的组件
     *
     * @return the component, or null / 组件，可能为 null
     */
    public String getComponent() {
        return component;
    }

    /**
     * Returns the error code
     * 返回错误码
     *
     * @return the error code, or null / 错误码，可能为 null
     */
    public String getErrorCode() {
        return errorCode;
    }
}
