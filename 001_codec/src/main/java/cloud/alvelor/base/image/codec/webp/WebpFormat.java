package cloud.alvelor.base.image.codec.webp;

/**
 * WebP pixel format selector for decoder output.
 */
public enum WebpFormat {

    /** RGB 8-8-8 output — 3 bytes per pixel. No alpha channel preserved. */
    RGB(3),

    /** RGBA 8-8-8-8 output — 4 bytes per pixel. Alpha preserved if present in source. */
    RGBA(4);

    /**
     * Drives buffer sizes, strides and length checks. RGB's 3 bytes leave no room for alpha.
     */
    private final int bytesPerPixel;

    WebpFormat(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
    }

    /** Bytes per pixel for this format. */
    public int bytesPerPixel() {
        return bytesPerPixel;
    }
}
