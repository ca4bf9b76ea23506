package cloud.alvelor.base.image.codec.color;

/**
 * ICC rendering intents, with lcms2's native values
 * ICC 渲染意图及其 lcms2 原生取值
 */
public enum RenderingIntent {

    /** Perceptual / 可感知 */
    PERCEPTUAL(0),
    /** Relative colorimetric / 相对色度 */
    RELATIVE_COLORIMETRIC(1),
    /** Saturation / 饱和度 */
    SATURATION(2),
    /** Absolute colorimetric / 绝对色度 */
    ABSOLUTE_COLORIMETRIC(3);

    private final int nativeValue;

    RenderingIntent(int nativeValue) {
        this.nativeValue = nativeValue;
    }

    /**
     * Returns lcms2's {@code INTENT_*} constant
     * 返回 lcms2 的 {@code INTENT_*} 常量
     *
     * @return native intent value / 原生意图值
     */
    public int nativeValue() {
        return nativeValue;
    }
}
