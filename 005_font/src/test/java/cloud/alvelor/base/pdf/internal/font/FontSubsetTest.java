/*
 * Runs the font parsing and subsetting code against font files read from fixed system paths, so
 * every test works on real font bytes. TrueTypeFont is checked for metrics, face selection in a
 * collection, raw tables and glyph bytes. TrueTypeSubsetter and CffSubsetter results are parsed
 * again with TrueTypeFont and CffTable, so the output must itself be a valid font or table.
 * Malformed input must raise OpenPdfException. Two private helpers read a CFF table independently
 * of the code under test: index turns an INDEX into absolute positions, and charStrings follows
 * the Top DICT to the CharStrings INDEX, so glyph programs can be compared before and after
 * subsetting.
 */
package cloud.alvelor.base.pdf.internal.font;

import cloud.alvelor.base.pdf.exception.OpenPdfException;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs of 005_font on real fonts from Debian's packages. */
class FontSubsetTest {

    /**
     * Absolute paths; a test whose file is absent fails with an IOException from
     * Files.readAllBytes.
     */
    static final Path DEJAVU = Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    static final Path FREESANS = Path.of("/usr/share/fonts/opentype/freefont/FreeSans.otf");
    static final Path WQY = Path.of("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc");

    static byte[] read(Path p) throws IOException {
        return Files.readAllBytes(p);
    }

    @Test
    void parsesTrueTypeMetrics() throws IOException {
        TrueTypeFont font = TrueTypeFont.parse(read(DEJAVU));
        assertEquals(2048, font.getUnitsPerEm());
        assertEquals(43, font.getGid('H'));
        assertEquals(1540, font.getAdvanceWidth(43));
        // Ä is a composite glyph whose references come back in order as glyphs 36 and 5922.
        assertArrayEquals(new int[]{36, 5922}, font.getCompositeReferences(font.getGid('Ä')));
        assertFalse(font.hasCff());
    }

    @Test
    void picksFaceFromCollection() throws IOException {
        byte[] ttc = read(WQY);
        assertEquals("WenQuanYiMicroHeiMono", TrueTypeFont.parse(ttc, 1).getPostScriptName());
        // Index 1 selects the second face of the collection; index 2 is refused with
        // OpenPdfException.
        assertThrows(OpenPdfException.class, () -> TrueTypeFont.parse(ttc, 2));
    }

    @Test
    void givesRawTablesGlyphsAndCff() throws IOException {
        TrueTypeFont ttf = TrueTypeFont.parse(read(DEJAVU));
        // The table record's length matches the size of the raw bytes returned for it.
        assertEquals(ttf.getTable("head").length(), ttf.getTableBytes("head").length);
        assertEquals(0x5F0F3CF5, ByteBuffer.wrap(ttf.getTableBytes("head")).getInt(12)); // head magic
        assertTrue(ttf.getGlyphBytes(43).length > 10);
        // The space glyph has no outline, so its glyph bytes are empty rather than absent.
        assertEquals(0, ttf.getGlyphBytes(ttf.getGid(' ')).length);
        // A TrueType-outline font has no CFF table, and asking for a missing table throws instead
        // of returning empty bytes.
        assertThrows(OpenPdfException.class, () -> ttf.getTableBytes("CFF "));

        TrueTypeFont otf = TrueTypeFont.parse(read(FREESANS));
        assertTrue(otf.hasCff());
        assertArrayEquals(otf.getTableBytes("CFF "), otf.getCff().bytes());
        assertEquals(0, otf.getGlyphBytes(otf.getGid('H')).length);   // no glyf outlines in a CFF font
        assertEquals(0, otf.getCompositeReferences(otf.getGid('H')).length);
    }

