package cloud.alvelor.base.image.codec.internal.color;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * Downcall handles into lcms2 ({@code liblcms2.so.2})
 * lcms2（{@code liblcms2.so.2}）的下行调用句柄
 */
public final class Lcms2Bindings {

    private static final Linker LINKER = Linker.nativeLinker();
    private static final SymbolLookup LIB = SymbolLookup.libraryLookup("liblcms2.so.2", Arena.global());

    /** {@code cmsHPROFILE cmsCreate_sRGBProfile(void)} */
    public static final MethodHandle CMS_CREATE_SRGB_PROFILE = bind("cmsCreate_sRGBProfile",
            FunctionDescriptor.of(ADDRESS));
    /** {@code cmsHPROFILE cmsCreateLab4Profile(const cmsCIExyY *whitePoint)} */
    public static final MethodHandle CMS_CREATE_LAB4_PROFILE = bind("cmsCreateLab4Profile",
            FunctionDescriptor.of(ADDRESS, ADDRESS));
    /** {@code cmsHPROFILE cmsCreateXYZProfile(void)} */
    public static final MethodHandle CMS_CREATE_XYZ_PROFILE = bind("cmsCreateXYZProfile",
            FunctionDescriptor.of(ADDRESS));
    /** {@code cmsHPROFILE cmsOpenProfileFromMem(const void *mem, cmsUInt32Number size)} */
    public static final MethodHandle CMS_OPEN_PROFILE_FROM_MEM = bind("cmsOpenProfileFromMem",
            FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_INT));
    /** {@code cmsBool cmsCloseProfile(cmsHPROFILE profile)} */
    public static final MethodHandle CMS_CLOSE_PROFILE = bind("cmsCloseProfile",
            FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /** {@code cmsHTRANSFORM cmsCreateTransform(in, inFormat, out, outFormat, intent, flags)} */
    public static final MethodHandle CMS_CREATE_TRANSFORM = bind("cmsCreateTransform",
            FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT));
    /** {@code void cmsDoTransform(transform, const void *in, void *out, cmsUInt32Number size)} */
    public static final MethodHandle CMS_DO_TRANSFORM = bind("cmsDoTransform",
            FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ADDRESS, JAVA_INT));
    /** {@code void cmsDeleteTransform(cmsHTRANSFORM transform)} */
    public static final MethodHandle CMS_DELETE_TRANSFORM = bind("cmsDeleteTransform",
            FunctionDescriptor.ofVoid(ADDRESS));

    private Lcms2Bindings() {
    }

    private static MethodHandle bind(String name, FunctionDescriptor descriptor) {
        return LINKER.downcallHandle(LIB.findOrThrow(name), descriptor);
    }
}
