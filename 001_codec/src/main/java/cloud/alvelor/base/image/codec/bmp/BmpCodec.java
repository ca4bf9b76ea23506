package cloud.alvelor.base.image.codec.bmp;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;

/**
 * BMP Codec / BMP 编解码器
 *
 * <p>BITMAPINFOHEADER + BI_RGB only.</p>
 *
 * <p>Scope is intentionally narrow:</p>
 * <ul>
 *   <li>DIB header: only the 40-byte BITMAPINFOHEADER is accepted.</li>
 *   <li>Compression: only {@code BI_RGB} (uncompressed).</li>
 *   <li>Bit depths on read: 8 (paletted), 24 (BGR), 32 (BGRA, alpha dropped).</li>
 *   <li>Bit depth on write: 24 (BGR).</li>
 *   <li>Top-down (height &lt; 0) and bottom-up (height &gt; 0) are both
 *       supported; the returned buffer is normalised to top-down RGB.</li>
 * </ul>
 *
 * <p>Other DIB header sizes, RLE4/RLE8, BITFIELDS, embedded JPEG/PNG and
 * other bit depths throw {@link OpenImageCodecException}.</p>
 *
 * <p><strong>线程安全</strong>: 方法无状态，可并发调用。</p>
 * <p><strong>Thread-safe</strong>: methods are stateless and safe to call from multiple threads.</p>
 *
 */
public final class BmpCodec {

    /**
     * The signature is compared against bytes masked with 0xFF, so these hold the unsigned values
     * of 'B' and 'M'.
     */
    private static final int BMP_MAGIC_B = 0x42;
    private static final int BMP_MAGIC_M = 0x4D;
    /**
     * A 14-byte file header is followed by a 40-byte info header, so a palette or pixel data can
     * start at offset 54 at the earliest. The encoder writes pixel data exactly there.
     */
    private static final int FILE_HEADER_SIZE = 14;
    private static final int INFO_HEADER_SIZE = 40; // BITMAPINFOHEADER
    private static final int BI_RGB = 0;

    private BmpCodec() {
    }

