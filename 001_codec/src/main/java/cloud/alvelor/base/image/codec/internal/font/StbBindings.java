package cloud.alvelor.base.image.codec.internal.font;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

/**
 * Handles into stb_truetype ({@code libstb.so.0}), keyed by an opaque font handle
 * stb_truetype（{@code libstb.so.0}）的调用句柄，以不透明字体句柄为首参
 *
 * <p>The handle is one native block: a zeroed {@code stbtt_fontinfo} followed by a copy of
 * the font bytes, so {@link #FREE_FONT} is libc's {@code free}.</p>
 * <p>句柄是一块原生内存：清零的 {@code stbtt_fontinfo} 后接字体字节的副本，
 * 因此 {@link #FREE_FONT} 就是 libc 的 {@code free}。</p>
 */
public final class StbBindings {

    /** Room for {@code stbtt_fontinfo} (160 bytes on 64-bit builds). */
    private static final long FONT_INFO_SIZE = 512;

    private static final Linker LINKER = Linker.nativeLinker();
    private static final SymbolLookup LIB = SymbolLookup.libraryLookup("libstb.so.0", Arena.global());
    private static final SymbolLookup LIBC = LINKER.defaultLookup();

    private static final MethodHandle MALLOC = LINKER.downcallHandle(LIBC.findOrThrow("malloc"),
            FunctionDescriptor.of(ADDRESS, JAVA_LONG));
    private static final MethodHandle FONT_OFFSET = bind("stbtt_GetFontOffsetForIndex",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    private static final MethodHandle INIT_FONT = bind("stbtt_InitFont",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT));

    /** {@code (ttfData, ttfLen) -> font handle}, NULL when the bytes are no font. */
    public static final MethodHandle CREATE_FONT;
    /** {@code (font) -> void}: frees what {@link #CREATE_FONT} allocated. */
    public static final MethodHandle FREE_FONT = LINKER.downcallHandle(LIBC.findOrThrow("free"),
            FunctionDescriptor.ofVoid(ADDRESS));
    /** {@code float stbtt_ScaleForPixelHeight(font, pixels)} */
    public static final MethodHandle SCALE_FOR_PIXEL_HEIGHT = bind("stbtt_ScaleForPixelHeight",
            FunctionDescriptor.of(JAVA_FLOAT, ADDRESS, JAVA_FLOAT));
    /** {@code void stbtt_GetFontVMetrics(font, *ascent, *descent, *lineGap)} */
    public static final MethodHandle FONT_VMETRICS = bind("stbtt_GetFontVMetrics",
            FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    /** {@code int stbtt_FindGlyphIndex(font, codepoint)} */
    public static final MethodHandle CODEPOINT_INDEX = bind("stbtt_FindGlyphIndex",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    /** {@code void stbtt_GetCodepointHMetrics(font, codepoint, *advance, *lsb)} */
    public static final MethodHandle CODEPOINT_HMETRICS = bind("stbtt_GetCodepointHMetrics",
            FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, ADDRESS, ADDRESS));
    /** {@code int stbtt_GetCodepointKernAdvance(font, ch1, ch2)} */
    public static final MethodHandle CODEPOINT_KERN_ADVANCE = bind("stbtt_GetCodepointKernAdvance",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT));
    /** {@code void stbtt_GetCodepointBitmapBox(font, codepoint, scaleX, scaleY, *x0, *y0, *x1, *y1)} */
    public static final MethodHandle CODEPOINT_BOX = bind("stbtt_GetCodepointBitmapBox",
            FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, JAVA_FLOAT, JAVA_FLOAT, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    /** {@code void stbtt_MakeCodepointBitmap(font, out, w, h, stride, scaleX, scaleY, codepoint)} */
    public static final MethodHandle RENDER_CODEPOINT = bind("stbtt_MakeCodepointBitmap",
            FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_FLOAT, JAVA_FLOAT, JAVA_INT));

    static {
        try {
            CREATE_FONT = MethodHandles.lookup().findStatic(StbBindings.class, "createFont",
                    MethodType.methodType(MemorySegment.class, MemorySegment.class, int.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private StbBindings() {
    }

    /**
     * Copies the font bytes behind a zeroed {@code stbtt_fontinfo} and inits it at the first face.
     * 将字体字节复制到清零的 {@code stbtt_fontinfo} 之后，并以第一个字体面初始化。
     */
    private static MemorySegment createFont(MemorySegment ttfData, int ttfLen) throws Throwable {
        // 16 zero bytes after the copy keep stb's header probes inside the block
        long size = FONT_INFO_SIZE + ttfLen + 16;
        MemorySegment raw = (MemorySegment) MALLOC.invokeExact(size);
        if (raw.equals(MemorySegment.NULL)) {
            return MemorySegment.NULL;
        }
        MemorySegment block = raw.reinterpret(size);
        block.fill((byte) 0);
        MemorySegment data = block.asSlice(FONT_INFO_SIZE);
        MemorySegment.copy(ttfData.reinterpret(ttfLen), 0, data, 0, ttfLen);
        int offset = (int) FONT_OFFSET.invokeExact(data, 0);
        if (offset < 0 || (int) INIT_FONT.invokeExact(block, data, offset) == 0) {
            FREE_FONT.invokeExact(block);
            return MemorySegment.NULL;
        }
        return block;
    }

    private static MethodHandle bind(String name, FunctionDescriptor descriptor) {
        return LINKER.downcallHandle(LIB.findOrThrow(name), descriptor);
    }
}
