package cloud.alvelor.base.image.codec.font;

/**
 * Per-codepoint glyph metrics at a given pixel em-height.
 *
 * @param advanceWidth    horizontal advance to the next glyph origin (pixels)
 * @param leftSideBearing left bearing of the glyph bbox from the pen origin (pixels)
 * @param x0              bbox left edge, relative to pen origin (pixels)
 * @param y0              bbox top edge, relative to baseline (negative = above baseline, pixels)
 * @param x1              bbox right edge, relative to pen origin (pixels)
 * @param y1              bbox bottom edge, relative to baseline (pixels)
 */
public record GlyphMetrics(
        int advanceWidth,
        int leftSideBearing,
        int x0,
        int y0,
        int x1,
        int y1
) {

    /** @return the glyph bbox width in pixels ({@code x1 - x0}) */
    public int glyphWidth() {
        // The result can be 0 for blank glyphs. Nothing in this record prevents x1 < x0, so
        // callers clamp as Font does.
        return x1 - x0;
    }

    /** @return the glyph bbox height in pixels ({@code y1 - y0}) */
    public int glyphHeight() {
        return y1 - y0;
    }
}
