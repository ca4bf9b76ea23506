package cloud.alvelor.base.image.codec.gif;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * GifCodec - Baseline GIF87a/GIF89a reader/writer
 *
 * <p>A pure-JDK GIF codec providing the baseline feature set needed by
 * {@code OpenImageCodec}. This codec only:</p>
 *
 * <ul>
 *   <li>Decodes the <strong>first frame</strong> of a GIF87a/GIF89a stream,
 *       handling the global or local color table and any graphic control
 *       transparency. Interlaced frames cause an
 *       {@link OpenImageCodecException}.</li>
 *   <li>Promotes transparent indices to {@code alpha == 0} on the RGBA side.</li>
 *   <li>Encodes RGBA or RGB input as a single-frame GIF89a. The encoder
 *       builds a color table by first scanning all pixels for unique
 *       colors. If the unique-color count is at or below 256, every color
 *       is used as a palette entry (lossless). Images with more than 256
 *       unique colors throw, surfacing the need for external quantisation.</li>
 * </ul>
 *
 * <p>The LZW decoder handles clear codes mid-stream, a full 4096-entry
 * dictionary, and the "code == next_code" KwKwK case.</p>
 */
public final class GifCodec {

    private static final int MAX_LZW_CODE = 4095; // 12-bit max

    private GifCodec() {
        // utility
    }

    // ==================== Decoder ====================

