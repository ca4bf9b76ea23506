package cloud.alvelor.base.image.codec.font;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import cloud.alvelor.base.image.codec.internal.font.StbBindings;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loaded TrueType font backed by {@code stb_truetype}.
 *
 * <p>Parses {@code .ttf} bytes once via {@code stbtt_InitFont}, then exposes
 * measuring + gray8 glyph rasterization. Instances MUST be closed (or used in
 * try-with-resources) to free the underlying native font info struct + copied TTF data.</p>
 *
 * <pre>{@code
 * try (Font font = Font.load(Path.of("fonts/NotoSans.ttf"))) {
 *     float scale = font.scaleForPixelHeight(24f);
 *     TextMetrics m = font.measure("Hello 世界", 24f);
 *     Bitmap bmp = font.rasterize("Hello 世界", 24f);
 * }
 * }</pre>
 *
 * <p><b>Rendering model:</b> rasterization is <em>gray8 coverage, baseline at
 * {@code y = TextMetrics.ascent}</em> (per-pixel alpha-coverage glyph masks blitted by max).
 * Colour/RGBA compositing and subpixel rendering are not done here. <b>Limitation:</b> there
 * is no HarfBuzz — text is laid out by straight codepoints; only basic kerning is applied,
 * no complex shaping (ligatures / Arabic contextual forms).</p>
 */
public final class Font implements AutoCloseable {

    /** Opaque font handle: {@code StbBindings.CREATE_FONT(ttfData, ttfLen)}. */
    private final MemorySegment handle;

    /** Set once by {@link #close()}. */
    private boolean closed;

    /**
     * Only the load factories call this, and only after checking that the native handle is not
     * NULL.
     */
    private Font(MemorySegment handle) {
        this.handle = handle;
    }

