package cloud.alvelor.base.image.codec.exception;

import cloud.alvelor.base.core.exception.OpenException;

import java.io.Serial;

/**
 * Image codec exception - codec failure related
 * 图片编解码异常 - 解码/编码失败相关
 *
 */
public class OpenImageCodecException extends OpenException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with a message
     * 使用消息构造异常
     *
     * @param message the error message / 错误消息
     */
    public OpenImageCodecException(String message) {
        super(message);
    }

    /**
     * Constructs an exception with a message and cause
     * 使用消息和原因构造异常
     *
     * @param message the error message / 错误消息
     * @param cause   the root cause / 根本原因
     */
    public OpenImageCodecException(String message, Throwable cause) {
        // Keeps the cause, so the underlying native-call or I/O error stays in the stack trace
        // under this codec-level exception.
        super(message, cause);
    }
}
