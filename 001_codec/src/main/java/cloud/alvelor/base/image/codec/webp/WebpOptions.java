package cloud.alvelor.base.image.codec.webp;

/**
 * WebP encoding options.
 *
 * <p>When {@link #lossless()} is {@code true}, quality is ignored. Otherwise
 * {@link #quality()} controls the lossy compression level (0 = smallest file,
 * 100 = best image quality).</p>
 *
 * @param lossless use lossless encoding when true
 * @param quality  lossy quality (0-100); ignored if {@code lossless == true}
 */
public record WebpOptions(boolean lossless, float quality) {

    public WebpOptions {
        // The NaN test is needed because every comparison with NaN is false, so NaN would pass the
        // range checks.
        if (Float.isNaN(quality) || quality < 0 || quality > 100) {
            throw new IllegalArgumentException("quality must be 0-100, got: " + quality);
        }
    }

    /** Defaults: lossy with quality 75. */
    public static WebpOptions defaults() {
        return new WebpOptions(false, 75f);
    }

    /** Lossless encoding — quality ignored. */
    public static WebpOptions losslessDefault() {
        // The 100 only satisfies the range check. Lossless encoding never passes quality to
        // libwebp.
        return new WebpOptions(true, 100f);
    }

    /** Lossy encoding with explicit quality (0-100). */
    public static WebpOptions lossy(float quality) {
        return new WebpOptions(false, quality);
    }
}
