package cloud.alvelor.base.image.codec.font;

/**
 * Gray8 coverage bitmap, row-major, one byte per pixel (0 = transparent, 255 = full coverage).
 * Gray8 覆盖率位图，按行存储，每像素一字节（0 透明，255 完全覆盖）。
 *
 * @param width  width in pixels, may be 0 / 宽度（像素），可为 0
 * @param height height in pixels, may be 0 / 高度（像素），可为 0
 * @param pixels {@code width * height} coverage bytes / {@code width * height} 个覆盖率字节
 */
public record Bitmap(int width, int height, byte[] pixels) {
}
