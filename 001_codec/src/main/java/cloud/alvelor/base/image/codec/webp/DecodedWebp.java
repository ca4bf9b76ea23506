package cloud.alvelor.base.image.codec.webp;

/**
 * Decoded WebP result. Pixel bytes are tightly-packed RGB or RGBA depending on format.
 * Length invariant: {@code data.length == (long) width * height * format.bytesPerPixel()}.
 *
 * @param width  image width
 * @param height image height
 * @param data   decoded pixels (R,G,B[,A]) per pixel
 * @param format RGB (3 bytes/px) or RGBA (4 bytes/px)
 */
public record DecodedWebp(int width, int height, byte[] data, WebpFormat format) {
    /**
     * Rejects any pixel array whose length does not match the dimensions and format, so every
     * instance satisfies the length invariant above.
     */
    public DecodedWebp {
        if (data == null) throw new IllegalArgumentException("data cannot be null");
        if (format == null) throw new IllegalArgumentException("format cannot be null");
        // Multiplied as long so large sizes cannot wrap: 50000 * 50000 * 4 = 10,000,000,000, which
        // overflows int.
        long expected = (long) width * height * format.bytesPerPixel();
        if (data.length != expected) {
            throw new IllegalArgumentException(
                "data length " + data.length + " != " + expected
                    + " (width=" + width + " height=" + height + " format=" + format + ")");
        }
    }
}
