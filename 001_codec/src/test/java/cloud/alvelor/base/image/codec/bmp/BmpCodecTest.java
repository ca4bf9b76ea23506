package cloud.alvelor.base.image.codec.bmp;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.*;

class BmpCodecTest {

    @Test
    void decodesAndEncodesRgb() throws IOException {
        // width 3 makes rows padded to 4 bytes
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_3BYTE_BGR);
        img.setRGB(0, 0, 0xFF0000);
        img.setRGB(2, 1, 0x00FF80);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "bmp", out);

        DecodedBmp d = BmpCodec.decode(out.toByteArray());
        assertEquals(3, d.width());
        assertEquals(2, d.height());
        assertEquals((byte) 0xFF, d.rgb()[0]);                       // top-left red
        assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) 0x80},
                java.util.Arrays.copyOfRange(d.rgb(), 15, 18));       // bottom-right

        BufferedImage back = ImageIO.read(new ByteArrayInputStream(BmpCodec.encode(d.rgb(), 3, 2)));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                assertEquals(img.getRGB(x, y), back.getRGB(x, y));
            }
        }
    }

    @Test
    void refusesAPaletteLargerThanTheFile() {
        byte[] bmp = BmpCodec.encode(new byte[12], 2, 2);
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort(28, (short) 8);       // 8-bit, paletted
        header.putInt(46, 0x40000000);        // biClrUsed: its byte count overflows an int
        assertThrows(OpenImageCodecException.class, () -> BmpCodec.decode(bmp));
    }
}