    /**
     * Decodes the first frame of a GIF87a/GIF89a stream.
     *
     * @param gifBytes the stream
     * @return a {@link DecodedGif} containing RGBA pixels for frame 0
     * @throws OpenImageCodecException if the stream is malformed or uses an
     *                                 unsupported feature (such as interlacing)
     */
    public static DecodedGif decodeFirstFrame(byte[] gifBytes) {
        if (gifBytes == null) {
            throw new OpenImageCodecException("unsupported GIF variant: input is null");
        }
        // 13 bytes is the 6-byte signature plus the 7-byte logical screen descriptor.
        if (gifBytes.length < 13) {
            throw new OpenImageCodecException("unsupported GIF variant: input too short for header");
        }

        Cursor c = new Cursor(gifBytes, 0);

        // Header
        if (gifBytes[0] != 'G' || gifBytes[1] != 'I' || gifBytes[2] != 'F'
                || gifBytes[3] != '8' || (gifBytes[4] != '7' && gifBytes[4] != '9')
                || gifBytes[5] != 'a') {
            throw new OpenImageCodecException("unsupported GIF variant: bad signature");
        }
        c.skip(6);

        // Logical screen descriptor (only needed for canvas size)
        c.readShortLE(); // logical screen width
        c.readShortLE(); // logical screen height
        int packed = c.readByte();
        c.readByte(); // background color index
        c.readByte(); // pixel aspect ratio
        boolean hasGct = (packed & 0x80) != 0;
        // The low three bits N give 2^(N+1) entries of 3 bytes each. For example, N = 7 gives 256
        // entries, which is 768 bytes.
        int gctSize = hasGct ? (1 << ((packed & 0x07) + 1)) : 0;
        byte[] gct = null;
        if (hasGct) {
            gct = new byte[gctSize * 3];
            c.readBytes(gct);
        }

        // Walk blocks until first image descriptor
        int transparentIndex = -1;
        // Only extensions before the first image descriptor are read. The last Graphic Control
        // Extension with its flag set decides which index is transparent.
        while (true) {
            if (c.eof()) {
                throw new OpenImageCodecException("unsupported GIF variant: no image data found");
            }
            int separator = c.readByte();
            if (separator == 0x3B) { // trailer
                throw new OpenImageCodecException("unsupported GIF variant: no image data found");
            }
            if (separator == 0x21) { // extension
                int label = c.readByte();
                if (label == 0xF9) { // Graphic Control Extension
                    int blockSize = c.readByte();
                    if (blockSize != 4) {
                        throw new OpenImageCodecException("unsupported GIF variant: GCE block size " + blockSize);
                    }
                    int gcePacked = c.readByte();
                    c.readShortLE(); // delay
                    int trnsIdx = c.readByte();
                    int terminator = c.readByte();
                    if (terminator != 0) {
                        throw new OpenImageCodecException("unsupported GIF variant: GCE missing terminator");
                    }
                    boolean transparencyFlag = (gcePacked & 0x01) != 0;
                    if (transparencyFlag) {
                        transparentIndex = trnsIdx;
                    }
                } else {
                    // Skip other extensions (sub-block sequence)
                    skipSubBlocks(c);
                }
            } else if (separator == 0x2C) { // image descriptor
                break;
            } else {
                throw new OpenImageCodecException("unsupported GIF variant: unknown block separator 0x" + Integer.toHexString(separator));
            }
        }

        // Image descriptor
        c.readShortLE(); // left offset
        c.readShortLE(); // top offset
        int frameWidth = c.readShortLE();
        int frameHeight = c.readShortLE();
        int frameFlags = c.readByte();
        boolean hasLct = (frameFlags & 0x80) != 0;
        boolean interlaced = (frameFlags & 0x40) != 0;
        if (interlaced) {
            throw new OpenImageCodecException("unsupported GIF variant: interlaced frames not supported");
        }
        // A local color table replaces the global one for this frame only.
        if (hasLct) {
            int lctSize = 1 << ((frameFlags & 0x07) + 1);
            gct = new byte[lctSize * 3];
            c.readBytes(gct);
            gctSize = lctSize;
        }
        if (gct == null) {
            throw new OpenImageCodecException("unsupported GIF variant: missing color table");
        }
        if (frameWidth <= 0 || frameHeight <= 0) {
            throw new OpenImageCodecException("unsupported GIF variant: non-positive frame dimensions");
        }
        long pixelCount = (long) frameWidth * frameHeight;
        // 67108864 is 2^26 pixels, so width * height * 4 stays at most 2^28. This keeps the int
        // products below from overflowing, since each dimension alone may be up to 65535.
        if (pixelCount > 67108864L) {
            throw new OpenImageCodecException(
                    "unsupported GIF variant: image too large (" + frameWidth + "x" + frameHeight + ")");
        }

        // LZW data
        int lzwMinCodeSize = c.readByte();
        // Code sizes 2..8 keep the clear code at 1 << size, at most 256, with room left in the
        // 4096-entry tables.
        if (lzwMinCodeSize < 2 || lzwMinCodeSize > 8) {
            throw new OpenImageCodecException("unsupported GIF variant: LZW min code size " + lzwMinCodeSize);
        }
        byte[] compressed = readSubBlocks(c);
        int[] indexes = lzwDecode(compressed, lzwMinCodeSize, frameWidth * frameHeight);

        // Convert indices to RGBA
        byte[] rgba = new byte[frameWidth * frameHeight * 4];
        // The range check runs before the transparency test, so a transparent index outside the
        // table is still rejected.
        int paletteEntries = gct.length / 3;
        for (int p = 0; p < indexes.length; p++) {
            int idx = indexes[p];
            if (idx >= paletteEntries) {
                throw new OpenImageCodecException(
                        "unsupported GIF variant: palette index " + idx + " out of range " + paletteEntries);
            }
            int o = p * 4;
            if (idx == transparentIndex) {
                rgba[o] = 0;
                rgba[o + 1] = 0;
                rgba[o + 2] = 0;
                rgba[o + 3] = 0;
            } else {
                int p3 = idx * 3;
                rgba[o] = gct[p3];
                rgba[o + 1] = gct[p3 + 1];
                rgba[o + 2] = gct[p3 + 2];
                rgba[o + 3] = (byte) 0xFF;
            }
        }

        return new DecodedGif(frameWidth, frameHeight, rgba);
    }

