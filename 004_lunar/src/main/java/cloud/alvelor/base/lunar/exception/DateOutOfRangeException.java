package cloud.alvelor.base.lunar.exception;

import cloud.alvelor.base.core.exception.OpenException;

import java.io.Serial;

/**
 * Date outside the supported lunar range (1900-01-31 .. 2100-12-31)
 * 日期超出支持的农历范围（1900-01-31 .. 2100-12-31）
 */
public class DateOutOfRangeException extends OpenException {

    /**
     * An explicit version keeps serialized instances readable across recompiles of an unchanged
     * class.
     */
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with a message
     * 使用消息构造异常
     *
     * @param message the error message | 错误消息
     */
    public DateOutOfRangeException(String message) {
        super(message);
    }
}
