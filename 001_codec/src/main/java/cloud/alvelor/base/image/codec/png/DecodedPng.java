package cloud.alvelor.base.image.codec.png;

/**
 * Immutable decoded PNG image.
 *
 * <p>Holds width, height, interleaved RGB pixel data and an optional
 * alpha plane expanded to 8 bits per pixel.</p>
 */
public record DecodedPng(int width, int height, byte[] rgb, byte[] alpha) {
}
