package cloud.alvelor.base.image.codec.webp;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WebpCodecTest {

    @Test
    void encodesAndDecodes() {
        int w = 16, h = 8;
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < rgba.length; i++) {
            rgba[i] = (byte) (i * 7);
        }
        byte[] lossless = WebpCodec.encodeRgba(rgba, w, h, WebpOptions.losslessDefault());
        assertEquals(new WebpHeader(w, h), WebpCodec.readHeader(lossless));
        assertArrayEquals(rgba, WebpCodec.decodeRgba(lossless).data());

        byte[] rgb = new byte[w * h * 3];
        java.util.Arrays.fill(rgb, (byte) 90);
        DecodedWebp lossy = WebpCodec.decode(WebpCodec.encode(rgb, w, h, WebpOptions.lossy(80f)));
        assertEquals(w, lossy.width());
        assertEquals(rgb.length, lossy.data().length);
        assertTrue(Math.abs((lossy.data()[0] & 0xFF) - 90) < 8);
    }

    @Test
    void refusesGarbage() {
        byte[] junk = "not a webp file at all".getBytes();
        assertThrows(OpenImageCodecException.class, () -> WebpCodec.readHeader(junk));
        assertThrows(OpenImageCodecException.class, () -> WebpCodec.decode(junk));
    }
}
