package cloud.alvelor.base.image.codec.color;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import cloud.alvelor.base.image.codec.internal.color.Lcms2Bindings;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;

/**
 * Reference to a native lcms2 profile.
 *
 * <p>Wraps an opaque native pointer; closing the instance frees the underlying
 * native resource via {@code cmsCloseProfile}. Not thread-safe — caller must
 * ensure no thread is using the handle when {@link #close()} is invoked.</p>
 *
 */
public final class ColorProfile implements AutoCloseable {

    private final MemorySegment handle;
    /**
     * A plain flag with no synchronisation: close and use must happen on one thread, or be ordered
     * by the caller.
     */
    private boolean closed;

    private ColorProfile(MemorySegment handle) {
        this.handle = handle;
    }

    /**
     * Create a built-in sRGB color profile.
     *
     * @return new sRGB profile (caller must close)
     */
    public static ColorProfile srgb() {
        MemorySegment h;
        try {
            // invokeExact needs this cast to match the downcall's return type exactly. Any other
            // type fails with WrongMethodTypeException at run time.
            h = (MemorySegment) Lcms2Bindings.CMS_CREATE_SRGB_PROFILE.invokeExact();
        } catch (Throwable t) {
            throw new OpenImageCodecException("cmsCreate_sRGBProfile invocation failed: " + t.getMessage(), t);
        }
        // lcms2 reports failure by returning a NULL pointer, not by throwing, so every factory
        // checks for it.
        if (h.equals(MemorySegment.NULL)) {
            throw new OpenImageCodecException("cmsCreate_sRGBProfile returned NULL");
        }
        return new ColorProfile(h);
    }

    /**
     * Create a built-in CIE L*a*b* profile (D50 white point).
     *
     * @return new Lab profile (caller must close)
     */
    public static ColorProfile lab() {
        MemorySegment h;
        try {
            // A NULL white point makes lcms2 use its default D50.
            h = (MemorySegment) Lcms2Bindings.CMS_CREATE_LAB4_PROFILE.invokeExact(
                    MemorySegment.NULL);
        } catch (Throwable t) {
            throw new OpenImageCodecException("cmsCreateLab4Profile invocation failed: " + t.getMessage(), t);
        }
        if (h.equals(MemorySegment.NULL)) {
            throw new OpenImageCodecException("cmsCreateLab4Profile returned NULL");
        }
        return new ColorProfile(h);
    }

    /**
     * Create a built-in CIE XYZ (D50) profile.
     *
     * @return new XYZ profile (caller must close)
     */
    public static ColorProfile xyz() {
        MemorySegment h;
        try {
            h = (MemorySegment) Lcms2Bindings.CMS_CREATE_XYZ_PROFILE.invokeExact();
        } catch (Throwable t) {
            throw new OpenImageCodecException("cmsCreateXYZProfile invocation failed: " + t.getMessage(), t);
        }
        if (h.equals(MemorySegment.NULL)) {
            throw new OpenImageCodecException("cmsCreateXYZProfile returned NULL");
        }
        return new ColorProfile(h);
    }

    /**
     * Open an ICC profile from raw bytes.
     *
     * @param iccData raw ICC blob (must not be null or empty)
     * @return new profile (caller must close)
     * @throws OpenImageCodecException if lcms2 cannot parse the data
     */
    public static ColorProfile fromIccBytes(byte[] iccData) {
        if (iccData == null) {
            throw new IllegalArgumentException("iccData cannot be null");
        }
        if (iccData.length == 0) {
            throw new IllegalArgumentException("iccData cannot be empty");
        }
        // Copy bytes into native confined segment for cmsOpenProfileFromMem
        MemorySegment h;
        // The confined arena and its native copy of the ICC data are freed when this block exits,
        // right after the open call returns.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment buf = arena.allocate(iccData.length);
            MemorySegment.copy(iccData, 0, buf, ValueLayout.JAVA_BYTE, 0L, iccData.length);
            try {
                h = (MemorySegment) Lcms2Bindings.CMS_OPEN_PROFILE_FROM_MEM.invokeExact(
                        buf, iccData.length);
            } catch (Throwable t) {
                throw new OpenImageCodecException("cmsOpenProfileFromMem invocation failed: " + t.getMessage(), t);
            }
        }
        if (h.equals(MemorySegment.NULL)) {
            throw new OpenImageCodecException(
                    "cmsOpenProfileFromMem returned NULL: invalid or unsupported ICC data");
        }
        return new ColorProfile(h);
    }

    /**
     * Returns the underlying native pointer. Package-private — used by transform.
     */
    MemorySegment handle() {
        // This guard keeps a freed native pointer from ever reaching lcms2.
        if (closed) {
            throw new IllegalStateException("ColorProfile is closed");
        }
        return handle;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before the native call, so a repeated close never frees the handle
        // twice, even if the first call failed.
        closed = true;
        try {
            int ok = (int) Lcms2Bindings.CMS_CLOSE_PROFILE.invokeExact(handle);
            // ok != 0 means success; ignore failure (best-effort cleanup)
        } catch (Throwable t) {
            // Suppress: best-effort cleanup
        }
    }
}
