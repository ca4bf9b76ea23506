package cloud.alvelor.base.basecode.handler;

/**
 * 统一返回结果：返回码、消息与数据
 * The result envelope: a code, a message and the data
 *
 * @param code    返回码 / result code
 * @param message 消息 / message
 * @param data    数据 / data
 * @param <T>     数据类型 / data type
 */
public record CodeResult<T>(String code, String message, T data) {

    /** 成功返回码 / success code */
    public static final String SUCCESS_CODE = "0";

    /** 通用错误码 / generic error code */
    public static final String ERROR_CODE = "500";

    /**
     * 成功结果
     * A success result
     *
     * @param data 数据 / data
     * @param <T>  数据类型 / data type
     * @return 结果 / the result
     */
    public static <T> CodeResult<T> success(T data) {
        return new CodeResult<>(SUCCESS_CODE, "success", data);
    }
}