    /**
     * Decode a BMP file into an RGB byte buffer (top-down orientation).
     *
     * @param bmpBytes complete BMP file bytes (must not be {@code null})
     * @return decoded image (width, height, RGB written left-to-right top-to-bottom)
     * @throws OpenImageCodecException if the input is malformed or the variant is not
     *                                 BITMAPINFOHEADER+BI_RGB
     */
    public static DecodedBmp decode(byte[] bmpBytes) {
        // decode reports every bad input, null included, as OpenImageCodecException. encode uses
        // IllegalArgumentException instead.
        if (bmpBytes == null) {
            throw new OpenImageCodecException("unsupported BMP variant: input is null");
        }
        // This check keeps every fixed-offset header read below, up to byte 53, inside the array.
        if (bmpBytes.length < FILE_HEADER_SIZE + INFO_HEADER_SIZE) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: input too short for headers");
        }
        if ((bmpBytes[0] & 0xFF) != BMP_MAGIC_B || (bmpBytes[1] & 0xFF) != BMP_MAGIC_M) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: bad magic (expected 'BM')");
        }

        // bfOffBits is read as a signed int, so a stored value of 2^31 or more comes back negative
        // and fails the bounds check further down.
        int bfOffBits = readIntLE(bmpBytes, 10);

        int biSize = readIntLE(bmpBytes, FILE_HEADER_SIZE);
        if (biSize != INFO_HEADER_SIZE) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: DIB header size " + biSize
                            + " (only 40-byte BITMAPINFOHEADER supported)");
        }

        int biWidth = readIntLE(bmpBytes, FILE_HEADER_SIZE + 4);
        int biHeightRaw = readIntLE(bmpBytes, FILE_HEADER_SIZE + 8);
        // readShortLE zero-extends, so planes and bit count are always in 0..65535 and never
        // negative.
        int biPlanes = readShortLE(bmpBytes, FILE_HEADER_SIZE + 12);
        int biBitCount = readShortLE(bmpBytes, FILE_HEADER_SIZE + 14);
        int biCompression = readIntLE(bmpBytes, FILE_HEADER_SIZE + 16);
        // biClrUsed is used only for the 8-bit palette size.
        int biClrUsed = readIntLE(bmpBytes, FILE_HEADER_SIZE + 32);

        if (biPlanes != 1) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: planes=" + biPlanes + " (must be 1)");
        }
        if (biCompression != BI_RGB) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: compression=" + biCompression
                            + " (only BI_RGB / uncompressed supported)");
        }

        if (biWidth <= 0) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: non-positive width " + biWidth);
        }
        // A negative height marks top-down row order.
        boolean topDown = biHeightRaw < 0;
        // Negating Integer.MIN_VALUE leaves it negative, so the height <= 0 check below also
        // rejects it.
        int height = topDown ? -biHeightRaw : biHeightRaw;
        if (height <= 0) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: non-positive height " + biHeightRaw);
        }
        if (biBitCount != 24 && biBitCount != 32 && biBitCount != 8) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: bitCount=" + biBitCount
                            + " (only 8, 24, 32 supported)");
        }
        // The cap is 2^26 pixels. Since height is at least 1, width is also at most 2^26. So
        // width*4 and width*height*3 (at most 201,326,592) fit in an int, and the int arithmetic
        // below relies on that.
        long pixelCount = (long) biWidth * height;
        if (pixelCount > 67108864L) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: image too large ("
                            + biWidth + "x" + height + ")");
        }

        // Optional palette for 8-bit
        byte[] palette = null;
        if (biBitCount == 8) {
            // A zero or negative count means a full 256-entry table. The palette is read right
            // after the 40-byte header, at offset 54.
            int paletteEntries = biClrUsed > 0 ? biClrUsed : 256;
            int paletteOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
            // This is long so a huge biClrUsed cannot wrap. Passing the check bounds the entry
            // count by the file length, so entries*3 fits in an int.
            long paletteBytes = paletteEntries * 4L;
            if (bmpBytes.length < paletteOffset + paletteBytes) {
                throw new OpenImageCodecException(
                        "unsupported BMP variant: truncated palette");
            }
            // File entries are 4-byte B,G,R,reserved quads. They are stored here as R,G,B triples,
            // and the fourth byte is dropped.
            palette = new byte[paletteEntries * 3];
            for (int i = 0; i < paletteEntries; i++) {
                int p = paletteOffset + i * 4;
                int b = bmpBytes[p] & 0xFF;
                int g = bmpBytes[p + 1] & 0xFF;
                int r = bmpBytes[p + 2] & 0xFF;
                palette[i * 3] = (byte) r;
                palette[i * 3 + 1] = (byte) g;
                palette[i * 3 + 2] = (byte) b;
            }
        }

        int bytesPerPixel = biBitCount / 8;
        int rowStride;
        if (biBitCount == 24 || biBitCount == 8) {
            // Rows are padded to a multiple of 4 bytes. At 24-bit, width 5 gives 15 → 16 bytes; at
            // 8-bit, width 5 gives 5 → 8.
            rowStride = ((biWidth * bytesPerPixel + 3) / 4) * 4;
        } else {
            // BI_RGB 32bpp: 4 bytes per pixel is already a multiple of 4, so no padding.
            rowStride = biWidth * 4;
        }
        // This is long so a large stride*height cannot wrap. Once the check passes, every row read
        // below lies inside the array, and its int offsets cannot overflow.
        long needed = bfOffBits + (long) rowStride * height;
        if (bfOffBits <= 0 || needed > bmpBytes.length) {
            throw new OpenImageCodecException(
                    "unsupported BMP variant: pixel data offset/size out of bounds");
        }

        byte[] rgb = new byte[biWidth * height * 3];
        for (int y = 0; y < height; y++) {
            // A bottom-up file stores the last image row first, so file row y becomes image row
            // height-1-y.
            int destRow = topDown ? y : (height - 1 - y);
            int srcRowStart = bfOffBits + y * rowStride;
            int dstRowStart = destRow * biWidth * 3;
            switch (biBitCount) {
                case 8 -> {
                    for (int x = 0; x < biWidth; x++) {
                        int idx = bmpBytes[srcRowStart + x] & 0xFF;
                        // The index is checked per pixel because biClrUsed may declare fewer than
                        // 256 entries. With 256 entries every byte value is valid.
                        int paletteEntries = palette.length / 3;
                        if (idx >= paletteEntries) {
                            throw new OpenImageCodecException(
                                    "unsupported BMP variant: palette index " + idx
                                            + " out of range " + paletteEntries);
                        }
                        int p = idx * 3;
                        int d = dstRowStart + x * 3;
                        rgb[d] = palette[p];
                        rgb[d + 1] = palette[p + 1];
                        rgb[d + 2] = palette[p + 2];
                    }
                }
                case 24 -> {
                    for (int x = 0; x < biWidth; x++) {
                        int s = srcRowStart + x * 3;
                        int d = dstRowStart + x * 3;
                        rgb[d] = bmpBytes[s + 2];     // R
                        rgb[d + 1] = bmpBytes[s + 1]; // G
                        rgb[d + 2] = bmpBytes[s];     // B
                    }
                }
                case 32 -> {
                    for (int x = 0; x < biWidth; x++) {
                        int s = srcRowStart + x * 4;
                        int d = dstRowStart + x * 3;
                        rgb[d] = bmpBytes[s + 2];     // R from BGRA
                        rgb[d + 1] = bmpBytes[s + 1]; // G
                        rgb[d + 2] = bmpBytes[s];     // B
                        // alpha ignored
                    }
                }
                // Bit count was already limited to 8, 24 or 32 above, so this branch never runs.
                default -> throw new OpenImageCodecException(
                        "unsupported BMP variant: bitCount=" + biBitCount);
            }
        }
        return new DecodedBmp(biWidth, height, rgb);
    }

    /**
     * Encode an RGB byte buffer (top-down) as a 24-bit BMP file.
     *
     * @param rgb    RGB byte buffer of length {@code width*height*3}
     * @param width  positive width
     * @param height positive height
     * @return complete BMP file bytes (BITMAPFILEHEADER + 40-byte
     *         BITMAPINFOHEADER + padded pixel data)
     * @throws IllegalArgumentException on length mismatch or non-positive dimensions
     */
    public static byte[] encode(byte[] rgb, int width, int height) {
        if (rgb == null) {
            throw new IllegalArgumentException("rgb cannot be null");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0, got " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0, got " + height);
        }
        // This is long so an overflowing width*height*3 cannot match a wrong array length.
        long expected = (long) width * height * 3L;
        if (rgb.length != expected) {
            throw new IllegalArgumentException(
                    "rgb length " + rgb.length + " != " + expected);
        }

        // Each row is padded to a multiple of 4 bytes. Width 5 gives 15 → 16 bytes, i.e. one zero
        // byte per row.
        long rowStrideL = ((long) width * 3L + 3L) / 4L * 4L;
        long pixelDataSizeL = rowStrideL * height;
        long fileSizeL = FILE_HEADER_SIZE + INFO_HEADER_SIZE + pixelDataSizeL;
        // The file size must fit in an int both to allocate the array and to be stored in the
        // 32-bit header fields.
        if (fileSizeL > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "BMP encode buffer size exceeds Integer.MAX_VALUE: " + fileSizeL);
        }
        int rowStride = (int) rowStrideL;
        int pixelDataSize = (int) pixelDataSizeL;
        int fileSize = (int) fileSizeL;

        byte[] out = new byte[fileSize];

        // BITMAPFILEHEADER (14 bytes)
        out[0] = 'B';
        out[1] = 'M';
        writeIntLE(out, 2, fileSize);
        writeShortLE(out, 6, 0);   // reserved1
        writeShortLE(out, 8, 0);   // reserved2
        // No palette is written, so pixel data starts directly after both headers, at 54.
        writeIntLE(out, 10, FILE_HEADER_SIZE + INFO_HEADER_SIZE); // bfOffBits

        // BITMAPINFOHEADER (40 bytes)
        writeIntLE(out, FILE_HEADER_SIZE, INFO_HEADER_SIZE);
        // Offsets 18, 22, ... are the info-header fields at FILE_HEADER_SIZE + 4, + 8, and so on.
        writeIntLE(out, 18, width);
        // A positive height means bottom-up, so the loop below writes image rows in reverse.
        // decode undoes this.
        writeIntLE(out, 22, height);     // bottom-up
        writeShortLE(out, 26, 1);         // planes
        writeShortLE(out, 28, 24);        // bitCount
        writeIntLE(out, 30, BI_RGB);      // compression
        // biSizeImage counts padding bytes too: rowStride*height.
        writeIntLE(out, 34, pixelDataSize);
        writeIntLE(out, 38, 2835);        // xPelsPerMeter (~72 DPI)
        writeIntLE(out, 42, 2835);        // yPelsPerMeter
        // biClrUsed and biClrImportant are 0, since a 24-bit file has no palette.
        writeIntLE(out, 46, 0);
        writeIntLE(out, 50, 0);

        int dataOffset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
        for (int y = 0; y < height; y++) {
            // output row y corresponds to source row (height-1-y) in bottom-up
            int srcRow = (height - 1 - y) * width * 3;
            int dstRow = dataOffset + y * rowStride;
            for (int x = 0; x < width; x++) {
                int s = srcRow + x * 3;
                int d = dstRow + x * 3;
                // BMP stores pixels as B,G,R, the reverse of the buffer's R,G,B.
                out[d] = rgb[s + 2];     // B
                out[d + 1] = rgb[s + 1]; // G
                out[d + 2] = rgb[s];     // R
            }
            // padding bytes are already 0 from array allocation
        }
        return out;
    }

    /**
     * The value is little-endian. The top byte's bit 7 becomes the int's sign bit.
     */
    private static int readIntLE(byte[] b, int off) {
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    private static int readShortLE(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    private static void writeIntLE(byte[] dst, int off, int v) {
        dst[off] = (byte) (v & 0xFF);
        dst[off + 1] = (byte) ((v >>> 8) & 0xFF);
        dst[off + 2] = (byte) ((v >>> 16) & 0xFF);
        dst[off + 3] = (byte) ((v >>> 24) & 0xFF);
    }

    private static void writeShortLE(byte[] dst, int off, int v) {
        dst[off] = (byte) (v & 0xFF);
        dst[off + 1] = (byte) ((v >>> 8) & 0xFF);
    }
}