    @Test
    void subsetsTrueType() throws IOException {
        TrueTypeFont font = TrueTypeFont.parse(read(DEJAVU));
        // The set holds code points; glyph ids are found through the font, and composites pull in
        // their components.
        TrueTypeSubsetter.SubsetResult r = TrueTypeSubsetter.subset(font, Set.of((int) 'H', (int) 'Ä'));
        // .notdef, H, Ä and Ä's two components
        assertEquals(5, r.newNumGlyphs());
        TrueTypeFont sub = TrueTypeFont.parse(r.sfntBytes());
        assertEquals(5, sub.getNumGlyphs());
        int newA = r.codePointToNewGid().get((int) 'Ä');
        int[] refs = sub.getCompositeReferences(newA);
        // Component references inside the subset glyph are rewritten through oldToNewGid.
        assertArrayEquals(new int[]{r.oldToNewGid()[36], r.oldToNewGid()[5922]}, refs);
        for (int g = 0; g < r.newNumGlyphs(); g++) {
            // Every new glyph keeps the advance width of the old glyph it came from through
            // newToOldGid.
            assertEquals(font.getAdvanceWidth(r.newToOldGid()[g]), sub.getAdvanceWidth(g));
        }
        // The whole-file sum is compared with a fixed value, which ties this test to the
        // subsetter's exact output for this font file.
        assertEquals(0xB1B0AFBAL, checksum(r.sfntBytes()));
    }

    @Test
    void subsetsCff() throws IOException {
        TrueTypeFont font = TrueTypeFont.parse(read(FREESANS));
        byte[] cff = font.getTableBytes("CFF ");
        int h = font.getGid('H');
        // Unlike TrueTypeSubsetter, this takes glyph ids, here 0 and the id of H.
        byte[] out = CffSubsetter.subset(cff, Set.of(0, h)).cffBytes();
        assertTrue(out.length < cff.length);
        CffTable.parse(out);
        byte[][] before = charStrings(cff);
        byte[][] after = charStrings(out);
        // The glyph count is unchanged, so dropped glyphs keep their slots and ids.
        assertEquals(before.length, after.length);
        assertArrayEquals(before[h], after[h]);
        // A dropped glyph such as A becomes the single Type 2 charstring byte 14, endchar, which
        // draws nothing.
        assertArrayEquals(new byte[]{14}, after[font.getGid('A')]);
    }

    @Test
    void generatesSubsetTag() {
        // The tag depends on the name and glyph ids, repeats for equal input and changes when the
        // glyph set changes.
        String tag = SubsetTagGenerator.generate("DejaVuSans", new int[]{0, 36, 43});
        assertTrue(tag.matches("[A-Z]{6}\\+"), tag);
        assertEquals(tag, SubsetTagGenerator.generate("DejaVuSans", new int[]{0, 36, 43}));
        assertNotEquals(tag, SubsetTagGenerator.generate("DejaVuSans", new int[]{0, 36}));
    }

    @Test
    void refusesMalformedFonts() throws IOException {
        byte[] ttf = read(DEJAVU);
        // 11 bytes is shorter than the 12-byte sfnt offset table; 400 bytes keeps the header but
        // cuts the tables off.
        assertThrows(OpenPdfException.class, () -> TrueTypeFont.parse(Arrays.copyOf(ttf, 11)));
        assertThrows(OpenPdfException.class, () -> TrueTypeFont.parse(Arrays.copyOf(ttf, 400)));
        byte[] badOffset = ttf.clone();
        ByteBuffer.wrap(badOffset).putInt(12 + 8, ttf.length); // first table's offset past the end
        assertThrows(OpenPdfException.class, () -> TrueTypeFont.parse(badOffset));
    }

    @Test
    void cffTableRefusesWhatIsNotCff() throws IOException {
        byte[] cff = TrueTypeFont.parse(read(FREESANS)).getTableBytes("CFF ");
        byte[] v2 = cff.clone();
        // Major version 2 is refused.
        v2[0] = 2;
        assertThrows(OpenPdfException.class, () -> CffTable.parse(v2));
        byte[] badHeader = cff.clone();
        // A header size of 2 is below the 4-byte minimum.
        badHeader[2] = 2;
        assertThrows(OpenPdfException.class, () -> CffTable.parse(badHeader));
        // A 60-byte cut leaves the INDEX walk running past the end.
        assertThrows(OpenPdfException.class, () -> CffTable.parse(Arrays.copyOf(cff, 60)));
    }

