package cloud.alvelor.base.pdf.exception;

import cloud.alvelor.base.core.exception.OpenException;

import java.io.Serial;

/**
 * PDF exception - failure while reading or writing PDF parts such as fonts
 * PDF 异常 - 读写字体等 PDF 组成部分时的失败
 *
 * <p>The area (e.g. {@code "font"}) is kept as the exception's component.</p>
 * <p>出错领域（如 {@code "font"}）保存为异常的组件。</p>
 */
public class OpenPdfException extends OpenException {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with an area and a message
     * 使用领域和消息构造异常
     *
     * @param area    the area that failed, e.g. "font" / 出错领域，如 "font"
     * @param message the error message / 错误消息
     */
    public OpenPdfException(String area, String message) {
        // No code is given; this exception carries only the area and the message.
        super(area, null, message);
    }
}