    /**
     * Load a font from in-memory TTF bytes.
     *
     * @param ttfBytes the {@code .ttf} file bytes (may not be null or empty)
     * @return a loaded font
     * @throws OpenImageCodecException if {@code stb_truetype} cannot parse the font data
     * @throws IllegalArgumentException if {@code ttfBytes} is null or empty
     */
    public static Font load(byte[] ttfBytes) {
        if (ttfBytes == null) {
            throw new IllegalArgumentException("ttfBytes cannot be null");
        }
        if (ttfBytes.length == 0) {
            throw new IllegalArgumentException("ttfBytes cannot be empty");
        }
        MemorySegment h;
        // The staging buffer is freed when this arena closes, right after CREATE_FONT returns. The
        // handle therefore relies on the native side holding its own copy of the TTF data, as the
        // class doc states.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment buf = arena.allocate(ttfBytes.length);
            MemorySegment.copy(ttfBytes, 0, buf, ValueLayout.JAVA_BYTE, 0, ttfBytes.length);
            try {
                // The invokeExact call needs the exact descriptor types: the length stays an int
                // and the result is cast to MemorySegment.
                h = (MemorySegment) StbBindings.CREATE_FONT.invokeExact(buf, ttfBytes.length);
            } catch (Throwable t) {
                throw new OpenImageCodecException("stbtt_InitFont invocation failed: " + t.getMessage(), t);
            }
        }
        // A NULL handle is how the native side reports unparseable data. This check runs after the
        // arena closes because the handle does not point into the staging buffer.
        if (h.equals(MemorySegment.NULL)) {
            throw new OpenImageCodecException(
                    "stbtt_InitFont failed: invalid or unsupported font data");
        }
        return new Font(h);
    }

    /**
     * Load a font from a {@code .ttf} file path.
     *
     * @param ttfPath path to the TrueType font file
     * @return a loaded font
     * @throws OpenImageCodecException if the file cannot be read or cannot be parsed
     * @throws IllegalArgumentException if {@code ttfPath} is null
     */
    public static Font load(Path ttfPath) {
        if (ttfPath == null) {
            throw new IllegalArgumentException("ttfPath cannot be null");
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(ttfPath);
        } catch (IOException e) {
            throw new OpenImageCodecException("Failed to read font file " + ttfPath + ": " + e.getMessage(), e);
        }
        return load(bytes);
    }

    /**
     * Convert a desired pixel em-height to the {@code stb_truetype} scale.
     *
     * @param pixelHeight desired em size in pixels (must be {@code > 0} and finite)
     * @return the scale factor to pass to glyph metrics
     * @throws IllegalArgumentException if {@code pixelHeight <= 0} or is not finite
     * @throws IllegalStateException if this font has been closed
     */
    public float scaleForPixelHeight(float pixelHeight) {
        ensureOpen();
        // The comparison !(x > 0) is also true for NaN. The infinity check is still needed because
        // +Infinity passes x > 0.
        if (!(pixelHeight > 0.0f) || Float.isNaN(pixelHeight) || Float.isInfinite(pixelHeight)) {
            throw new IllegalArgumentException("pixelHeight must be > 0, got " + pixelHeight);
        }
        try {
            return (float) StbBindings.SCALE_FOR_PIXEL_HEIGHT.invokeExact(handle, pixelHeight);
        } catch (Throwable t) {
            throw new OpenImageCodecException(
                    "stbtt_ScaleForPixelHeight invocation failed: " + t.getMessage(), t);
        }
    }

    /**
     * Vertical metrics for a pixel em-height: {@code ascent}/{@code descent}/{@code lineGap}
     * (descent is negative), {@code width = 0}. The values are rounded from
     * {@code stb_truetype}'s unscaled metrics multiplied by {@link #scaleForPixelHeight(float)}.
     *
     * @param pixelHeight desired em size in pixels
     * @return vertical text metrics (width = 0)
     * @throws IllegalArgumentException if {@code pixelHeight <= 0} or is not finite
     * @throws IllegalStateException if this font has been closed
     */
    public TextMetrics verticalMetricsAt(float pixelHeight) {
        ensureOpen();
        // This call also validates pixelHeight, so the native metrics call only ever runs with a
        // legal scale.
        float scale = scaleForPixelHeight(pixelHeight);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment ascentBuf = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment descentBuf = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment gapBuf = arena.allocate(ValueLayout.JAVA_INT);
            try {
                StbBindings.FONT_VMETRICS.invokeExact(handle, ascentBuf, descentBuf, gapBuf);
            } catch (Throwable t) {
                throw new OpenImageCodecException(
                        "stbtt_GetFontVMetrics invocation failed: " + t.getMessage(), t);
            }
            int ascentU = ascentBuf.get(ValueLayout.JAVA_INT, 0);
            int descentU = descentBuf.get(ValueLayout.JAVA_INT, 0);
            int gapU = gapBuf.get(ValueLayout.JAVA_INT, 0);
            // Unscaled font units are converted to pixels here. For example, an ascent of 1900
            // units at scale 0.01 gives 19, and a descent of -500 gives -5.
            int ascent = Math.round(ascentU * scale);
            int descent = Math.round(descentU * scale);
            int gap = Math.round(gapU * scale);
            return new TextMetrics(0, ascent, descent, gap);
        }
    }

    /**
     * Whether this font defines a glyph for {@code codepoint}.
     *
     * @param codepoint Unicode codepoint
     * @return {@code true} if the font's glyph index for {@code codepoint} is not {@code 0}
     * @throws IllegalStateException if this font has been closed
     */
    public boolean hasCodepoint(int codepoint) {
        ensureOpen();
        try {
            int idx = (int) StbBindings.CODEPOINT_INDEX.invokeExact(handle, codepoint);
            // Glyph index 0 is the TrueType missing-glyph slot, so 0 means "not defined".
            return idx != 0;
        } catch (Throwable t) {
            throw new OpenImageCodecException(
                    "stbtt_FindGlyphIndex invocation failed: " + t.getMessage(), t);
        }
    }

    /**
     * Horizontal + bounding-box metrics for a single codepoint at a pixel em-height.
     * Advance and left side bearing are rounded from the unscaled values times the scale;
     * {@code x0}/{@code y0}/{@code x1}/{@code y1} are the scaled bitmap box.
     *
     * @param codepoint Unicode codepoint
     * @param pixelHeight desired em size in pixels
     * @return scaled glyph metrics
     * @throws IllegalArgumentException if {@code pixelHeight <= 0} or is not finite
     * @throws IllegalStateException if this font has been closed
     */
    public GlyphMetrics glyphMetricsAt(int codepoint, float pixelHeight) {
        ensureOpen();
        float scale = scaleForPixelHeight(pixelHeight);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment aw = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment lsb = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment x0 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment y0 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment x1 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment y1 = arena.allocate(ValueLayout.JAVA_INT);
            try {
                StbBindings.CODEPOINT_HMETRICS.invokeExact(handle, codepoint, aw, lsb);
                // The box comes back already scaled, while advance and bearing arrive in font
                // units and are scaled below.
                StbBindings.CODEPOINT_BOX.invokeExact(handle, codepoint, scale, scale, x0, y0, x1, y1);
            } catch (Throwable t) {
                throw new OpenImageCodecException("codepoint metrics invocation failed: " + t.getMessage(), t);
            }
            int advance = Math.round(aw.get(ValueLayout.JAVA_INT, 0) * scale);
            int leftSide = Math.round(lsb.get(ValueLayout.JAVA_INT, 0) * scale);
            return new GlyphMetrics(
                    advance,
                    leftSide,
                    x0.get(ValueLayout.JAVA_INT, 0),
                    y0.get(ValueLayout.JAVA_INT, 0),
                    x1.get(ValueLayout.JAVA_INT, 0),
                    y1.get(ValueLayout.JAVA_INT, 0));
        }
    }

    /**
     * Measure a string at a pixel em-height (no complex shaping, basic kerning applied).
     *
     * <p>{@code width} = ceil(sum of unscaled advances {@code + kerning} times the scale),
     * clamped to {@code >= 0}. For empty text, {@code width} is {@code 0} with vertical
     * metrics from {@link #verticalMetricsAt(float)}.</p>
     *
     * @param text the string to measure (may be empty, not null)
     * @param pixelHeight desired em size in pixels
     * @return the laid-out text metrics
     * @throws IllegalArgumentException if {@code text} is null or {@code pixelHeight <= 0}
     * @throws IllegalStateException if this font has been closed
     */
    public TextMetrics measure(String text, float pixelHeight) {
        ensureOpen();
        if (text == null) {
            throw new IllegalArgumentException("text cannot be null");
        }
        // Vertical metrics are fetched before the empty check, so empty text still validates
        // pixelHeight and returns real ascent and descent values.
        TextMetrics metrics = verticalMetricsAt(pixelHeight);
        if (text.isEmpty()) {
            return new TextMetrics(0, metrics.ascent(), metrics.descent(), metrics.lineGap());
        }
        float scale = scaleForPixelHeight(pixelHeight);
        // Iterating by codepoint keeps a surrogate pair as one glyph rather than two.
        int[] cps = text.codePoints().toArray();
        // The sum is a long so many large advances cannot overflow an int.
        long unscaledAdvance = 0;
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment aw = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment lsb = arena.allocate(ValueLayout.JAVA_INT);
            for (int i = 0; i < cps.length; i++) {
                int cp = cps[i];
                try {
                    StbBindings.CODEPOINT_HMETRICS.invokeExact(handle, cp, aw, lsb);
                } catch (Throwable t) {
                    throw new OpenImageCodecException(
                            "stbtt_GetCodepointHMetrics invocation failed: " + t.getMessage(), t);
                }
                unscaledAdvance += aw.get(ValueLayout.JAVA_INT, 0);
                // Kerning only applies between a codepoint and its successor, so the last
                // codepoint gets none.
                if (i + 1 < cps.length) {
                    try {
                        int kern = (int) StbBindings.CODEPOINT_KERN_ADVANCE
                                .invokeExact(handle, cp, cps[i + 1]);
                        unscaledAdvance += kern;
                    } catch (Throwable t) {
                        throw new OpenImageCodecException(
                                "stbtt_GetCodepointKernAdvance invocation failed: " + t.getMessage(), t);
                    }
                }
            }
        }
        // The scale is applied once to the whole unscaled sum, so per-glyph rounding does not
        // accumulate. For example, 2350 units at 0.01 gives 23.5, which becomes 24.
        int width = (int) Math.ceil(unscaledAdvance * (double) scale);
        // Negative kerning can drive the total below zero. Width is kept at 0 or more.
        if (width < 0) {
            width = 0;
        }
        return new TextMetrics(width, metrics.ascent(), metrics.descent(), metrics.lineGap());
    }

    /**
     * Rasterize a single codepoint into a gray8 coverage bitmap.
     *
     * <p>Occupies the glyph's own bbox {@code [x0,x1) x [y0,y1)} (scaled). The pixel grid is
     * gray8 (0 = transparent, 255 = full coverage) produced by {@code stb_truetype}'s
     * scanline AA rasterizer.</p>
     *
     * @param codepoint Unicode codepoint
     * @param pixelHeight desired em size in pixels
     * @return the gray8 glyph bitmap (empty when the glyph box has zero width or height)
     * @throws IllegalArgumentException if {@code pixelHeight <= 0} or is not finite
     * @throws IllegalStateException if this font has been closed
     */
    public Bitmap rasterizeCodepoint(int codepoint, float pixelHeight) {
        ensureOpen();
        float scale = scaleForPixelHeight(pixelHeight);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment x0 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment y0 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment x1 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment y1 = arena.allocate(ValueLayout.JAVA_INT);
            try {
                StbBindings.CODEPOINT_BOX.invokeExact(handle, codepoint, scale, scale, x0, y0, x1, y1);
            } catch (Throwable t) {
                throw new OpenImageCodecException("stbtt_GetCodepointBitmapBox invocation failed: " + t.getMessage(), t);
            }
            int gx0 = x0.get(ValueLayout.JAVA_INT, 0);
            int gy0 = y0.get(ValueLayout.JAVA_INT, 0);
            int gx1 = x1.get(ValueLayout.JAVA_INT, 0);
            int gy1 = y1.get(ValueLayout.JAVA_INT, 0);
            // The clamp guarantees a degenerate or inverted box yields 0 instead of a negative
            // size.
            int w = Math.max(0, gx1 - gx0);
            int h = Math.max(0, gy1 - gy0);
            if (w == 0 || h == 0) {
                // Blank glyphs such as a space take this path, and the native render is never
                // called for them.
                return new Bitmap(w, h, new byte[0]);
            }
            byte[] out = new byte[w * h];
            MemorySegment buf = arena.allocate(out.length);
            try {
                // The stride equals w, so rows are tightly packed and match the row-major layout
                // of out.
                StbBindings.RENDER_CODEPOINT.invokeExact(handle, buf, w, h, w, scale, scale, codepoint);
            } catch (Throwable t) {
                throw new OpenImageCodecException(
                        "stbtt_MakeCodepointBitmap invocation failed: " + t.getMessage(), t);
            }
            // The pixels must be copied out before the arena closes and frees buf.
            MemorySegment.copy(buf, ValueLayout.JAVA_BYTE, 0, out, 0, out.length);
            return new Bitmap(w, h, out);
        }
    }

    /**
     * Rasterize a string into a gray8 coverage bitmap.
     *
     * <p>Bitmap height = {@code ascent - descent} (pixel rows 0..height-1 correspond to
     * {@code y = ascent .. descent}); {@code width} matches {@link #measure(String, float)}.
     * Glyphs are laid out along the pen walk and blitted into the bitmap by max coverage;
     * the baseline sits at {@code y = ascent}. For empty text the bitmap is {@code 0x0}.</p>
     *
     * @param text the string to rasterize (may be empty, not null)
     * @param pixelHeight desired em size in pixels
     * @return the gray8 text bitmap
     * @throws IllegalArgumentException if {@code text} is null or {@code pixelHeight <= 0}
     * @throws IllegalStateException if this font has been closed
     */
    public Bitmap rasterize(String text, float pixelHeight) {
        ensureOpen();
        if (text == null) {
            throw new IllegalArgumentException("text cannot be null");
        }
        // For empty text this returns before measure runs, so pixelHeight is not validated on this
        // path.
        if (text.isEmpty()) {
            return new Bitmap(0, 0, new byte[0]);
        }
        TextMetrics tm = measure(text, pixelHeight);
        int width = tm.width();
        // Descent is negative, so this adds the two extents. For example, 19 - (-5) gives 24 rows.
        int height = tm.ascent() - tm.descent();
        // This covers text whose advances and kerning net to zero width, or fonts with no vertical
        // extent.
        if (width <= 0 || height <= 0) {
            return new Bitmap(0, 0, new byte[0]);
        }
        float scale = scaleForPixelHeight(pixelHeight);
        int baseline = tm.ascent();
        byte[] out = new byte[width * height];
        int[] cps = text.codePoints().toArray();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment aw = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment lsb = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment x0 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment y0 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment x1 = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment y1 = arena.allocate(ValueLayout.JAVA_INT);
            // The pen is kept in font units, using the same sum as measure. That way glyph
            // positions agree with the measured width and do not drift from repeated rounding.
            double penUnscaled = 0.0;
            for (int i = 0; i < cps.length; i++) {
                int cp = cps[i];
                try {
                    StbBindings.CODEPOINT_HMETRICS.invokeExact(handle, cp, aw, lsb);
                    StbBindings.CODEPOINT_BOX.invokeExact(handle, cp, scale, scale, x0, y0, x1, y1);
                } catch (Throwable t) {
                    throw new OpenImageCodecException("codepoint metrics invocation failed: " + t.getMessage(), t);
                }
                int advanceU = aw.get(ValueLayout.JAVA_INT, 0);
                int gx0 = x0.get(ValueLayout.JAVA_INT, 0);
                int gy0 = y0.get(ValueLayout.JAVA_INT, 0);
                int gx1 = x1.get(ValueLayout.JAVA_INT, 0);
                int gy1 = y1.get(ValueLayout.JAVA_INT, 0);
                int gw = gx1 - gx0;
                int gh = gy1 - gy0;
                if (gw > 0 && gh > 0) {
                    // For example, a pen of 1234 units at scale 0.01 is 12.34, which floors to 12.
                    // Adding gx0 = 1 gives column 13.
                    int xPos = (int) Math.floor(penUnscaled * scale) + gx0;
                    // The value gy0 is negative above the baseline. With a baseline of 19 and gy0
                    // = -14, the glyph starts at row 5.
                    int yPos = baseline + gy0;
                    // Each glyph buffer lives in the loop's arena until the whole string is done.
                    // Native memory therefore grows with the number of drawn glyphs.
                    MemorySegment glyph = arena.allocate((long) gw * gh);
                    try {
                        StbBindings.RENDER_CODEPOINT.invokeExact(handle, glyph, gw, gh, gw, scale, scale, cp);
                    } catch (Throwable t) {
                        throw new OpenImageCodecException(
                                "stbtt_MakeCodepointBitmap invocation failed: " + t.getMessage(), t);
                    }
                    // The blit clips to the bitmap, so parts of glyphs that overhang the measured
                    // width or the ascent-to-descent band are dropped.
                    blit(glyph, gw, gh, xPos, yPos, out, width, height);
                }
                // The pen advances even when nothing was drawn, so spaces still move the following
                // glyphs.
                penUnscaled += advanceU;
                if (i + 1 < cps.length) {
                    try {
                        int kern = (int) StbBindings.CODEPOINT_KERN_ADVANCE
                                .invokeExact(handle, cp, cps[i + 1]);
                        penUnscaled += kern;
                    } catch (Throwable t) {
                        throw new OpenImageCodecException(
                                "stbtt_GetCodepointKernAdvance invocation failed: " + t.getMessage(), t);
                    }
                }
            }
        }
        return new Bitmap(width, height, out);
    }

    /**
     * Blit a single glyph coverage mask into the destination bitmap at the given position,
     * compositing by {@code max(existing, glyph)} and clipping to the destination bounds.
     */
    private static void blit(MemorySegment glyph, int gw, int gh, int xPos, int yPos,
                             byte[] dest, int destW, int destH) {
        // Rows and columns outside the destination are skipped individually, so a partly visible
        // glyph still draws its visible part.
        for (int gy = 0; gy < gh; gy++) {
            int dy = yPos + gy;
            if (dy < 0 || dy >= destH) {
                continue;
            }
            for (int gx = 0; gx < gw; gx++) {
                int dx = xPos + gx;
                if (dx < 0 || dx >= destW) {
                    continue;
                }
                byte src = glyph.get(ValueLayout.JAVA_BYTE, (long) gy * gw + gx);
                // Java bytes are signed, so coverage 200 is stored as -56. Masking restores the
                // 0..255 value for comparison.
                int srcU = src & 0xFF;
                int dstIdx = dy * destW + dx;
                int dstU = dest[dstIdx] & 0xFF;
                // Max compositing keeps overlapping, kerned glyphs from summing past 255 or
                // overwriting each other's coverage.
                if (srcU > dstU) {
                    dest[dstIdx] = (byte) srcU;
                }
            }
        }
    }

    /** Whether this font has been closed (test accessor). */
    boolean isClosed() {
        return closed;
    }

    /**
     * Frees the native font info struct and its copied TTF data. Safe to call multiple times.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before freeing, so even if FREE_FONT throws, a later close never frees
        // the handle a second time.
        closed = true;
        try {
            StbBindings.FREE_FONT.invokeExact(handle);
        } catch (Throwable ignored) {
            // best-effort free on close
        }
    }

    private void ensureOpen() {
        // Every public method calls this before touching the handle, because the handle is freed
        // once closed.
        if (closed) {
            throw new IllegalStateException("Font is closed");
        }
    }
}
