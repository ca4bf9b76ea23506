/*
 * Decodes a complete PNG byte array into a DecodedPng with 8-bit RGB samples and an optional 8-bit
 * alpha plane. decode checks the signature and walks the chunks, verifying each CRC. It keeps the
 * IHDR fields and the PLTE and tRNS payloads, and joins the IDAT payloads in order. After IEND it
 * inflates the joined data into a buffer sized from the header, undoes each row's filter through
 * applyFilter and paeth, then expands the colour type to RGB plus alpha. Every failure, including
 * wrapped IOException and DataFormatException, surfaces as OpenImageCodecException.
 */
package cloud.alvelor.base.image.codec.png;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Minimal PNG decoder.
 *
 * <p>Supported: bit depth 8, truecolor (2), truecolor+alpha (6),
 * grayscale+alpha (4), grayscale (0), indexed (3) with PLTE and optional tRNS,
 * non-interlaced. Unsupported: Adam7 interlace, 16-bit.</p>
 */
public final class PngDecoder {

    /** PNG magic bytes: {@code 89 50 4E 47 0D 0A 1A 0A}. */
    private static final byte[] PNG_SIGNATURE = new byte[]{
            (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Chunk type tags packed as big-endian ints, so a type read with readInt can be compared to
     * these with ==.
     */
    private static final int CHUNK_IHDR = chunkType("IHDR");
    private static final int CHUNK_PLTE = chunkType("PLTE");
    private static final int CHUNK_IDAT = chunkType("IDAT");
    private static final int CHUNK_IEND = chunkType("IEND");
    private static final int CHUNK_TRNS = chunkType("tRNS");

    private PngDecoder() {
        // utility
    }

    /**
     * Decode a PNG payload.
     *
     * @param pngBytes full PNG file bytes; may not be null
     * @return decoded image
     * @throws OpenImageCodecException when the PNG is malformed, unsupported,
     *                                 too large, or compressed data size exceeds limit
     */
    public static DecodedPng decode(byte[] pngBytes) {
        // The null check comes first so the length and signature checks below can index the array.
        if (pngBytes == null) {
            throw new OpenImageCodecException("unsupported PNG variant: input is null");
        }
        if (pngBytes.length < PNG_SIGNATURE.length) {
            throw new OpenImageCodecException("unsupported PNG variant: input too short for signature");
        }
        // All eight signature bytes must match exactly; the chunk stream is then read from offset
        // 8.
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (pngBytes[i] != PNG_SIGNATURE[i]) {
                throw new OpenImageCodecException("unsupported PNG variant: bad signature");
            }
        }

        // DataInputStream.readInt reads big-endian, which matches PNG's byte order for lengths,
        // types and CRCs.
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(pngBytes, PNG_SIGNATURE.length, pngBytes.length - PNG_SIGNATURE.length));

        // IHDR fields
        int width = -1;
        // The -1 values mark header fields as unset; the missing-IHDR check after the loop relies
        // on them.
        int height = -1;
        int bitDepth = -1;
        int colorType = -1;
        int interlace = -1;
        // These stay null unless a PLTE or tRNS chunk appears; a later chunk of the same type
        // replaces an earlier one.
        byte[] palette = null;
        byte[] transparency = null;
        // IDAT payloads are appended in file order because a single zlib stream may be split
        // across several IDAT chunks.
        ByteArrayOutputStream idatBuf = new ByteArrayOutputStream(4096);
        boolean sawIend = false;

        try {
            // On a ByteArrayInputStream, available() is the count of unread bytes, so the loop
            // also ends at end of input without IEND; that case is rejected after the loop.
            while (in.available() > 0) {
                int length = in.readInt();
                // The length is read as a signed int, so the bound rejects values with the top bit
                // set before any array is allocated for the data.
                if (length < 0 || length > 268435456L) {
                    throw new OpenImageCodecException(
                            "unsupported PNG variant: chunk length out of range: " + length);
                }
                int type = in.readInt();
                byte[] data = new byte[length];
                // readFully throws EOFException when the chunk is shorter than declared; the catch
                // below reports it as a truncated stream.
                in.readFully(data);
                int declaredCrc = in.readInt();

                // verify CRC = CRC-32 over (type bytes + data bytes)
                CRC32 crc = new CRC32();
                // The CRC covers the four type bytes and the data but not the length field;
                // intToBytes restores the type bytes in file order.
                crc.update(intToBytes(type));
                crc.update(data);
                // getValue returns the unsigned 32-bit CRC in a long; the int cast keeps the low
                // 32 bits so it compares bit-for-bit with the signed value from readInt.
                int computedCrc = (int) crc.getValue();
                if (computedCrc != declaredCrc) {
                    throw new OpenImageCodecException(
                            "unsupported PNG variant: CRC mismatch on chunk " + chunkTypeToString(type));
                }

                // IHDR layout: width at bytes 0 to 3, height at 4 to 7, then one byte each for bit
                // depth, colour type, compression, filter method and interlace.
                if (type == CHUNK_IHDR) {
                    if (data.length != 13) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: IHDR length != 13");
                    }
                    width = readIntBE(data, 0);
                    height = readIntBE(data, 4);
                    bitDepth = data[8] & 0xFF;
                    colorType = data[9] & 0xFF;
                    int compression = data[10] & 0xFF;
                    int filterMethod = data[11] & 0xFF;
                    interlace = data[12] & 0xFF;

                    // readIntBE yields a signed int, so a dimension with its top bit set is
                    // negative and is rejected here as well.
                    if (width <= 0 || height <= 0) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: non-positive dimensions");
                    }
                    if (bitDepth != 8) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: bit depth " + bitDepth + " (only 8 supported)");
                    }
                    if (colorType != 0 && colorType != 2 && colorType != 3
                            && colorType != 4 && colorType != 6) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: colorType " + colorType);
                    }
                    if (compression != 0) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: compression method " + compression);
                    }
                    if (filterMethod != 0) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: filter method " + filterMethod);
                    }
                    if (interlace != 0) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: interlaced (Adam7) PNGs are not supported");
                    }
                    // width*height guard
                    long pixelCount = (long) width * height;
                    // The product is taken in long so large dimensions cannot overflow; the limit
                    // is 67,108,864 pixels, so 8192x8192 passes and 8193x8192 fails.
                    if (pixelCount > 64L * 1024 * 1024) { // 8192x8192 limit
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: image too large ("
                                        + width + "x" + height + ")");
                    }
                } else if (type == CHUNK_PLTE) {
                    // Each palette entry is three bytes, red, green and blue, in index order.
                    if (length % 3 != 0) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: PLTE length not a multiple of 3");
                    }
                    palette = data;
                } else if (type == CHUNK_TRNS) {
                    // tRNS is kept raw and only interpreted, according to colour type, after
                    // decompression.
                    transparency = data;
                } else if (type == CHUNK_IDAT) {
                    // Guard: total compressed IDAT size
                    if ((long) idatBuf.size() + data.length > 268435456L) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: compressed IDAT exceeds 268435456 bytes");
                    }
                    idatBuf.write(data, 0, data.length);
                } else if (type == CHUNK_IEND) {
                    sawIend = true;
                    // Breaking here stops the scan, so any bytes after IEND are never read.
                    break;
                }
                // all other chunks are silently skipped
            }
        } catch (IOException e) {
            // Reading a ByteArrayInputStream past its end is what raises IOException here.
            throw new OpenImageCodecException("unsupported PNG variant: truncated stream", e);
        }

        // Without an IHDR chunk, width, height and colorType still hold their -1 sentinels.
        if (width < 0 || height < 0 || colorType < 0) {
            throw new OpenImageCodecException("unsupported PNG variant: missing IHDR");
        }
        if (!sawIend) {
            throw new OpenImageCodecException("unsupported PNG variant: missing IEND");
        }
        if (idatBuf.size() == 0) {
            throw new OpenImageCodecException("unsupported PNG variant: missing IDAT");
        }
        // Indexed images need PLTE to map indices to colours in the conversion step.
        if (colorType == 3 && palette == null) {
            throw new OpenImageCodecException("unsupported PNG variant: indexed colorType without PLTE");
        }

        byte[] compressed = idatBuf.toByteArray();

        // Decompress using zlib inflater
        int bytesPerPixel = bytesPerPixelFor(colorType);
        // One unfiltered row, e.g. 100 RGBA pixels give 400 bytes; each raw row adds one
        // filter-type byte, so 401 bytes times height.
        final long maxRowBytes = (long) width * bytesPerPixel;
        long totalRaw = maxRowBytes + 1L; // filter byte prefix
        totalRaw *= height;
        if (totalRaw > 268435456L) {
            throw new OpenImageCodecException(
                    "unsupported PNG variant: decoded raw size exceeds limit");
        }
        // The int cast cannot overflow because totalRaw has just been bounded.
        byte[] raw = new byte[(int) totalRaw];

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            int offset = 0;
            // inflate may fill only part of the buffer per call, so it is called until the buffer
            // is full or no progress can be made.
            while (offset < raw.length) {
                int n = inflater.inflate(raw, offset, raw.length - offset);
                // A zero return with the stream finished or wanting a dictionary leaves the loop,
                // and the size check below then fails; a zero return needing more input means the
                // compressed data ran out; otherwise the loop calls inflate again.
                if (n == 0) {
                    if (inflater.finished() || inflater.needsDictionary()) {
                        break;
                    }
                    if (inflater.needsInput()) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: incomplete IDAT data");
                    }
                }
                offset += n;
            }
            // The inflated size must equal the size derived from IHDR exactly, or the row walk
            // below would read past the data.
            if (offset != raw.length) {
                throw new OpenImageCodecException(
                        "unsupported PNG variant: IDAT decompresses to " + offset
                                + " bytes but expected " + raw.length);
            }
        } catch (DataFormatException e) {
            throw new OpenImageCodecException("unsupported PNG variant: zlib data format error", e);
        } finally {
            // end() frees the Inflater's native resources on every path, including the exception
            // paths.
            inflater.end();
        }

        // Unfilter
        int rowLen = (int) maxRowBytes;
        // The output omits the per-row filter bytes, leaving rowLen * height bytes.
        byte[] unfiltered = new byte[rowLen * height];
        // prevRow starts as zeros, which is how Up, Average and Paeth treat the row above the
        // first row.
        byte[] prevRow = new byte[rowLen];
        byte[] curRow = new byte[rowLen];

        int srcIdx = 0;
        int dstIdx = 0;
        for (int y = 0; y < height; y++) {
            // Each raw row is one filter-type byte followed by rowLen filtered bytes.
            int filter = raw[srcIdx++] & 0xFF;
            applyFilter(filter, raw, srcIdx, rowLen, bytesPerPixel, prevRow, curRow);
            srcIdx += rowLen;
            System.arraycopy(curRow, 0, unfiltered, dstIdx, rowLen);
            dstIdx += rowLen;
            // swap rows
            byte[] tmp = prevRow;
            // Swapping reuses two buffers; the old previous row can be overwritten because every
            // filter case writes all rowLen bytes of out or throws.
            prevRow = curRow;
            curRow = tmp;
        }

        // Convert to RGB + alpha
        int pixelCount = width * height;
        // width*height is at most 67,108,864 here, so times 3 still fits in an int.
        byte[] rgb = new byte[pixelCount * 3];
        byte[] alpha = null;

        switch (colorType) {
            case 0: {
                // grayscale
                for (int p = 0; p < pixelCount; p++) {
                    byte g = unfiltered[p];
                    rgb[p * 3] = g;
                    rgb[p * 3 + 1] = g;
                    rgb[p * 3 + 2] = g;
                }
                // Grayscale tRNS holds a two-byte big-endian key; at 8-bit depth only the low byte
                // is compared. Pixels equal to it get alpha 0 and all others get 255.
                if (transparency != null && transparency.length >= 2) {
                    // grayscale tRNS key: 2 bytes (big-endian) on 8-bit images
                    int trnsValue = transparency[1] & 0xFF;
                    alpha = new byte[pixelCount];
                    for (int p = 0; p < pixelCount; p++) {
                        alpha[p] = ((unfiltered[p] & 0xFF) == trnsValue) ? 0 : (byte) 0xFF;
                    }
                }
                break;
            }
            case 2: {
                // truecolor RGB
                System.arraycopy(unfiltered, 0, rgb, 0, rgb.length);
                // The RGB key is three two-byte big-endian samples, so the 8-bit values sit at
                // offsets 1, 3 and 5.
                if (transparency != null && transparency.length >= 6) {
                    int tr = transparency[1] & 0xFF;
                    int tg = transparency[3] & 0xFF;
                    int tb = transparency[5] & 0xFF;
                    alpha = new byte[pixelCount];
                    for (int p = 0; p < pixelCount; p++) {
                        boolean match = (rgb[p * 3] & 0xFF) == tr
                                && (rgb[p * 3 + 1] & 0xFF) == tg
                                && (rgb[p * 3 + 2] & 0xFF) == tb;
                        alpha[p] = match ? 0 : (byte) 0xFF;
                    }
                }
                break;
            }
            case 3: {
                // indexed
                int paletteEntries = palette.length / 3;
                for (int p = 0; p < pixelCount; p++) {
                    int index = unfiltered[p] & 0xFF;
                    // Each index must fall inside the palette; with a 16-entry palette, index 16
                    // is rejected.
                    if (index >= paletteEntries) {
                        throw new OpenImageCodecException(
                                "unsupported PNG variant: palette index " + index
                                        + " out of range " + paletteEntries);
                    }
                    int ix = index * 3;
                    rgb[p * 3] = palette[ix];
                    rgb[p * 3 + 1] = palette[ix + 1];
                    rgb[p * 3 + 2] = palette[ix + 2];
                }
                // For indexed images tRNS gives one alpha per palette index; indices past its end
                // are opaque, e.g. a two-byte tRNS sets alpha for indices 0 and 1 only.
                if (transparency != null) {
                    alpha = new byte[pixelCount];
                    for (int p = 0; p < pixelCount; p++) {
                        int index = unfiltered[p] & 0xFF;
                        alpha[p] = (index < transparency.length)
                                ? transparency[index] : (byte) 0xFF;
                    }
                }
                break;
            }
            case 4: {
                // grayscale + alpha
                alpha = new byte[pixelCount];
                for (int p = 0; p < pixelCount; p++) {
                    byte g = unfiltered[p * 2];
                    byte a = unfiltered[p * 2 + 1];
                    rgb[p * 3] = g;
                    rgb[p * 3 + 1] = g;
                    rgb[p * 3 + 2] = g;
                    alpha[p] = a;
                }
                break;
            }
            case 6: {
                // truecolor + alpha
                alpha = new byte[pixelCount];
                for (int p = 0; p < pixelCount; p++) {
                    int srcOff = p * 4;
                    int dstOff = p * 3;
                    rgb[dstOff] = unfiltered[srcOff];
                    rgb[dstOff + 1] = unfiltered[srcOff + 1];
                    rgb[dstOff + 2] = unfiltered[srcOff + 2];
                    alpha[p] = unfiltered[srcOff + 3];
                }
                break;
            }
            default:
                throw new OpenImageCodecException(
                        "unsupported PNG variant: colorType " + colorType);
        }

        return new DecodedPng(width, height, rgb, alpha);
    }

    // ---- PNG filter implementations ----

    private static void applyFilter(int filter, byte[] raw, int rawOff, int rowLen, int bpp,
                                     byte[] prev, byte[] out) {
        // Rebuilds one row into out from the filtered bytes at raw[rawOff] and the reconstructed
        // row above in prev. a is the byte bpp positions to the left in out, b the byte above, and
        // c the one above-left; every sum wraps modulo 256 through the byte cast.
        switch (filter) {
            case 0: // None
                System.arraycopy(raw, rawOff, out, 0, rowLen);
                break;
            case 1: // Sub
                for (int i = 0; i < rowLen; i++) {
                    // Sub adds the reconstructed left byte, e.g. raw 5 with out[i - bpp] equal to
                    // 250 gives 255; bytes in the first pixel have no left neighbour and use 0.
                    int a = (i >= bpp) ? (out[i - bpp] & 0xFF) : 0;
                    out[i] = (byte) ((raw[rawOff + i] & 0xFF) + a);
                }
                break;
            case 2: // Up
                for (int i = 0; i < rowLen; i++) {
                    int b = prev[i] & 0xFF;
                    out[i] = (byte) ((raw[rawOff + i] & 0xFF) + b);
                }
                break;
            case 3: // Average
                for (int i = 0; i < rowLen; i++) {
                    int a = (i >= bpp) ? (out[i - bpp] & 0xFF) : 0;
                    int b = prev[i] & 0xFF;
                    // The average is floored in int before it is added, e.g. a=200 and b=100 add
                    // 150.
                    out[i] = (byte) ((raw[rawOff + i] & 0xFF) + ((a + b) >>> 1));
                }
                break;
            case 4: // Paeth
                for (int i = 0; i < rowLen; i++) {
                    int a = (i >= bpp) ? (out[i - bpp] & 0xFF) : 0;
                    int b = prev[i] & 0xFF;
                    int c = (i >= bpp) ? (prev[i - bpp] & 0xFF) : 0;
                    out[i] = (byte) ((raw[rawOff + i] & 0xFF) + paeth(a, b, c));
                }
                break;
            default:
                throw new OpenImageCodecException(
                        "unsupported PNG variant: filter type " + filter);
        }
    }

    /**
     * Predicts p = a + b - c and returns whichever neighbour is nearest to it, preferring a, then
     * b, then c on ties; with a=10, b=20, c=15, p is 15, giving pa=5, pb=5, pc=0, so c is
     * returned.
     */
    private static int paeth(int a, int b, int c) {
        // PaethPredictor per PNG spec
        int p = a + b - c;
        int pa = Math.abs(p - a);
        int pb = Math.abs(p - b);
        int pc = Math.abs(p - c);
        if (pa <= pb && pa <= pc) {
            return a;
        }
        return (pb <= pc) ? b : c;
    }

    /**
     * Bytes per pixel at 8 bits per sample; this also sets the row length and the left-neighbour
     * distance used by the filters.
     */
    private static int bytesPerPixelFor(int colorType) {
        // bits per sample is 8 per our decoder
        switch (colorType) {
            case 0: return 1; // grayscale
            case 2: return 3; // RGB
            case 3: return 1; // indexed
            case 4: return 2; // grayscale + alpha
            case 6: return 4; // RGBA
            default:
                throw new OpenImageCodecException(
                        "unsupported PNG variant: colorType " + colorType);
        }
    }

    // ---- small helpers ----

    private static int chunkType(String s) {
        // ASCII 4-character chunk type encoded as big-endian int
        return ((s.charAt(0) & 0xFF) << 24)
                | ((s.charAt(1) & 0xFF) << 16)
                | ((s.charAt(2) & 0xFF) << 8)
                | (s.charAt(3) & 0xFF);
    }

    /**
     * Splits a packed type back into four characters, one per byte, for the CRC error message.
     */
    private static String chunkTypeToString(int type) {
        char[] c = new char[4];
        c[0] = (char) ((type >>> 24) & 0xFF);
        c[1] = (char) ((type >>> 16) & 0xFF);
        c[2] = (char) ((type >>> 8) & 0xFF);
        c[3] = (char) (type & 0xFF);
        return new String(c);
    }

    /**
     * Reads four bytes at off as a big-endian signed int, as used for the IHDR width and height.
     */
    private static int readIntBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    /**
     * Reverses chunkType's packing, producing the four type bytes in file order so they can be fed
     * to the CRC.
     */
    private static byte[] intToBytes(int v) {
        return new byte[]{
                (byte) ((v >>> 24) & 0xFF),
                (byte) ((v >>> 16) & 0xFF),
                (byte) ((v >>> 8) & 0xFF),
                (byte) (v & 0xFF)
        };
    }
}
