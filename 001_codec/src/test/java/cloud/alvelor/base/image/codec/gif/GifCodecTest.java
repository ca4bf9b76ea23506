package cloud.alvelor.base.image.codec.gif;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class GifCodecTest {

    @Test
    void roundTripsMostlySolidRgb() {
        int w = 10, h = 10;
        byte[] rgb = new byte[w * h * 3];
        java.util.Arrays.fill(rgb, (byte) 200);
        rgb[0] = 0;                                   // one odd pixel
        DecodedGif d = GifCodec.decodeFirstFrame(GifCodec.encodeRgb(rgb, w, h));
        assertEquals(w, d.width());
        for (int p = 0; p < w * h; p++) {
            for (int c = 0; c < 3; c++) {
                assertEquals(rgb[p * 3 + c], d.rgba()[p * 4 + c], "pixel " + p);
            }
            assertEquals((byte) 255, d.rgba()[p * 4 + 3]);
        }
    }

    @Test
    void decodesImageIoGif() throws IOException {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                img.setRGB(x, y, ((x / 5) * 0x1F0000) | ((y / 5) * 0x2A00) | 0x40);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        byte[] gif = out.toByteArray();
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(gif));
        DecodedGif d = GifCodec.decodeFirstFrame(gif);
        int wrong = 0;
        for (int p = 0; p < 40 * 30; p++) {
            int argb = expected.getRGB(p % 40, p / 40);
            int got = ((d.rgba()[p * 4] & 0xFF) << 16) | ((d.rgba()[p * 4 + 1] & 0xFF) << 8) | (d.rgba()[p * 4 + 2] & 0xFF);
            if (got != (argb & 0xFFFFFF)) {
                wrong++;
            }
        }
        assertEquals(0, wrong);
    }

    @Test
    void encodesRgbaTransparencyAndRefusesTooManyColours() {
        byte[] rgba = {10, 20, 30, (byte) 255, 0, 0, 0, 0};
        DecodedGif d = GifCodec.decodeFirstFrame(GifCodec.encodeRgba(rgba, 2, 1));
        assertArrayEquals(new byte[]{10, 20, 30, (byte) 255}, java.util.Arrays.copyOf(d.rgba(), 4));
        assertEquals(0, d.rgba()[7]);

        byte[] many = new byte[300 * 3];
        for (int p = 0; p < 300; p++) {
            many[p * 3] = (byte) p;
            many[p * 3 + 1] = (byte) (p >> 8);
        }
        assertThrows(OpenImageCodecException.class, () -> GifCodec.encodeRgb(many, 300, 1));
    }
}
