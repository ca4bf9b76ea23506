package cloud.alvelor.base.image.codec.internal.webp;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * Downcall handles into libwebp ({@code libwebp.so.7}); {@code size_t} is a long
 * libwebp（{@code libwebp.so.7}）的下行调用句柄；{@code size_t} 映射为 long
 */
public final class LibWebpBindings {

    private static final Linker LINKER = Linker.nativeLinker();
    private static final SymbolLookup LIB = SymbolLookup.libraryLookup("libwebp.so.7", Arena.global());

    private static final FunctionDescriptor ENCODE = FunctionDescriptor.of(JAVA_LONG,
            ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_FLOAT, ADDRESS);
    private static final FunctionDescriptor ENCODE_LOSSLESS = FunctionDescriptor.of(JAVA_LONG,
            ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS);
    private static final FunctionDescriptor DECODE = FunctionDescriptor.of(ADDRESS,
            ADDRESS, JAVA_LONG, ADDRESS, ADDRESS);

    /** {@code int WebPGetInfo(const uint8_t *data, size_t size, int *width, int *height)} */
    public static final MethodHandle WEBP_GET_INFO = bind("WebPGetInfo",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG, ADDRESS, ADDRESS));
    /** {@code size_t WebPEncodeRGB(rgb, width, height, stride, quality, uint8_t **out)} */
    public static final MethodHandle WEBP_ENCODE_RGB = bind("WebPEncodeRGB", ENCODE);
    /** {@code size_t WebPEncodeRGBA(rgba, width, height, stride, quality, uint8_t **out)} */
    public static final MethodHandle WEBP_ENCODE_RGBA = bind("WebPEncodeRGBA", ENCODE);
    /** {@code size_t WebPEncodeLosslessRGB(rgb, width, height, stride, uint8_t **out)} */
    public static final MethodHandle WEBP_ENCODE_LOSSLESS_RGB = bind("WebPEncodeLosslessRGB", ENCODE_LOSSLESS);
    /** {@code size_t WebPEncodeLosslessRGBA(rgba, width, height, stride, uint8_t **out)} */
    public static final MethodHandle WEBP_ENCODE_LOSSLESS_RGBA = bind("WebPEncodeLosslessRGBA", ENCODE_LOSSLESS);
    /** {@code uint8_t *WebPDecodeRGB(const uint8_t *data, size_t size, int *width, int *height)} */
    public static final MethodHandle WEBP_DECODE_RGB = bind("WebPDecodeRGB", DECODE);
    /** {@code uint8_t *WebPDecodeRGBA(const uint8_t *data, size_t size, int *width, int *height)} */
    public static final MethodHandle WEBP_DECODE_RGBA = bind("WebPDecodeRGBA", DECODE);
    /** {@code void WebPFree(void *ptr)} */
    public static final MethodHandle WEBP_FREE = bind("WebPFree", FunctionDescriptor.ofVoid(ADDRESS));

    private LibWebpBindings() {
    }

    private static MethodHandle bind(String name, FunctionDescriptor descriptor) {
        return LINKER.downcallHandle(LIB.findOrThrow(name), descriptor);
    }
}
