/*
 * Converts between packed RGB/RGBA pixel arrays and WebP bytes by calling libwebp through the
 * method handles in LibWebpBindings. Each public method first validates its input. It then copies
 * the Java array into native memory owned by a confined arena, invokes one native function, and
 * reads the results back into Java objects. Buffers that libwebp allocates, the encoder output and
 * the decoded pixels, are not owned by the arena, so they are released through freeQuietly on both
 * the success and the failure paths. The methods share no mutable state, so each call is
 * independent.
 */
package cloud.alvelor.base.image.codec.webp;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import cloud.alvelor.base.image.codec.internal.webp.LibWebpBindings;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * WebP codec backed by libwebp via FFM API.
 *
 * <p>Lossy encoding uses the quality knob ({@link WebpOptions#quality()});
 * lossless encoding ignores quality.</p>
 */
public final class WebpCodec {

    /**
     * Only static methods are offered, so no instance can be created.
     */
    private WebpCodec() {}

    /**
     * Encode RGB pixel data to WebP.
     *
     * @param rgb     RGB data, 3 bytes per pixel, row-major; length == width * height * 3
     * @param width   image width in pixels
     * @param height  image height in pixels
     * @param options encoding options (lossless / quality)
     * @return WebP bitstream bytes
     * @throws IllegalArgumentException if rgb is null/wrong size or dimensions non-positive
     * @throws OpenImageCodecException  on libwebp encode failure
     */
    public static byte[] encode(byte[] rgb, int width, int height, WebpOptions options) {
        // Passes the format along, which selects both the length check and the native binding used
        // in encodeInternal.
        return encodeInternal(rgb, width, height, options, WebpFormat.RGB);
    }

    /**
     * Encode RGBA pixel data to WebP.
     *
     * @param rgba    RGBA data, 4 bytes per pixel, row-major; length == width * height * 4
     * @param width   image width in pixels
     * @param height  image height in pixels
     * @param options encoding options (lossless / quality)
     * @return WebP bitstream bytes
     * @throws IllegalArgumentException if rgba is null/wrong size or dimensions non-positive
     * @throws OpenImageCodecException  on libwebp encode failure
     */
    public static byte[] encodeRgba(byte[] rgba, int width, int height, WebpOptions options) {
        return encodeInternal(rgba, width, height, options, WebpFormat.RGBA);
    }

    /**
     * Decode WebP bitstream to RGB pixel data.
     *
     * @param webpBytes WebP bytes
     * @return decoded pixels in RGB format (3 bytes/px)
     * @throws IllegalArgumentException if webpBytes is null/empty
     * @throws OpenImageCodecException  on invalid WebP data
     */
    public static DecodedWebp decode(byte[] webpBytes) {
        return decodeInternal(webpBytes, WebpFormat.RGB);
    }

    /**
     * Decode WebP bitstream to RGBA pixel data.
     */
    public static DecodedWebp decodeRgba(byte[] webpBytes) {
        return decodeInternal(webpBytes, WebpFormat.RGBA);
    }

    /**
     * Read WebP header (width/height) without full decoding.
     */
    public static WebpHeader readHeader(byte[] webpBytes) {
        // Runs before any native allocation, so a null or empty array fails fast with
        // IllegalArgumentException.
        validateWebpBytes(webpBytes);
        // The confined arena frees srcBuf and both int slots when the block exits, including when
        // an exception is thrown.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment srcBuf = arena.allocate(webpBytes.length);
            // libwebp cannot read a Java heap array, so the bytes are copied into native memory
            // first.
            MemorySegment.copy(webpBytes, 0, srcBuf, ValueLayout.JAVA_BYTE, 0, webpBytes.length);
            MemorySegment widthOut  = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment heightOut = arena.allocate(ValueLayout.JAVA_INT);

            int rc;
            try {
                // invokeExact needs the exact declared types, hence the long cast on the length
                // and the int cast on the result; a mismatch would throw at call time.
                rc = (int) LibWebpBindings.WEBP_GET_INFO.invokeExact(srcBuf, (long) webpBytes.length, widthOut, heightOut);
            } catch (Throwable t) {
                throw new OpenImageCodecException("WebPGetInfo invocation failed: " + t.getMessage(), t);
            }
            // A zero return is treated as unrecognised data; the width and height slots are not
            // read in that case.
            if (rc == 0) {
                throw new OpenImageCodecException("WebP header read failed: invalid WebP data");
            }
            int w = widthOut.get(ValueLayout.JAVA_INT, 0);
            int h = heightOut.get(ValueLayout.JAVA_INT, 0);
            return new WebpHeader(w, h);
        }
    }

    // ==================== internal ====================

    private static byte[] encodeInternal(byte[] pixels, int width, int height, WebpOptions options, WebpFormat format) {
        if (pixels == null) throw new IllegalArgumentException((format == WebpFormat.RGB ? "rgb" : "rgba") + " cannot be null");
        if (width <= 0) throw new IllegalArgumentException("width must be > 0, got: " + width);
        if (height <= 0) throw new IllegalArgumentException("height must be > 0, got: " + height);
        if (options == null) throw new IllegalArgumentException("options cannot be null");

        // The product is computed in long so that it cannot wrap: 50000 x 50000 x 4 is
        // 10,000,000,000. No byte array can be that long, so such input is rejected here rather
        // than overflowing.
        long expected = (long) width * height * format.bytesPerPixel();
        if (pixels.length != expected) {
            throw new IllegalArgumentException(
                (format == WebpFormat.RGB ? "rgb" : "rgba") + " length " + pixels.length
                    + " != width*height*" + format.bytesPerPixel() + " (" + expected + ")");
        }

        // Cannot overflow, because the length check already bounds width * bytesPerPixel by
        // pixels.length. For example, width 640 in RGB gives a stride of 1920.
        int stride = width * format.bytesPerPixel();

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment srcBuf = arena.allocate(pixels.length);
            MemorySegment.copy(pixels, 0, srcBuf, ValueLayout.JAVA_BYTE, 0, pixels.length);

            MemorySegment outputPtrPtr = arena.allocate(ValueLayout.ADDRESS);
            // The out-pointer slot starts as NULL, so the check below can tell when the encoder
            // never wrote a buffer address.
            outputPtrPtr.set(ValueLayout.ADDRESS, 0, MemorySegment.NULL);

            long outputSize;
            try {
                // Four bindings cover lossless/lossy and RGB/RGBA; the lossless ones take no
                // quality argument.
                if (options.lossless()) {
                    if (format == WebpFormat.RGB) {
                        outputSize = (long) LibWebpBindings.WEBP_ENCODE_LOSSLESS_RGB.invokeExact(
                            srcBuf, width, height, stride, outputPtrPtr);
                    } else {
                        outputSize = (long) LibWebpBindings.WEBP_ENCODE_LOSSLESS_RGBA.invokeExact(
                            srcBuf, width, height, stride, outputPtrPtr);
                    }
                } else {
                    if (format == WebpFormat.RGB) {
                        outputSize = (long) LibWebpBindings.WEBP_ENCODE_RGB.invokeExact(
                            srcBuf, width, height, stride, options.quality(), outputPtrPtr);
                    } else {
                        outputSize = (long) LibWebpBindings.WEBP_ENCODE_RGBA.invokeExact(
                            srcBuf, width, height, stride, options.quality(), outputPtrPtr);
                    }
                }
            } catch (Throwable t) {
                throw new OpenImageCodecException("WebP encode invocation failed: " + t.getMessage(), t);
            }

            // This is the address libwebp stored. It comes back as a zero-length segment until it
            // is reinterpreted.
            MemorySegment outputBufRaw = outputPtrPtr.get(ValueLayout.ADDRESS, 0);
            // Failure is either a non-positive size or a missing buffer; any buffer that was
            // returned is freed before throwing so it is not leaked.
            if (outputSize <= 0 || outputBufRaw.equals(MemorySegment.NULL)) {
                if (!outputBufRaw.equals(MemorySegment.NULL)) {
                    freeQuietly(outputBufRaw);
                }
                throw new OpenImageCodecException("WebP encode failed (size=" + outputSize + ")");
            }
            // A Java byte array is indexed by int, so larger output cannot be returned; the native
            // buffer is freed first.
            if (outputSize > Integer.MAX_VALUE) {
                freeQuietly(outputBufRaw);
                throw new OpenImageCodecException(
                    "WebP encode output exceeds Integer.MAX_VALUE (size=" + outputSize + ")");
            }
            try {
                // Reinterpret gives the segment the reported size so that the bounds-checked copy
                // below can read it.
                MemorySegment outputBuf = outputBufRaw.reinterpret(outputSize);
                byte[] out = new byte[(int) outputSize];
                MemorySegment.copy(outputBuf, ValueLayout.JAVA_BYTE, 0, out, 0, out.length);
                return out;
            } finally {
                // Runs after the copy or if it throws; the caller receives only the Java copy,
                // never native memory.
                freeQuietly(outputBufRaw);
            }
        }
    }

    /**
     * Shared by decode and decodeRgba; format selects both the native binding and the bytes per
     * pixel used for the output length.
     */
    private static DecodedWebp decodeInternal(byte[] webpBytes, WebpFormat format) {
        validateWebpBytes(webpBytes);
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment srcBuf = arena.allocate(webpBytes.length);
            MemorySegment.copy(webpBytes, 0, srcBuf, ValueLayout.JAVA_BYTE, 0, webpBytes.length);
            MemorySegment widthOut  = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment heightOut = arena.allocate(ValueLayout.JAVA_INT);

            MemorySegment outputBufRaw;
            try {
                if (format == WebpFormat.RGB) {
                    outputBufRaw = (MemorySegment) LibWebpBindings.WEBP_DECODE_RGB.invokeExact(
                        srcBuf, (long) webpBytes.length, widthOut, heightOut);
                } else {
                    outputBufRaw = (MemorySegment) LibWebpBindings.WEBP_DECODE_RGBA.invokeExact(
                        srcBuf, (long) webpBytes.length, widthOut, heightOut);
                }
            } catch (Throwable t) {
                throw new OpenImageCodecException("WebP decode invocation failed: " + t.getMessage(), t);
            }

            // A NULL result means decoding failed, and the dimension slots are then ignored.
            if (outputBufRaw.equals(MemorySegment.NULL)) {
                throw new OpenImageCodecException("WebP decode failed: invalid WebP data");
            }
            try {
                // These slots are read only after a successful native call has filled them.
                int width  = widthOut.get(ValueLayout.JAVA_INT, 0);
                int height = heightOut.get(ValueLayout.JAVA_INT, 0);
                if (width <= 0 || height <= 0) {
                    throw new OpenImageCodecException(
                        "WebP header reports non-positive dimensions: " + width + "x" + height);
                }
                long pixelCount = (long) width * height;
                // The cap of 67108864 pixels limits the Java copy. At 4 bytes per pixel it is
                // 268,435,456 bytes, which keeps the int cast below exact. Native decoding has
                // already happened by this point.
                if (pixelCount > 67108864L) {
                    throw new OpenImageCodecException(
                        "WebP dimensions exceed safe limit: " + width + "x" + height
                            + " (" + pixelCount + " pixels > 67108864)");
                }
                long dstLen = pixelCount * format.bytesPerPixel();
                // Sized from the reported dimensions, for example 100x50 RGBA gives 20000 bytes.
                MemorySegment outputBuf = outputBufRaw.reinterpret(dstLen);
                byte[] out = new byte[(int) dstLen];
                MemorySegment.copy(outputBuf, ValueLayout.JAVA_BYTE, 0, out, 0, out.length);
                // The DecodedWebp constructor rechecks the length invariant, which holds here
                // because out was sized from the same values.
                return new DecodedWebp(width, height, out, format);
            } finally {
                // Frees the decoder buffer even when the dimension checks above throw.
                freeQuietly(outputBufRaw);
            }
        }
    }

    /**
     * Shared by decodeInternal and readHeader, so both reject null and zero-length input before
     * allocating.
     */
    private static void validateWebpBytes(byte[] webpBytes) {
        if (webpBytes == null) throw new IllegalArgumentException("webpBytes cannot be null");
        if (webpBytes.length == 0) throw new IllegalArgumentException("webpBytes cannot be empty");
    }

    private static void freeQuietly(MemorySegment ptr) {
        // Accepts null and NULL so that callers can pass any address without checking it first.
        if (ptr == null || ptr.equals(MemorySegment.NULL)) return;
        try {
            // Any throwable is swallowed so that a failed free cannot replace the exception
            // already in flight or discard a result being returned.
            LibWebpBindings.WEBP_FREE.invokeExact(ptr);
        } catch (Throwable ignored) {
            // best-effort cleanup
        }
    }
}
