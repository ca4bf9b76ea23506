package cloud.alvelor.base.image.codec.color;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import cloud.alvelor.base.image.codec.internal.color.Lcms2Bindings;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Reusable color transform.
 *
 * <p>Wraps an {@code cmsHTRANSFORM}. Use {@link #apply(byte[])} for a single
 * call or {@link #apply(byte[], int, byte[], int, int)} for streaming/partial
 * buffers. Close to free resources. Safe to reuse across multiple
 * {@code apply} calls but NOT safe across threads (no internal locking).</p>
 *
 */
public final class ColorTransform implements AutoCloseable {

    /**
     * The native transform is owned by this instance and freed exactly once, in close.
     */
    private final MemorySegment handle;
    private final PixelFormat inputFormat;
    private final PixelFormat outputFormat;
    private boolean closed;

    private ColorTransform(MemorySegment handle, PixelFormat in, PixelFormat out) {
        this.handle = handle;
        this.inputFormat = in;
        this.outputFormat = out;
    }

    /**
     * Create a color transform between two profiles.
     *
     * @param inProfile  source profile (must not be closed)
     * @param inFormat   input pixel format
     * @param outProfile destination profile (must not be closed)
     * @param outFormat  output pixel format
     * @param intent     rendering intent
     * @return new transform (caller must close)
     * @throws OpenImageCodecException if lcms2 cannot build the transform
     */
    public static ColorTransform create(ColorProfile inProfile, PixelFormat inFormat,
                                        ColorProfile outProfile, PixelFormat outFormat,
                                        RenderingIntent intent) {
        if (inProfile == null) {
            throw new IllegalArgumentException("inProfile cannot be null");
        }
        if (inFormat == null) {
            throw new IllegalArgumentException("inFormat cannot be null");
        }
        if (outProfile == null) {
            throw new IllegalArgumentException("outProfile cannot be null");
        }
        if (outFormat == null) {
            throw new IllegalArgumentException("outFormat cannot be null");
        }
        if (intent == null) {
            throw new IllegalArgumentException("intent cannot be null");
        }
        // handle() throws IllegalStateException if either profile is already closed, before any
        // native call is made.
        MemorySegment inH = inProfile.handle();
        MemorySegment outH = outProfile.handle();
        MemorySegment h;
        try {
            // last argument: no transform flags
            h = (MemorySegment) Lcms2Bindings.CMS_CREATE_TRANSFORM.invokeExact(
                    inH, inFormat.nativeValue(),
                    outH, outFormat.nativeValue(),
                    intent.nativeValue(),
                    0);
        } catch (Throwable t) {
            throw new OpenImageCodecException("cmsCreateTransform invocation failed: " + t.getMessage(), t);
        }
        // lcms2 reports an unbuildable transform as NULL, not as an exception.
        if (h.equals(MemorySegment.NULL)) {
            throw new OpenImageCodecException(
                    "cmsCreateTransform returned NULL (incompatible formats / profiles?)");
        }
        return new ColorTransform(h, inFormat, outFormat);
    }

    /**
     * Apply the transform to a whole byte buffer.
     *
     * <p>The whole {@code input.length} is interpreted as a single pixel array;
     * it must be a multiple of {@code inputFormat.bytesPerPixel()}.</p>
     *
     * @param input source bytes (multiple of bytesPerPixel)
     * @return new output byte array of size {@code pixelCount * outputFormat.bytesPerPixel()}
     * @throws IllegalArgumentException on misaligned input
     * @throws IllegalStateException    if the transform is closed
     */
    public byte[] apply(byte[] input) {
        if (input == null) {
            throw new IllegalArgumentException("input cannot be null");
        }
        int inBpp = inputFormat.bytesPerPixel();
        if (input.length % inBpp != 0) {
            throw new IllegalArgumentException(
                    "input length " + input.length + " not aligned to bytesPerPixel " + inBpp);
        }
        int pixelCount = input.length / inBpp;
        // Output size follows the output format, not the input length. 1,000 RGB_8 pixels (3,000
        // bytes) to CMYK_8 need 4,000 bytes, and GRAY_8 to RGBA_8 quadruples the size. So this is
        // long and checked against Integer.MAX_VALUE.
        long outBytesL = (long) pixelCount * outputFormat.bytesPerPixel();
        if (outBytesL > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "Output buffer size exceeds Integer.MAX_VALUE: " + outBytesL);
        }
        byte[] output = new byte[(int) outBytesL];
        apply(input, 0, output, 0, pixelCount);
        return output;
    }

    /**
     * Apply the transform to a sub-range of the input/output buffers.
     *
     * @param input        source bytes
     * @param inputOffset  starting offset in {@code input}
     * @param output       destination buffer
     * @param outputOffset starting offset in {@code output}
     * @param pixelCount   number of pixels to transform
     * @throws IllegalArgumentException if the requested range falls outside the buffers
     *                                  or arguments are inconsistent
     * @throws IllegalStateException    if the transform is closed
     */
    public void apply(byte[] input, int inputOffset,
                      byte[] output, int outputOffset,
                      int pixelCount) {
        // The closed check comes first, so a closed transform fails with IllegalStateException
        // even when other arguments are bad.
        if (closed) {
            throw new IllegalStateException("ColorTransform is closed");
        }
        if (input == null) {
            throw new IllegalArgumentException("input cannot be null");
        }
        if (output == null) {
            throw new IllegalArgumentException("output cannot be null");
        }
        if (pixelCount < 0) {
            throw new IllegalArgumentException("pixelCount must be >= 0, got " + pixelCount);
        }
        int inBpp = inputFormat.bytesPerPixel();
        int outBpp = outputFormat.bytesPerPixel();
        // Byte counts are long, and the checks compare against length - offset, so no int addition
        // can overflow.
        long inBytes = (long) pixelCount * inBpp;
        long outBytes = (long) pixelCount * outBpp;
        if (inputOffset < 0 || inBytes > (long) input.length - inputOffset) {
            throw new IllegalArgumentException(
                    "inputOffset/pixelCount out of range: offset=" + inputOffset
                            + " bytesNeeded=" + inBytes + " arrayLen=" + input.length);
        }
        if (outputOffset < 0 || outBytes > (long) output.length - outputOffset) {
            throw new IllegalArgumentException(
                    "outputOffset/pixelCount out of range: offset=" + outputOffset
                            + " bytesNeeded=" + outBytes + " arrayLen=" + output.length);
        }
        // This return comes after the range checks, so bad offsets are still rejected when
        // pixelCount is 0.
        if (pixelCount == 0) {
            return;
        }

        // Marshal: copy in → confined arena segment, transform, copy out → byte[]
        try (Arena arena = Arena.ofConfined()) {
            // Both native buffers live only until this block ends. The result is copied out before
            // then.
            MemorySegment inSeg = arena.allocate(inBytes);
            MemorySegment outSeg = arena.allocate(outBytes);
            // The int cast cannot truncate: the range check above keeps inBytes within
            // input.length.
            MemorySegment.copy(input, inputOffset, inSeg, ValueLayout.JAVA_BYTE, 0L, (int) inBytes);
            try {
                Lcms2Bindings.CMS_DO_TRANSFORM.invokeExact(
                        handle, inSeg, outSeg, pixelCount);
            } catch (Throwable t) {
                throw new OpenImageCodecException("cmsDoTransform invocation failed: " + t.getMessage(), t);
            }
            MemorySegment.copy(outSeg, ValueLayout.JAVA_BYTE, 0L, output, outputOffset, (int) outBytes);
        }
    }

    /**
     * Input pixel format this transform expects.
     *
     * @return input format
     */
    public PixelFormat inputFormat() {
        return inputFormat;
    }

    /**
     * Output pixel format this transform produces.
     *
     * @return output format
     */
    public PixelFormat outputFormat() {
        return outputFormat;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // As in ColorProfile, the flag is set before the native call, so a failed close is never
        // retried on the same handle.
        closed = true;
        try {
            Lcms2Bindings.CMS_DELETE_TRANSFORM.invokeExact(handle);
        } catch (Throwable t) {
            // Suppress: best-effort cleanup
        }
    }
}
