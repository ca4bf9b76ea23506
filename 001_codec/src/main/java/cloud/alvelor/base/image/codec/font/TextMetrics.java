package cloud.alvelor.base.image.codec.font;

/**
 * Text metrics at a given pixel em-height, in PIXELS.
 *
 * @param width   horizontal advance of the laid-out string, {@code >= 0} (pixels)
 * @param ascent  pixels above the baseline ({@code >= 0})
 * @param descent pixels below the baseline ({@code <= 0}, negative per font metrics convention)
 * @param lineGap extra leading recommended between lines (pixels)
 */
public record TextMetrics(
        int width,
        int ascent,
        int descent,
        int lineGap
) {

    /**
     * Line height for vertical line stacking.
     *
     * @return {@code ascent - descent + lineGap}
     */
    public int lineHeight() {
        // Descent is negative, so subtracting it adds the depth. For example, 19 - (-5) + 2 gives
        // 26 pixels.
        return ascent - descent + lineGap;
    }
}