    /** Reads GIF sub-blocks (concatenates data payloads until the 0-length block). */
    private static byte[] readSubBlocks(Cursor c) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        while (true) {
            int size = c.readByte();
            if (size == 0) {
                break;
            }
            byte[] tmp = new byte[size];
            c.readBytes(tmp);
            out.write(tmp, 0, tmp.length);
        }
        return out.toByteArray();
    }

    /** Skips an extension's sub-block sequence. */
    private static void skipSubBlocks(Cursor c) {
        while (true) {
            int size = c.readByte();
            if (size == 0) {
                return;
            }
            c.skip(size);
        }
    }

    /**
     * Manual LZW decoder (GIF variant with code-size growth).
     *
     * @param compressed    sub-block-concatenated bit stream
     * @param minCodeSize   initial code size, must be &gt;= 2
     * @param expectedSize  number of pixels expected in the output (used to
     *                      size the result and detect a truncated stream)
     * @return decoded palette indices
     */
    private static int[] lzwDecode(byte[] compressed, int minCodeSize, int expectedSize) {
        // For example, min size 8 gives clear 256, end 257, first free code 258, and 9-bit codes.
        int clearCode = 1 << minCodeSize;
        int eoiCode = clearCode + 1;
        int codeSize = minCodeSize + 1;
        int nextCode = eoiCode + 1;
        int codeMask = (1 << codeSize) - 1;

        int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        // Root codes end every prefix chain with -1, which stops the walk below.
        for (int i = 0; i < clearCode; i++) {
            suffix[i] = i;
            prefix[i] = -1;
        }

        int[] result = new int[expectedSize];
        int resultPos = 0;

        // Bit reader
        int bitBuffer = 0;
        int bitCount = 0;
        int srcPos = 0;

        int prevCode = -1;
        int firstChar = 0;

        // Reusable scratch for emitting a code's string
        int[] stack = new int[4096];

        while (true) {
            // Refill bit buffer
            while (bitCount < codeSize) {
                // Running out of input is accepted only once every pixel has been produced, even
                // without an end code. Any shorter stream is rejected.
                if (srcPos >= compressed.length) {
                    if (resultPos >= expectedSize) {
                        return result;
                    }
                    throw new OpenImageCodecException("unsupported GIF variant: truncated LZW stream");
                }
                // Bits are packed LSB-first. The buffer never holds more than 19 bits (11 left
                // over plus 8 new), so an int is enough.
                bitBuffer |= (compressed[srcPos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bitBuffer & codeMask;
            bitBuffer >>>= codeSize;
            bitCount -= codeSize;

            if (code == eoiCode) {
                return result;
            }
            // Resetting prevCode stops the code that follows the clear from creating a dictionary
            // entry.
            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                nextCode = eoiCode + 1;
                prevCode = -1;
                continue;
            }
            int sp = 0;
            int outCode;
            if (code < nextCode) {
                outCode = code;
            } else if (code == nextCode && prevCode != -1) {
                stack[sp++] = firstChar;
                outCode = prevCode;
            } else {
                // Codes beyond nextCode, and a nextCode right after a clear, have no string to
                // decode.
                throw new OpenImageCodecException("unsupported GIF variant: bad LZW code " + code);
            }
            // Walk prefix chain
            int walker = outCode;
            while (walker >= 0) {
                stack[sp++] = suffix[walker];
                walker = prefix[walker];
            }
            // The bottom of the stack is the string's first symbol, which the next dictionary
            // entry and a later KwKwK code both need.
            firstChar = stack[sp - 1];
            for (int i = sp - 1; i >= 0; i--) {
                // Stops a stream from writing past the frame's pixel count.
                if (resultPos >= expectedSize) {
                    throw new OpenImageCodecException(
                            "unsupported GIF variant: LZW stream produced more pixels than expected (" + expectedSize + ")");
                }
                result[resultPos++] = stack[i];
            }
            // No entry is added right after a clear. Once code 4095 exists, adding stops and
            // reading stays at 12 bits until the stream sends a clear code.
            if (prevCode != -1 && nextCode <= MAX_LZW_CODE) {
                prefix[nextCode] = prevCode;
                suffix[nextCode] = firstChar;
                nextCode++;
                // Widen once nextCode reaches 2^codeSize. For example, at codeSize 9 the step
                // happens when nextCode becomes 512, and codes stop growing at 12 bits.
                if (nextCode <= MAX_LZW_CODE && (nextCode & codeMask) == 0 && codeSize < 12) {
                    codeSize++;
                    codeMask = (1 << codeSize) - 1;
                }
            }
            prevCode = code;
        }
    }

    // ==================== Encoder ====================

    /**
     * Encodes RGBA pixels as a single-frame GIF89a stream.
     *
     * <p>The encoder builds a palette by scanning all pixels:</p>
     * <ul>
     *   <li>If the image contains at most 256 unique opaque colors, they are
     *       mapped to exact palette entries (lossless).</li>
     *   <li>Pixels with {@code alpha == 0} are mapped to a single reserved
     *       transparent palette entry.</li>
     *   <li>Images with more than 256 unique colors throw an
     *       {@link OpenImageCodecException} with a message indicating external
     *       quantisation is required.</li>
     * </ul>
     *
     * @param rgba   {@code width * height * 4} bytes
     * @param width  positive pixel width
     * @param height positive pixel height
     * @return GIF89a bytes
     */
    public static byte[] encodeRgba(byte[] rgba, int width, int height) {
        if (rgba == null) {
            throw new IllegalArgumentException("rgba cannot be null");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0, got " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0, got " + height);
        }
        long expected = (long) width * height * 4L;
        if (rgba.length != expected) {
            throw new IllegalArgumentException(
                    "rgba length " + rgba.length + " != " + expected);
        }
        checkEncoderPixelLimit(width, height);
        return encodeInternal(rgba, width, height, /*honourTransparency=*/true);
    }

    /**
     * Encodes RGB pixels as a single-frame GIF89a stream (alpha = opaque).
     *
     * @param rgb    {@code width * height * 3} bytes
     * @param width  positive pixel width
     * @param height positive pixel height
     * @return GIF89a bytes
     */
    public static byte[] encodeRgb(byte[] rgb, int width, int height) {
        if (rgb == null) {
            throw new IllegalArgumentException("rgb cannot be null");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0, got " + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0, got " + height);
        }
        long expected = (long) width * height * 3L;
        if (rgb.length != expected) {
            throw new IllegalArgumentException(
                    "rgb length " + rgb.length + " != " + expected);
        }
        checkEncoderPixelLimit(width, height);
        // The pixel limit check above keeps this cast and the times-4 size within int.
        int pixelCount = (int) ((long) width * height);
        byte[] rgba = new byte[Math.toIntExact(pixelCount * 4L)];
        for (int p = 0; p < pixelCount; p++) {
            rgba[p * 4] = rgb[p * 3];
            rgba[p * 4 + 1] = rgb[p * 3 + 1];
            rgba[p * 4 + 2] = rgb[p * 3 + 2];
            rgba[p * 4 + 3] = (byte) 0xFF;
        }
        // RGB input is always opaque, so no transparent entry is reserved.
        return encodeInternal(rgba, width, height, /*honourTransparency=*/false);
    }

    /**
     * Pre-checks pixel count against the codec's safe limit before any
     * buffer allocation, failing fast with a typed exception.
     */
    private static void checkEncoderPixelLimit(int width, int height) {
        long pixelCount = (long) width * height;
        if (pixelCount > 67108864L) {
            throw new OpenImageCodecException(
                    "GIF dimensions exceed safe limit: " + width + "x" + height
                            + " (" + pixelCount + " pixels > 67108864)");
        }
    }

    private static byte[] encodeInternal(byte[] rgba, int width, int height, boolean honourTransparency) {
        checkEncoderPixelLimit(width, height);

        // Build a palette from the RGBA buffer.
        int pixelCount = (int) ((long) width * height);
        Map<Integer, Integer> colorToIndex = new HashMap<>();
        int transparentIndex = -1;
        int paletteSize = 0;

        // Reserve a transparent index if any pixel has alpha == 0.
        if (honourTransparency) {
            for (int p = 0; p < pixelCount; p++) {
                if ((rgba[p * 4 + 3] & 0xFF) == 0) {
                    transparentIndex = 0;
                    paletteSize = 1;
                    break;
                }
            }
        }
        int[] indexes = new int[pixelCount];
        for (int p = 0; p < pixelCount; p++) {
            int o = p * 4;
            int a = rgba[o + 3] & 0xFF;
            if (honourTransparency && a == 0) {
                indexes[p] = transparentIndex;
                continue;
            }
            int r = rgba[o] & 0xFF;
            int g = rgba[o + 1] & 0xFF;
            int b = rgba[o + 2] & 0xFF;
            // The key holds RGB only. Alpha values 1..254 are encoded as fully opaque, and the RGB
            // of alpha-0 pixels is discarded.
            int key = (r << 16) | (g << 8) | b;
            Integer existing = colorToIndex.get(key);
            if (existing != null) {
                indexes[p] = existing;
            } else {
                if (paletteSize >= 256) {
                    throw new OpenImageCodecException(
                            "unsupported GIF variant: too many unique colors (>256), external quantisation required");
                }
                int idx = paletteSize++;
                colorToIndex.put(key, idx);
                indexes[p] = idx;
            }
        }

        // Round palette size up to next (power-of-two entries, minimum 2 entries)
        if (paletteSize == 0) {
            paletteSize = 1;
        }
        // This finds the smallest k >= 1 with 2^k >= paletteSize. For example, 5 colors give k =
        // 3, which is 8 entries.
        int gctSizePow = 1; // 2 entries minimum
        while ((1 << gctSizePow) < Math.max(paletteSize, 2)) {
            gctSizePow++;
        }
        // Round up to 2^k entries (GIF requires color table size to be a power of 2)
        int gctEntries = (1 << gctSizePow);
        // Unused entries, including the reserved transparent slot 0, stay zero.
        byte[] palette = new byte[gctEntries * 3];
        for (var e : colorToIndex.entrySet()) {
            int color = e.getKey();
            int idx = e.getValue();
            palette[idx * 3] = (byte) ((color >>> 16) & 0xFF);
            palette[idx * 3 + 1] = (byte) ((color >>> 8) & 0xFF);
            palette[idx * 3 + 2] = (byte) (color & 0xFF);
        }

        // Build the GIF stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header GIF89a
        out.write('G');
        out.write('I');
        out.write('F');
        out.write('8');
        out.write('9');
        out.write('a');
        // Logical screen descriptor
        writeShortLE(out, width);
        writeShortLE(out, height);
        // 0xF0 sets the table flag and color resolution 7. The low bits hold k - 1, matching the
        // decoder's 2^(N+1) rule.
        int packed = 0xF0 | (gctSizePow - 1); // global color table flag + color resolution + size
        out.write(packed);
        out.write(0); // background
        out.write(0); // pixel aspect ratio
        // Global color table
        out.writeBytes(palette);

        // Graphic Control Extension (only if transparent)
        if (transparentIndex >= 0) {
            out.write(0x21); // extension introducer
            out.write(0xF9); // GCE label
            out.write(0x04); // block size
            out.write(0x01); // transparency flag
            writeShortLE(out, 0); // delay
            out.write(transparentIndex); // transparent index
            out.write(0x00); // block terminator
        }

        // Image descriptor
        out.write(0x2C);
        writeShortLE(out, 0); // left
        writeShortLE(out, 0); // top
        writeShortLE(out, width);
        writeShortLE(out, height);
        out.write(0x00); // no LCT, no interlace

        // LZW minimum code size: at least 2 per spec
        int lzwMinCodeSize = Math.max(2, gctSizePow);
        out.write(lzwMinCodeSize);
        byte[] compressed = lzwEncode(indexes, lzwMinCodeSize);
        writeSubBlocks(out, compressed);

        // End of image
        out.write(0x00);

        // Trailer
        out.write(0x3B);

        return out.toByteArray();
    }

    /**
     * Simple dictionary-based LZW encoder (GIF variant with code-size growth
     * and a clear code when the dictionary is full).
     */
    private static byte[] lzwEncode(int[] indexes, int minCodeSize) {
        int clearCode = 1 << minCodeSize;
        int eoiCode = clearCode + 1;
        int codeSize = minCodeSize + 1;
        int nextCode = eoiCode + 1;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitWriter bw = new BitWriter(out);

        // The key packs the prefix code into the high 32 bits and the next index into the low 32.
        Map<Long, Integer> dict = new HashMap<>();

        // A leading clear code starts the decoder from a known dictionary state.
        bw.writeBits(clearCode, codeSize);

        if (indexes.length == 0) {
            bw.writeBits(eoiCode, codeSize);
            bw.flush();
            return out.toByteArray();
        }

        int prefix = indexes[0];
        for (int i = 1; i < indexes.length; i++) {
            int k = indexes[i];
            long key = ((prefix & 0xFFFFFFFFL) << 32) | (k & 0xFFFFFFFFL);
            Integer existing = dict.get(key);
            if (existing != null) {
                prefix = existing;
            } else {
                // Emit current prefix
                bw.writeBits(prefix, codeSize);
                if (nextCode <= MAX_LZW_CODE) {
                    dict.put(key, nextCode);
                    nextCode++;
                    // The encoder's dictionary runs one entry ahead of the decoder's, so it widens
                    // one entry later than the decoder's nextCode test. For example, at 9 bits it
                    // switches to 10 after assigning code 512.
                    if (nextCode - 1 == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                } else {
                    // Reset dictionary
                    bw.writeBits(clearCode, codeSize);
                    dict.clear();
                    codeSize = minCodeSize + 1;
                    nextCode = eoiCode + 1;
                }
                prefix = k;
            }
        }
        // The pending string must be written before the end code, or the final pixels are lost.
        bw.writeBits(prefix, codeSize);
        bw.writeBits(eoiCode, codeSize);
        bw.flush();
        return out.toByteArray();
    }

    /** Writes data as GIF sub-blocks (length-prefixed payloads of at most 255 bytes each). */
    private static void writeSubBlocks(ByteArrayOutputStream out, byte[] data) {
        int pos = 0;
        // Empty data writes no blocks. The caller writes the terminating zero block.
        while (pos < data.length) {
            int n = Math.min(255, data.length - pos);
            out.write(n);
            out.write(data, pos, n);
            pos += n;
        }
    }

    private static void writeShortLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        // GIF fields are 16-bit little-endian, so 300 is written as 0x2C then 0x01.
        out.write((v >>> 8) & 0xFF);
    }

    /** Tiny LSB-first bit writer used by the encoder. */
    private static final class BitWriter {
        private final ByteArrayOutputStream out;
        private int buffer;
        private int bitsInBuffer;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        void writeBits(int value, int nBits) {
            // The value is masked to nBits. Fewer than 8 bits remain buffered between calls.
            buffer |= (value & ((1 << nBits) - 1)) << bitsInBuffer;
            bitsInBuffer += nBits;
            while (bitsInBuffer >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                bitsInBuffer -= 8;
            }
        }

        void flush() {
            // The last partial byte is padded with zero bits.
            if (bitsInBuffer > 0) {
                out.write(buffer & 0xFF);
                buffer = 0;
                bitsInBuffer = 0;
            }
        }
    }

    /** Tiny byte-level cursor used by the decoder. */
    private static final class Cursor {
        private final byte[] buf;
        private int pos;

        Cursor(byte[] buf, int pos) {
            this.buf = buf;
            this.pos = pos;
        }

        int readByte() {
            if (pos >= buf.length) {
                throw new OpenImageCodecException("unsupported GIF variant: truncated stream");
            }
            return buf[pos++] & 0xFF;
        }

        int readShortLE() {
            int lo = readByte();
            int hi = readByte();
            return (hi << 8) | lo;
        }

        void readBytes(byte[] dst) {
            if (pos + dst.length > buf.length) {
                throw new OpenImageCodecException("unsupported GIF variant: truncated stream");
            }
            System.arraycopy(buf, pos, dst, 0, dst.length);
            pos += dst.length;
        }

        void skip(int n) {
            if (pos + n > buf.length) {
                throw new OpenImageCodecException("unsupported GIF variant: truncated stream");
            }
            pos += n;
        }

        boolean eof() {
            return pos >= buf.length;
        }
    }
}
