package cloud.alvelor.base.image.codec.png;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class PngDecoderTest {

    static byte[] png(BufferedImage img, boolean interlaced) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        return out.toByteArray();
    }

    @Test
    void decodesRgbGrayAndPaletteWithAlpha() throws IOException {
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(2, 1, 0x123456);
        DecodedPng d = PngDecoder.decode(png(rgb, false));
        assertEquals(3, d.width());
        assertEquals(2, d.height());
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56}, java.util.Arrays.copyOfRange(d.rgb(), 15, 18));

        BufferedImage gray = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
        gray.getRaster().setSample(1, 0, 0, 200);
        DecodedPng g = PngDecoder.decode(png(gray, false));
        assertArrayEquals(new byte[]{(byte) 200, (byte) 200, (byte) 200}, java.util.Arrays.copyOfRange(g.rgb(), 3, 6));

        IndexColorModel icm = new IndexColorModel(8, 2,
                new byte[]{(byte) 255, 0}, new byte[]{0, 0}, new byte[]{0, (byte) 255}, new byte[]{(byte) 255, 0});
        BufferedImage pal = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, icm);
        pal.getRaster().setSample(1, 0, 0, 1);
        DecodedPng p = PngDecoder.decode(png(pal, false));
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0, 0, (byte) 255}, p.rgb());
        assertArrayEquals(new byte[]{(byte) 255, 0}, p.alpha());
    }

    @Test
    void refusesSixteenBitAndInterlaced() throws IOException {
        byte[] deep = png(new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY), false);
        assertThrows(OpenImageCodecException.class, () -> PngDecoder.decode(deep));
        byte[] adam7 = png(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), true);
        assertThrows(OpenImageCodecException.class, () -> PngDecoder.decode(adam7));
    }
}
