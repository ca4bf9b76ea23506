package cloud.alvelor.base.image.codec.color;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import org.junit.jupiter.api.Test;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;

import static org.junit.jupiter.api.Assertions.*;

class ColorTransformTest {

    @Test
    void srgbWhiteToLab() {
        try (ColorProfile srgb = ColorProfile.srgb(); ColorProfile lab = ColorProfile.lab();
             ColorTransform t = ColorTransform.create(srgb, PixelFormat.RGB_8, lab, PixelFormat.LAB_8,
                     RenderingIntent.PERCEPTUAL)) {
            byte[] out = t.apply(new byte[]{(byte) 255, (byte) 255, (byte) 255});
            assertArrayEquals(new int[]{255, 128, 128}, new int[]{out[0] & 0xFF, out[1] & 0xFF, out[2] & 0xFF});
        }
    }

    @Test
    void iccProfileReordersChannels() {
        byte[] icc = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        try (ColorProfile p = ColorProfile.fromIccBytes(icc);
             ColorTransform t = ColorTransform.create(p, PixelFormat.RGB_8, p, PixelFormat.BGRA_8,
                     RenderingIntent.RELATIVE_COLORIMETRIC)) {
            byte[] out = t.apply(new byte[]{(byte) 255, 0, 0, 0, 0, (byte) 255});
            assertEquals(8, out.length);
            assertEquals((byte) 255, out[2]);   // red lands third
            assertEquals(0, out[0]);
            assertEquals((byte) 255, out[4]);   // blue lands first
        }
        assertThrows(OpenImageCodecException.class, () -> ColorProfile.fromIccBytes(new byte[]{1, 2, 3}));
    }
}