    /** Sum of the file's big-endian uint32 words, zero-padded. */
    private static long checksum(byte[] b) {
        // Pads up to a multiple of four, for example 10 bytes to 12, with zero bytes.
        byte[] padded = Arrays.copyOf(b, (b.length + 3) & ~3);
        ByteBuffer buf = ByteBuffer.wrap(padded);
        long sum = 0;
        while (buf.hasRemaining()) {
            // Masking keeps the sum an unsigned 32-bit value that wraps modulo 2^32.
            sum = (sum + (buf.getInt() & 0xFFFFFFFFL)) & 0xFFFFFFFFL;
        }
        return sum;
    }

    /** The CharStrings INDEX objects, found through the Top DICT's operator 17. */
    private static byte[][] charStrings(byte[] cff) {
        // The header's size byte is where the Name INDEX begins; its last returned entry is the
        // INDEX end, where the Top DICT INDEX begins.
        int[] name = index(cff, cff[2] & 0xFF);
        // top[0] and top[1] are the start and end of the first Top DICT only.
        int[] top = index(cff, name[name.length - 1]);
        int p = top[0];
        int end = top[1];
        // DICT operands come before their operator, so when operator 17 is reached this holds the
        // CharStrings offset.
        long operand = 0;
        while (p < end) {
            int b0 = cff[p] & 0xFF;
            if (b0 == 17) {
                int[] cs = index(cff, (int) operand);
                // The position array has count + 2 entries, so it describes count objects.
                byte[][] out = new byte[cs.length - 2][];
                for (int i = 0; i < out.length; i++) {
                    out[i] = Arrays.copyOfRange(cff, cs[i], cs[i + 1]);
                }
                return out;
            }
            // CFF DICT operands: 28 is a signed 16-bit value, 29 a 32-bit one, 30 a real skipped
            // up to its 0xF nibble, and 32 to 246 mean b0 - 139 (139 is 0); 247 to 254 take one
            // more byte, positive or negative; 12 starts a two-byte operator.
            if (b0 == 28) { operand = (short) (((cff[p + 1] & 0xFF) << 8) | (cff[p + 2] & 0xFF)); p += 3; }
            else if (b0 == 29) { operand = ByteBuffer.wrap(cff, p + 1, 4).getInt(); p += 5; }
            else if (b0 == 30) { p++; while ((cff[p] & 0x0F) != 0x0F && (cff[p] & 0xF0) != 0xF0) p++; p++; }
            else if (b0 >= 32 && b0 <= 246) { operand = b0 - 139; p++; }
            else if (b0 >= 247 && b0 <= 250) { operand = (b0 - 247) * 256 + (cff[p + 1] & 0xFF) + 108; p += 2; }
            else if (b0 >= 251 && b0 <= 254) { operand = -(b0 - 251) * 256 - (cff[p + 1] & 0xFF) - 108; p += 2; }
            else { p += b0 == 12 ? 2 : 1; }
        }
        // Reached only when the first Top DICT has no operator 17.
        throw new AssertionError("no CharStrings");
    }

    /** Absolute object starts of the INDEX at off, then its end: count + 1 positions, plus the end again. */
    private static int[] index(byte[] d, int off) {
        int count = ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
        int offSize = d[off + 2] & 0xFF;
        // INDEX offsets count from 1 at the first data byte; for example, count 1 and offSize 1 at
        // off 0 put data at 5, so base is 4 and offset 1 maps to 5.
        int base = off + 3 + (count + 1) * offSize - 1;
        int[] pos = new int[count + 2];
        for (int i = 0; i <= count; i++) {
            int v = 0;
            for (int k = 0; k < offSize; k++) v = (v << 8) | (d[off + 3 + i * offSize + k] & 0xFF);
            pos[i] = base + v;
        }
        // The end is stored again in the last slot, so a caller reading the last element gets the
        // INDEX end.
        pos[count + 1] = pos[count];
        return pos;
    }
}
