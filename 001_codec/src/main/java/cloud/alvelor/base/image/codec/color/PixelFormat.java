package cloud.alvelor.base.image.codec.color;

/**
 * Pixel formats supported by the lcms2 color transform path.
 *
 * <p>The {@code nativeValue} is the lcms2 {@code cmsUInt32Number} format constant
 * built from lcms2's packed bit-fields (colour space, channels, bytes per channel,
 * extra channels, swap flags). The native mapping must be kept in lock-step with
 * lcms2's {@code lcms2.h} definitions.</p>
 *
 */
public enum PixelFormat {

    /** Packed 8-bit RGB. */
    RGB_8(0x00040019, 3),
    /** Packed 8-bit RGBA. */
    RGBA_8(0x00040099, 4),
    /** Packed 8-bit BGR. */
    BGR_8(0x00040419, 3),
    /** Packed 8-bit BGRA. */
    BGRA_8(0x00044499, 4),
    /** Packed 8-bit grayscale. */
    GRAY_8(0x00030009, 1),
    /** Packed 8-bit Lab. */
    LAB_8(0x000A0019, 3),
    /** Packed 8-bit CMYK. */
    CMYK_8(0x00060021, 4);

    /**
     * bytesPerPixel must equal the channel and byte counts encoded in nativeValue. ColorTransform
     * sizes and bounds-checks its buffers from this field alone, while lcms2 reads and writes by
     * nativeValue.
     */
    private final int nativeValue;
    private final int bytesPerPixel;

    PixelFormat(int nativeValue, int bytesPerPixel) {
        this.nativeValue = nativeValue;
        this.bytesPerPixel = bytesPerPixel;
    }

    /**
     * Returns the lcms2 native {@code cmsUInt32Number} format constant.
     *
     * @return native format constant
     */
    public int nativeValue() {
        return nativeValue;
    }

    /**
     * Returns the number of bytes per pixel for this format.
     *
     * @return bytes per pixel
     */
    public int bytesPerPixel() {
        return bytesPerPixel;
    }
}
