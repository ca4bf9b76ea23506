package cloud.alvelor.base.image.codec.webp;

/**
 * WebP header metadata — width and height only.
 */
public record WebpHeader(int width, int height) {
}
