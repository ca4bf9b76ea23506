package cloud.alvelor.base.pdf.internal.font;

import cloud.alvelor.base.pdf.exception.OpenPdfException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * TrueType subsetter — builds a minimal {@code glyf}/{@code loca}/(optionally {@code cvt })
 * /{@code fpgm}/{@code prep}/{@code head}/{@code hhea}/{@code hmtx}/{@code maxp} single-stream
 * {@code sfnt} containing only the glyphs needed to render the requested code points (plus
 * {@code .notdef}).
 *
 * <p>Composite-glyph subsetting + sfnt re-assembly, built on top of {@link TrueTypeFont}.
 * The {@code cvt }, {@code fpgm} and {@code prep} tables are preserved verbatim from the
 * source font; other source tables (such as {@code cmap}) are not emitted.</p>
 *
 * <p>Algorithm:</p>
 * <ol>
 *   <li>{@code expandComposites(oldGids)} — depth-first traversal of composite glyph component
 *       GIDs (capped at {@link #COMPOSITE_VISIT_BUDGET} visits); the resulting closed set is
 *       the kept old-GID set.</li>
 *   <li>{@code oldToNew} / {@code newToOld} — new GIDs assigned by ascending old GID order so
 *       that GID 0 stays 0 and the output is byte-stable.</li>
 *   <li>For each kept glyph emit its raw {@code glyf} bytes verbatim unless it is a
 *       composite whose references need rewriting to new GIDs ({@link #rewriteCompositeGlyph}).</li>
 *   <li>Rebuild {@code loca} with the long (32-bit) format if the new {@code glyf} exceeds
 *       131070 bytes, else short (16-bit).</li>
 *   <li>Rebuild {@code hmtx} with only retained glyphs.</li>
 *   <li>Patch {@code maxp.numGlyphs} and {@code hhea.numberOfHMetrics} to the subset count.</li>
 *   <li>Write a single-stream {@code sfnt} (table directory + 4-aligned table bodies).</li>
 * </ol>
 */
public final class TrueTypeSubsetter {

    /** Magic constant from OpenType spec for {@code head.checkSumAdjustment} calculation. */
    private static final long CHECKSUM_MAGIC = 0xB1B0AFBAL;

    /** 32-bit unsigned-long mask. */
    private static final long U32_MASK = 0xFFFF_FFFFL;

    /**
     * Visit budget for {@link #expandComposites} — caps the number of component references
     * visited, leaving headroom for pathological-but-valid fonts while cutting off a DoS
     * amplifier on hostile fonts.
     */
    private static final int COMPOSITE_VISIT_BUDGET = 1_048_576;

    private TrueTypeSubsetter() { }

    /**
     * Produce a subset sfnt containing only the glyphs needed for the given set of code
     * points. {@code .notdef} (old GID 0) is always retained.
     *
     * @param font            parsed source font (never null)
     * @param usedCodePoints  code points referenced in the document (may be null or empty)
     * @return subset output — the bytes are a complete single-stream {@code sfnt}
     */
    public static SubsetResult subset(TrueTypeFont font, Set<Integer> usedCodePoints) {
        if (font == null) throw new OpenPdfException("font", "font cannot be null");

        // (1) Resolve code points and collect their seed GIDs.
        Map<Integer, Integer> cpToOldGid = new LinkedHashMap<>();
        Set<Integer> seedOldGids = new HashSet<>();
        // GID 0 is seeded first so .notdef always survives and, after sorting, stays new GID 0.
        seedOldGids.add(0); // .notdef mandatory
        int numGlyphs = font.getNumGlyphs();
        if (usedCodePoints != null) {
            for (Integer cp : usedCodePoints) {
                if (cp == null) continue;
                int gid = font.getGid(cp);
                // Code points the font cannot map, or maps outside its glyph range, fall back to
                // .notdef.
                if (gid < 0 || gid >= numGlyphs) {
                    gid = 0;
                }
                cpToOldGid.put(cp, gid);
                seedOldGids.add(gid);
            }
        }

        // (2) Expand composite glyph component references (visit budget applies).
        Set<Integer> finalOldGids = expandComposites(font, seedOldGids);

        // (3) Assign new GIDs by ascending old GID. This guarantees GID 0 → 0 and makes the
        // output byte-stable across runs.
        TreeSet<Integer> sorted = new TreeSet<>(finalOldGids);
        int newNumGlyphs = sorted.size();
        int[] newToOld = new int[newNumGlyphs];
        // Sized to the source glyph count so any old GID can be looked up; -1 marks a dropped
        // glyph.
        int[] oldToNew = new int[font.getNumGlyphs()];
        Arrays.fill(oldToNew, -1);
        int idx = 0;
        for (int oldGid : sorted) {
            newToOld[idx] = oldGid;
            // Every kept GID is below numGlyphs, because seeds are clamped and out-of-range
            // references are skipped, so this index is in bounds.
            oldToNew[oldGid] = idx;
            idx++;
        }

        // (4) Build glyf + loca incrementally.
        byte[][] glyphBytes = new byte[newNumGlyphs][];
        for (int newGid = 0; newGid < newNumGlyphs; newGid++) {
            int oldGid = newToOld[newGid];
            byte[] raw = font.getGlyphBytes(oldGid);
            // A zero-length glyph has no outline; it gets two equal loca offsets and is copied as
            // is.
            if (raw.length == 0) {
                glyphBytes[newGid] = raw;
                continue;
            }
            // numberOfContours is a signed 16-bit value; a negative count marks a composite glyph.
            short numContours = (short) (((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF));
            if (numContours >= 0) {
                // Simple glyph: copy verbatim.
                glyphBytes[newGid] = raw;
            } else {
                // Composite glyph: rewrite component glyph indices.
                glyphBytes[newGid] = rewriteCompositeGlyph(raw, oldToNew);
            }
        }

        // Determine loca format (short if glyf size / 2 ≤ 0xFFFF, else long).
        long total = 0;
        for (byte[] g : glyphBytes) {
            total += alignTo(g.length, 2);
        }
        // Short loca stores offset / 2 in 16 bits, so the largest offset it can hold is 2 × 0xFFFF
        // = 131070. The total includes pad bytes and equals the final loca entry.
        boolean longLoca = total > 131070L;
        int locaEntrySize = longLoca ? 4 : 2;

        // Emit loca + glyf.
        byte[] locaTable = new byte[(newNumGlyphs + 1) * locaEntrySize];
        // total is a long; capping the capacity at Integer.MAX_VALUE keeps the cast valid.
        ByteArrayOutputStream glyf = new ByteArrayOutputStream((int) Math.min(total + 32, Integer.MAX_VALUE));
        int currOff = 0;
        for (int i = 0; i < newNumGlyphs; i++) {
            writeLocaEntry(locaTable, i * locaEntrySize, currOff, longLoca);
            byte[] g = glyphBytes[i];
            glyf.write(g, 0, g.length);
            currOff += g.length;
            // Pad each glyph to a 2-byte boundary so short-loca offsets (stored / 2) stay exact.
            int pad = alignTo(g.length, 2) - g.length;
            for (int p = 0; p < pad; p++) glyf.write(0);
            currOff += pad;
        }
        writeLocaEntry(locaTable, newNumGlyphs * locaEntrySize, currOff, longLoca);

        byte[] glyfTable = glyf.toByteArray();

        // (5) hmtx: for each new GID read advance + lsb from the source.
        int[] newAdvanceWidths = new int[newNumGlyphs];
        byte[] hmtxTable = new byte[newNumGlyphs * 4];
        for (int i = 0; i < newNumGlyphs; i++) {
            int oldGid = newToOld[i];
            int adv = font.getAdvanceWidth(oldGid);
            newAdvanceWidths[i] = adv;
            writeU16(hmtxTable, i * 4, adv);
            writeI16(hmtxTable, i * 4 + 2, font.getLeftSideBearing(oldGid));
        }

        // (6) Patch hhea.numberOfHMetrics (offset 34) and maxp.numGlyphs (offset 4).
        byte[] hheaTable = font.getTableBytes("hhea");
        // numberOfHMetrics sits at offset 34, so at least 36 bytes are needed before patching.
        if (hheaTable.length < 36) {
            throw new OpenPdfException("font", "hhea table too small: " + hheaTable.length);
        }
        // Equal to the glyph count because the rebuilt hmtx holds a full 4-byte advance/lsb pair
        // for every glyph, with no trailing lsb-only entries.
        writeU16(hheaTable, 34, newNumGlyphs);

        byte[] maxpTable = font.getTableBytes("maxp");
        if (maxpTable.length < 6) {
            throw new OpenPdfException("font", "maxp table too small: " + maxpTable.length);
        }
        writeU16(maxpTable, 4, newNumGlyphs);

        // (7) head: patch checkSumAdjustment + loca format. Offset 50 = indexToLocFormat.
        byte[] headTable = font.getTableBytes("head");
        if (headTable.length < 54) {
            throw new OpenPdfException("font", "head table too small: " + headTable.length);
        }
        // checkSumAdjustment will be patched after assembly (needs whole-font sum).
        writeU32(headTable, 8, 0); // zero out for checksum computation
        // indexToLocFormat must agree with the loca written above: 0 for short entries, 1 for
        // long.
        writeI16(headTable, 50, longLoca ? 1 : 0);

        // (8) Preserve cvt / fpgm / prep verbatim (if present).
        LinkedHashMap<String, byte[]> outTables = new LinkedHashMap<>();
        TrueTypeFont.TableEntry cvtEntry  = font.getTable("cvt ");
        TrueTypeFont.TableEntry fpgmEntry = font.getTable("fpgm");
        TrueTypeFont.TableEntry prepEntry = font.getTable("prep");
        if (cvtEntry  != null) outTables.put("cvt ", font.getTableBytes("cvt "));
        if (fpgmEntry != null) outTables.put("fpgm", font.getTableBytes("fpgm"));
        outTables.put("glyf", glyfTable);
        outTables.put("head", headTable);
        outTables.put("hhea", hheaTable);
        outTables.put("hmtx", hmtxTable);
        outTables.put("loca", locaTable);
        outTables.put("maxp", maxpTable);
        // prep is added last so insertion order stays ASCII-sorted.
        if (prepEntry != null) outTables.put("prep", font.getTableBytes("prep"));

        // (9) Assemble sfnt.
        byte[] sfnt = assemble(outTables);
        // Now patch head.checkSumAdjustment.
        patchHeadChecksumAdjustment(sfnt);

        // (10) Remap cp → newGid.
        Map<Integer, Integer> cpToNewGid = new HashMap<>(cpToOldGid.size());
        for (Map.Entry<Integer, Integer> e : cpToOldGid.entrySet()) {
            // Every value in cpToOldGid was seeded into the kept set, so its new GID is normally ≥
            // 0; anything else maps to .notdef.
            int newGid = oldToNew[e.getValue()];
            cpToNewGid.put(e.getKey(), newGid >= 0 ? newGid : 0);
        }

        return new SubsetResult(sfnt, newNumGlyphs, oldToNew, newToOld,
                newAdvanceWidths, cpToNewGid, font.getUnitsPerEm());
    }

    // ---- Composite expansion ------------------------------------------------

    /**
     * Depth-first traversal over composite glyph component references starting from seeds.
     * Returns the closed set of GIDs. Visit count is capped to avoid DoS amplifiers on
     * hostile fonts.
     */
    private static Set<Integer> expandComposites(TrueTypeFont font, Set<Integer> seeds) {
        // Seeds are kept whether or not they are composites.
        Set<Integer> result = new HashSet<>(seeds);
        Deque<Integer> stack = new ArrayDeque<>(seeds);
        int budget = COMPOSITE_VISIT_BUDGET;
        while (!stack.isEmpty()) {
            int gid = stack.pop();
            int[] refs = font.getCompositeReferences(gid);
            for (int r : refs) {
                // The budget counts references, not distinct glyphs, so one glyph referenced many
                // times also uses it up.
                if (--budget <= 0) {
                    throw new OpenPdfException("font",
                            "Composite-glyph expansion exceeded budget of "
                            + COMPOSITE_VISIT_BUDGET + " visits — possible pathological font");
                }
                // Out-of-range references never become kept glyphs; the rewrite later writes them
                // as GID 0.
                if (r < 0 || r >= font.getNumGlyphs()) continue;
                // Each GID is pushed at most once, so reference cycles terminate.
                if (result.add(r)) stack.push(r);
            }
        }
        return result;
    }

    /**
     * Rewrite the component glyph indices inside a composite glyph record from old GIDs to
     * new GIDs. Leaves any byte the algorithm doesn't need to change (flags, x/y args
     * including ARGS_ARE_XY_VALUES, ROUND_XY_TO_GRID, transforms) intact.
     */
    static byte[] rewriteCompositeGlyph(byte[] src, int[] oldToNew) {
        byte[] out = src.clone();
        int p = 10; // skip numContours + xMin/yMin/xMax/yMax
        // Stops when fewer than 4 bytes remain for a flags/glyphIndex pair, so a truncated record
        // ends the rewrite instead of reading past the array.
        while (p + 4 <= out.length) {
            int flags = ((out[p] & 0xFF) << 8) | (out[p + 1] & 0xFF);
            int oldGid = ((out[p + 2] & 0xFF) << 8) | (out[p + 3] & 0xFF);
            // Component GIDs outside the table or dropped from the subset are written as 0
            // (.notdef).
            int newGid = (oldGid >= 0 && oldGid < oldToNew.length) ? oldToNew[oldGid] : 0;
            if (newGid < 0) newGid = 0;
            out[p + 2] = (byte) ((newGid >>> 8) & 0xFF);
            out[p + 3] = (byte) (newGid & 0xFF);
            p += 4;
            // Skip args (int16 × 2 if ARG_1_AND_2_ARE_WORDS else int8 × 2)
            p += ((flags & 0x0001) != 0) ? 4 : 2;
            // Skip transforms
            if ((flags & 0x0008) != 0) {                    p += 2; }   // WE_HAVE_A_SCALE
            else if ((flags & 0x0040) != 0) {              p += 4; }   // XY_SCALE
            else if ((flags & 0x0080) != 0) {              p += 8; }   // _2X2
            // Only the component list is walked; any bytes after the last component stay as
            // cloned.
            if ((flags & 0x0020) == 0) break;               // !MORE_COMPONENTS
        }
        return out;
    }

    // ---- sfnt assembly -----------------------------------------------------

    private static byte[] assemble(Map<String, byte[]> tables) {
        int numTables = tables.size();
        int searchRange = 16;
        int entrySelector = 0;
        // searchRange is 16 × the largest power of two ≤ numTables. With 7 tables: searchRange 64,
        // entrySelector 2, rangeShift 112 − 64 = 48.
        while (searchRange * 2 <= numTables * 16) {
            searchRange *= 2;
            entrySelector++;
        }
        int rangeShift = numTables * 16 - searchRange;

        int directorySize = 12 + numTables * 16;

        // Compute absolute offsets per table.
        Map<String, Integer> tableOffsets = new HashMap<>();
        Map<String, Long> tableChecksums = new HashMap<>();
        long totalLenL = directorySize;
        for (Map.Entry<String, byte[]> e : tables.entrySet()) {
            // Checked before the cast so a table offset never wraps to a negative int.
            if (totalLenL > Integer.MAX_VALUE) {
                throw new OpenPdfException("font", "Subset sfnt exceeds Integer.MAX_VALUE bytes: " + totalLenL);
            }
            tableOffsets.put(e.getKey(), (int) totalLenL);
            int padded = alignTo(e.getValue().length, 4);
            totalLenL += padded;
            tableChecksums.put(e.getKey(), tableChecksum(e.getValue()));
        }
        // The final length also covers the last table's padded body.
        if (totalLenL > Integer.MAX_VALUE) {
            throw new OpenPdfException("font", "Subset sfnt exceeds Integer.MAX_VALUE bytes: " + totalLenL);
        }
        int totalLen = (int) totalLenL;
        byte[] out = new byte[totalLen];

        // Header (sfnt version 1.0 = TrueType outlines).
        writeU32(out, 0, 0x00010000);
        writeU16(out, 4, numTables);
        writeU16(out, 6, searchRange);
        writeU16(out, 8, entrySelector);
        writeU16(out, 10, rangeShift);

        // Table directory — sorted by tag name (ASCII ascending).
        String[] tags = tables.keySet().toArray(new String[0]);
        Arrays.sort(tags);
        int dirP = 12;
        for (String tag : tags) {
            byte[] tagBytes = tag.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(tagBytes, 0, out, dirP, 4);
            writeU32(out, dirP + 4, (int) (tableChecksums.get(tag) & U32_MASK));
            writeU32(out, dirP + 8, tableOffsets.get(tag));
            writeU32(out, dirP + 12, tables.get(tag).length);
            dirP += 16;
        }

        // Table bodies.
        for (Map.Entry<String, byte[]> e : tables.entrySet()) {
            int off = tableOffsets.get(e.getKey());
            byte[] data = e.getValue();
            System.arraycopy(data, 0, out, off, data.length);
            // Padding bytes already zero from Java array init.
        }
        return out;
    }

    /**
     * Patch {@code head.checkSumAdjustment} so that the sum of every sfnt ULONG == 0xB1B0AFBA.
     */
    private static void patchHeadChecksumAdjustment(byte[] sfnt) {
        // Locate head table in sfnt directory.
        int numTables = TrueTypeFont.readU16(sfnt, 4);
        int headOff = -1;
        for (int i = 0; i < numTables; i++) {
            int p = 12 + i * 16;
            String tag = new String(sfnt, p, 4, StandardCharsets.US_ASCII);
            if (tag.equals("head")) {
                headOff = TrueTypeFont.readU32(sfnt, p + 8);
                break;
            }
        }
        // subset always adds head, so this return is not reached from there; if it were, the field
        // would keep its zeroed value.
        if (headOff < 0) return; // should not happen — head is mandatory

        // Zero out checkSumAdjustment (offset +8 from head start) before summing.
        writeU32(sfnt, headOff + 8, 0);
        long fileSum = tableChecksum(sfnt);
        // Writing this value into the zeroed field raises the whole-file sum by exactly that
        // amount, so the final sum mod 2^32 equals CHECKSUM_MAGIC.
        long adjustment = (CHECKSUM_MAGIC - fileSum) & U32_MASK;
        writeU32(sfnt, headOff + 8, (int) adjustment);
    }

    /** Sum of big-endian unsigned 32-bit words, modulo 2^32 (OpenType checksum). */
    static long tableChecksum(byte[] data) {
        long sum = 0;
        // Rounds the length down to a multiple of 4; the remaining 0–3 bytes are summed below.
        int aligned = data.length & ~3;
        for (int i = 0; i < aligned; i += 4) {
            sum = (sum + TrueTypeFont.readU32Long(data, i)) & U32_MASK;
        }
        if (aligned < data.length) {
            long tail = 0;
            for (int i = aligned; i < data.length; i++) {
                // Trailing bytes are left-aligned and zero-padded, as if the data were padded to 4
                // bytes; a tail of 01 02 03 adds 0x01020300.
                tail |= ((long) (data[i] & 0xFF)) << (24 - (i - aligned) * 8);
            }
            sum = (sum + tail) & U32_MASK;
        }
        return sum;
    }

    // ---- byte helpers ------------------------------------------------------

    private static void writeLocaEntry(byte[] dst, int off, int value, boolean longFmt) {
        if (longFmt) {
            writeU32(dst, off, value);
        } else {
            // Short format stores half the offset, which stays exact because each glyph is padded
            // to 2 bytes.
            writeU16(dst, off, value / 2);
        }
    }

    private static void writeU16(byte[] b, int off, int v) {
        b[off]     = (byte) ((v >>> 8) & 0xFF);
        b[off + 1] = (byte) (v & 0xFF);
    }

    private static void writeI16(byte[] b, int off, int v) {
        // Masks to the low 16 bits, so negatives are stored in two's complement: -1 becomes
        // 0xFFFF.
        writeU16(b, off, v & 0xFFFF);
    }

    private static void writeU32(byte[] b, int off, int v) {
        b[off]     = (byte) ((v >>> 24) & 0xFF);
        b[off + 1] = (byte) ((v >>> 16) & 0xFF);
        b[off + 2] = (byte) ((v >>> 8)  & 0xFF);
        b[off + 3] = (byte) (v & 0xFF);
    }

    static int alignTo(int value, int boundary) {
        int rem = value % boundary;
        // Rounds up to the next multiple: alignTo(5, 4) = 8, alignTo(8, 4) = 8.
        return rem == 0 ? value : value + (boundary - rem);
    }

    // ---- result DTO --------------------------------------------------------

    /**
     * Outcome of {@link #subset(TrueTypeFont, java.util.Set)}. {@code sfntBytes} is the
     * ready-to-embed {@code /FontFile2} payload; the remaining fields are the metadata a
     * caller needs to build the PDF font dictionary and to remap each retained code point
     * to its new subset GID.
     *
     * @param sfntBytes          single-stream TrueType sfnt bytes (ready to embed)
     * @param newNumGlyphs       number of glyphs in the subset (including {@code .notdef})
     * @param oldToNewGid        {@code oldToNewGid[oldGid]} → newGid, or {@code -1} if the
     *                           old glyph was dropped
     * @param newToOldGid        inverse mapping of size {@code newNumGlyphs}
     * @param newAdvanceWidths   {@code advanceWidth[newGid]} in font units, from the source
     *                           {@code hmtx} table
     * @param codePointToNewGid  {@code code point → new GID} for every retained code point
     * @param unitsPerEm         the source font's units per em
     */
    public record SubsetResult(
            byte[] sfntBytes,
            int newNumGlyphs,
            int[] oldToNewGid,
            int[] newToOldGid,
            int[] newAdvanceWidths,
            Map<Integer, Integer> codePointToNewGid,
            int unitsPerEm) {}
}
