/**
 * OpenImage Codec 模块描述符
 * OpenImage codec module descriptor
 *
 * <p>提供图像编解码功能。</p>
 * <p>Provides image codec features.</p>
 *
 */
module cloud.alvelor.base.image.codec {
    requires cloud.alvelor.base.core;

    // 导出公共包 / Export public packages
    exports cloud.alvelor.base.image.codec.exception;
    // The internal.color package is not exported, so Lcms2Bindings is reachable only inside this
    // module. Callers use it through ColorProfile and ColorTransform.
    exports cloud.alvelor.base.image.codec.png;
    exports cloud.alvelor.base.image.codec.bmp;
    exports cloud.alvelor.base.image.codec.gif;
    exports cloud.alvelor.base.image.codec.webp;
    exports cloud.alvelor.base.image.codec.color;
    exports cloud.alvelor.base.image.codec.font;
}
