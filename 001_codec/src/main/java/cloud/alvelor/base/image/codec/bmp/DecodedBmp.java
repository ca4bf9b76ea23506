package cloud.alvelor.base.image.codec.bmp;

/**
 * Decoded BMP image — RGB byte buffer in row-major order, top-down.
 *
 * <p>Pixel layout: index {@code (y*width + x) * 3 + 0} = R, {@code *3 + 1} = G,
 * {@code *3 + 2} = B. Bottom-up BMPs are flipped to top-down during decode.</p>
 *
 * @param width  positive image width in pixels
 * @param height positive image height in pixels
 * @param rgb    {@code width*height*3} bytes of top-down RGB
 *
 */
public record DecodedBmp(int width, int height, byte[] rgb) {

    /**
     * Compact constructor that validates the rgb buffer length.
     */
    public DecodedBmp {
        if (rgb == null) {
            throw new IllegalArgumentException("rgb cannot be null");
        }
        // This is long so an int overflow of width*height*3 cannot match a wrong buffer length.
        long expected = (long) width * height * 3L;
        if (rgb.length != expected) {
            throw new IllegalArgumentException(
                    "rgb length " + rgb.length + " != " + expected);
        }
    }
}
