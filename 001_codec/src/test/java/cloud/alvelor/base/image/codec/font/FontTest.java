package cloud.alvelor.base.image.codec.font;

import cloud.alvelor.base.image.codec.exception.OpenImageCodecException;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FontTest {

    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    static boolean hasInk(Bitmap b) {
        for (byte p : b.pixels()) {
            if (p != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    void measuresAndRasterizes() {
        try (Font font = Font.load(DEJAVU)) {
            assertTrue(font.hasCodepoint('A'));
            assertFalse(font.hasCodepoint(0x4E2D));   // no CJK in DejaVu Sans
            TextMetrics m = font.measure("Hello", 24f);
            assertTrue(m.width() > 40 && m.width() < 80, "width " + m.width());
            assertTrue(m.ascent() > 0 && m.descent() < 0);
            GlyphMetrics g = font.glyphMetricsAt('H', 24f);
            assertTrue(g.advanceWidth() > 0);

            Bitmap text = font.rasterize("Hello", 24f);
            assertEquals(m.width(), text.width());
            assertEquals(m.ascent() - m.descent(), text.height());
            assertTrue(hasInk(text));
            Bitmap h = font.rasterizeCodepoint('H', 24f);
            assertEquals(h.width() * h.height(), h.pixels().length);
            assertTrue(hasInk(h));
            assertEquals(0, font.rasterizeCodepoint(' ', 24f).pixels().length);
        }
    }

    @Test
    void refusesEmptyAndNonFontBytes() {
        assertThrows(IllegalArgumentException.class, () -> Font.load(new byte[0]));
        assertThrows(OpenImageCodecException.class, () -> Font.load("definitely not a font".getBytes()));
    }
}
