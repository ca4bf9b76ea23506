package cloud.alvelor.base.image.codec.gif;

/**
 * DecodedGif - First-frame decoded GIF result.
 *
 * @param width  pixel width
 * @param height pixel height
 * @param rgba   RGBA byte array with length {@code width * height * 4}
 *               (transparent GIF pixels have alpha {@code 0}; opaque ones
 *               have alpha {@code 255})
 */
public record DecodedGif(int width, int height, byte[] rgba) {
    public DecodedGif {
        if (rgba == null) {
            throw new IllegalArgumentException("rgba cannot be null");
        }
        // The product is taken in long so that large dimensions, such as 40000 x 40000 x 4, cannot
        // wrap an int and pass the check.
        long expected = (long) width * height * 4L;
        if (rgba.length != expected) {
            throw new IllegalArgumentException(
                    "rgba length " + rgba.length + " != " + expected);
        }
    }
}
