package cloud.alvelor.base.pdf.internal.font;

import cloud.alvelor.base.pdf.exception.OpenPdfException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Zero-dependency parser for the sfnt family of font files
 * ({@code TrueType} / {@code OpenType/CFF}).
 *
 * <p>Parses the table directory, the required tables ({@code head},
 * {@code maxp}, {@code loca}, {@code glyf}, {@code hmtx}, {@code hhea},
 * {@code cmap}) plus the optional {@code OS/2} / {@code name} / {@code post}
 * tables, and {@code CFF } for OpenType/CFF fonts. Only the subset of
 * capabilities needed by PDF font embedding is exposed:</p>
 * <ul>
 *   <li>{@link #getGid(int)} — resolve a Unicode code point to its glyph id
 *       via the preferred cmap subtable (format 4 / 12 / 6 / 0).</li>
 *   <li>{@link #getAdvanceWidth(int)} / {@link #getLeftSideBearing(int)} —
 *       per-glyph metrics from {@code hmtx} (long-form advance +
 *       trailing run of LSBs).</li>
 *   <li>{@link #getGlyphBytes(int)} — raw {@code glyf} bytes for a glyph id,
 *       used to copy glyphs into a subset font
 *       (and for composite-glyph dependency walking).</li>
 *   <li>Font-wide metrics — ascender / descender / capHeight / xHeight /
 *       italic angle / flags / unitsPerEm / bbox — for the
 *       {@code /FontDescriptor} dictionary.</li>
 *   <li>{@link #getCff()} / {@link #hasCff()} — the parsed {@link CffTable}
 *       for {@code OpenType/CFF} fonts whose outlines use a
 *       PostScript-style {@code CFF } table instead of {@code glyf}.</li>
 * </ul>
 *
 * <p>Design choices:</p>
 * <ul>
 *   <li><strong>Zero-dep / zero-3p</strong> — the only OpenPDF surface we
 *       touch is {@link OpenPdfException}.</li>
 *   <li><strong>Immutable after construction</strong> — array-returning
 *       public methods hand out freshly-allocated copies, so a single
 *       {@code TrueTypeFont} instance is safe to share.</li>
 *   <li><strong>Bounds checks on table reads</strong> —
 *       malformed inputs raise {@link OpenPdfException} instead of
 *       {@link IndexOutOfBoundsException}.</li>
 *   <li><strong>Parser does NOT shape glyphs</strong> — tables such as
 *       {@code GSUB} / {@code GPOS} are exposed only as raw
 *       {@link TableEntry} handles. Similarly the
 *       {@code CFF } table is exposed via {@link #getCff()} and left for
 *       callers to decode glyph-by-glyph.</li>
 * </ul>
 *
 * <h2>OpenType collections ({@code .ttc})</h2>
 *
 * <p>TrueType Collections start with the {@code 'ttcf'} tag at offset 0 and
 * encode up to {@code numFonts} subfaces. {@link #parse(byte[])} picks the
 * first face in the collection, and
 * {@link #parse(byte[], int)} accepts any zero-based index &lt; {@code numFonts}. The
 * returned {@link TrueTypeFont} is always a single-face view; the same
 * byte array is retained for raw table re-emission.</p>
 *
 * <h2>Thread safety</h2>
 *
 * <p>Not {@code @ThreadSafe} — construction is single-threaded, but the
 * parsed instance is safe to publish to other threads via
 * {@code final} field assignments (JMM final-field semantics).</p>
 */
public final class TrueTypeFont {

    /** TrueType signature {@code 0x00010000} — scalar floating-point version. */
    private static final int TTF_VERSION_1 = 0x00010000;
    /** TrueType signature {@code 'true'} (legacy Mac TrueType). */
    private static final int TTF_TAG_TRUE = 0x74727565;
    /** OpenType collection signature {@code 'ttcf'}. */
    private static final int TTF_TAG_TTCF = 0x74746366;
    /** OpenType signature {@code 'OTTO'} (OpenType / CFF). */
    private static final int TTF_TAG_OTTO = 0x4F54544F;

    /** Loose upper bound on cmap mappings accepted before we bail — guards format 12/4 amplification. */
    private static final int MAX_CMAP_ENTRIES = 1_114_112; // full Unicode plane budget

    /** Raw bytes of the input — retained for {@link #rawData()}. */
    private final byte[] data;
    /** Table directory keyed by the 4-char tag (e.g. {@code "glyf"}). */
    private final Map<String, TableEntry> tables;

    /** Whether the source font uses PostScript (CFF) outlines instead of {@code glyf}. */
    private final boolean hasCff;
    /** Parsed CFF table for OpenType/CFF fonts, or {@code null} for TrueType outlines. */
    private final CffTable cff;

    // Cached metadata — populated eagerly at construction.
    private final int unitsPerEm;
    private final short xMin, yMin, xMax, yMax;
    private final int indexToLocFormat;
    private final int numGlyphs;
    private final int numberOfHMetrics;
    private final short ascender;
    private final short descender;
    private final short lineGap;
    private final short capHeight;
    private final short xHeight;
    private final int usWeightClass;
    private final float italicAngle;
    private final boolean isFixedPitch;
    private final String postScriptName;
    private final String familyName;

    // Parsed per-glyph data — also computed eagerly at construction.
    private final int[] glyphOffsets;   // loca (length numGlyphs+1)
    private final int[] advanceWidths;  // hmtx (length numGlyphs)
    private final short[] leftSideBearings; // hmtx (length numGlyphs)
    private final Map<Integer, Integer> codePointToGid;

    // -------------------------------------------------------------------------
    // Public static API
    // -------------------------------------------------------------------------

    /**
     * Parse a TrueType / OpenType font blob. For {@code .ttc} collections
     * the first subface is returned as a single-face view; use
     * {@link #parse(byte[], int)} to pick a specific subface.
     *
     * @param raw the font bytes (not copied — assume caller does not mutate)
     * @return a parsed font
     * @throws OpenPdfException on malformed / truncated input
     */
    public static TrueTypeFont parse(byte[] raw) {
        return parse(raw, 0);
    }

    /**
     * Parse a TrueType / OpenType font blob at the given subface index.
     * Equivalent to {@link #parse(byte[])} when {@code collectionIndex == 0}.
     *
     * @param raw             the font bytes (not copied)
     * @param collectionIndex subface index in a {@code .ttc} collection;
     *                        ignored for single-face inputs
     * @return a parsed font
     * @throws OpenPdfException on malformed / truncated input or when
     *                          {@code collectionIndex} is out of range
     */
    public static TrueTypeFont parse(byte[] raw, int collectionIndex) {
        // 12 bytes covers both the sfnt offset-table header and the fixed TTC header, including
        // numFonts at offset 8.
        if (raw == null || raw.length < 12) {
            throw new OpenPdfException("font", "Font data too small: "
                    + (raw == null ? 0 : raw.length));
        }
        int sig = readU32(raw, 0);
        int offsetTable = 0;
        // TrueType Collection — follow the TTC header to the requested
        // subface. Header layout (big-endian): uint32 tag='ttcf', uint32
        // version (0x00010000 or 0x00020000), uint32 numFonts, then
        // numFonts × uint32 offsets.
        if (sig == TTF_TAG_TTCF) {
            offsetTable = resolveTtcSubfaceOffset(raw, collectionIndex);
            // For collections, the version check applies to the subface's own sfnt header, not to
            // 'ttcf'.
            sig = readU32(raw, offsetTable);
        }
        if (sig != TTF_VERSION_1
                && sig != TTF_TAG_TRUE
                && sig != TTF_TAG_OTTO) {
            throw new OpenPdfException("font", "Unrecognized sfnt version: 0x"
                    + Integer.toHexString(sig));
        }
        return new TrueTypeFont(raw, offsetTable);
    }

    /**
     * Resolve the {@code sfnt} offset-table byte offset for a subface in
     * a {@code .ttc} collection.
     *
     * <p>TTC header layout (version 1.0 and 2.0 share the first 12 bytes):</p>
     * <pre>
     * 0: uint32 ttcTag   ('ttcf')
     * 4: uint32 version  (0x00010000 / 0x00020000)
     * 8: uint32 numFonts
     * 12: numFonts × uint32 offsetTable  (relative to start of the file)
     * </pre>
     */
    private static int resolveTtcSubfaceOffset(byte[] raw, int index) {
        if (raw.length < 12) {
            throw new OpenPdfException("font", "TTC header truncated");
        }
        int numFonts = readU32(raw, 8);
        if (numFonts <= 0 || numFonts > 64) {
            // Guard against pathological counts — no real-world TTC has
            // more than a handful of subfaces. Anything bigger is almost
            // certainly not a TTC.
            throw new OpenPdfException("font", "Suspicious TTC numFonts: " + numFonts);
        }
        if (index < 0 || index >= numFonts) {
            throw new OpenPdfException("font", "TTC subface index "
                    + index + " out of range [0, " + numFonts + ")");
        }
        // readU32 returns offsets of 2^31 or more as negative ints, and the check below rejects
        // them.
        int off = readU32(raw, 12 + index * 4);
        // Also guards a zero-length sfnt offset table — the caller will try
        // to read numTables from off+4 and blow up otherwise.
        if (off < 0 || (long) off + 12 > raw.length) {
            throw new OpenPdfException("font", "TTC subface offset out of range: " + off);
        }
        return off;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    private TrueTypeFont(byte[] raw, int offsetTable) {
        this.data = raw;
        // offsetTable: 4(version)+2(numTables)+2(searchRange)+2(entrySel)+2(rangeShift) = 12 bytes
        this.tables = readTableDirectory(raw, offsetTable);

        TableEntry head = requireTable("head");
        // head needs at least 54 bytes for the fields we consume.
        if (head.length < 54) {
            throw new OpenPdfException("font",
                    "head table too small: " + head.length);
        }
        // These are fixed head fields: unitsPerEm at 18, the bbox at 36 through 42 and
        // indexToLocFormat at 50. The 54-byte minimum covers all of them.
        this.unitsPerEm = readU16(raw, head.offset + 18);
        this.xMin = readI16(raw, head.offset + 36);
        this.yMin = readI16(raw, head.offset + 38);
        this.xMax = readI16(raw, head.offset + 40);
        this.yMax = readI16(raw, head.offset + 42);
        this.indexToLocFormat = readI16(raw, head.offset + 50);

        TableEntry maxp = requireTable("maxp");
        // maxp v1.0 is 32 bytes; only the first 6 are guaranteed present
        // (version, numGlyphs). We need numGlyphs.
        if (maxp.length < 6) {
            throw new OpenPdfException("font",
                    "maxp table too small: " + maxp.length);
        }
        this.numGlyphs = readU16(raw, maxp.offset + 4);
        if (numGlyphs <= 0 || numGlyphs > 0xFFFF) {
            throw new OpenPdfException("font", "Invalid numGlyphs: " + numGlyphs);
        }

        TableEntry hhea = requireTable("hhea");
        // hhea is 36 bytes; required fields encompass the hmtx accessors
        // below. Guard against a truncated hhea so we raise an
        // OpenPdfException instead of a bare IndexOutOfBoundsException.
        if (hhea.length < 36) {
            throw new OpenPdfException("font",
                    "hhea table too small: " + hhea.length);
        }
        this.ascender = readI16(raw, hhea.offset + 4);
        this.descender = readI16(raw, hhea.offset + 6);
        this.lineGap = readI16(raw, hhea.offset + 8);
        // numberOfHMetrics is the last hhea field, at offset 34, which is why 36 bytes are
        // required.
        this.numberOfHMetrics = readU16(raw, hhea.offset + 34);
        // At least 1 gives the trailing LSB run an advance to reuse. At most numGlyphs keeps
        // readHmtx from writing past its numGlyphs * 2 array.
        if (numberOfHMetrics <= 0 || numberOfHMetrics > numGlyphs) {
            throw new OpenPdfException("font",
                    "Invalid numberOfHMetrics " + numberOfHMetrics
                            + " (numGlyphs=" + numGlyphs + ")");
        }

        // OS/2 is optional — fall back to ascender-derived values if absent.
        TableEntry os2 = tables.get("OS/2");
        // 78 bytes is the version-0 OS/2 size. Shorter tables are treated as absent and get the
        // defaults below.
        if (os2 != null && os2.length >= 78) {
            this.usWeightClass = readU16(raw, os2.offset + 4);
            // sxHeight + sCapHeight exist only on OS/2 v2+. Read the version
            // field (first 2 bytes) to decide whether to trust them; on v0/v1
            // they are reserved bytes and may contain random garbage that
            // would otherwise be reported as xHeight / capHeight in the
            // PDF /FontDescriptor dict.
            short os2Version = readI16(raw, os2.offset);
            // The length is checked as well so truncated OS/2 blobs
            // (which may claim version >= 2 without containing sxHeight
            // / sCapHeight bytes) do not throw IndexOutOfBoundsException.
            this.capHeight = (os2Version >= 2 && os2.length >= 90)
                    ? readI16(raw, os2.offset + 88) : this.ascender;
            // Each field is read only when the table is long enough to hold it: sxHeight ends at
            // byte 88 and sCapHeight at byte 90.
            this.xHeight = (os2Version >= 2 && os2.length >= 88)
                    ? readI16(raw, os2.offset + 86) : (short) (this.ascender / 2);
        } else {
            // 400 is the regular weight class.
            this.usWeightClass = 400;
            this.capHeight = this.ascender;
            // With an ascender of 1900, the fallback x-height is 950.
            this.xHeight = (short) (this.ascender / 2);
        }

        // post table — italic angle is a Fixed (16.16) at offset 4.
        // isFixedPitch is a uint32 at offset 12.
        TableEntry post = tables.get("post");
        if (post != null && post.length >= 16) {
            // A signed read keeps negative angles negative.
            int itAngle = readI32(raw, post.offset + 4);
            // This is a Fixed 16.16 value: 0xFFF10000 reads as -983040, which divides to -15.0
            // degrees.
            this.italicAngle = itAngle / 65536.0f;
            this.isFixedPitch = readU32(raw, post.offset + 12) != 0;
        } else {
            this.italicAngle = 0.0f;
            this.isFixedPitch = false;
        }

        // CFF outlines — handle OpenType/CFF input before we attempt to parse
        // `loca` / `glyf`. An OTTO font MAY omit a glyf table but will always
        // carry a CFF table.
        TableEntry cffEntry = tables.get("CFF ");
        // The loca and hmtx helpers below are instance methods that read numGlyphs,
        // indexToLocFormat, numberOfHMetrics and tables from fields. Those assignments must stay
        // above this point, or the helpers would see 0 or null.
        if (cffEntry != null) {
            this.hasCff = true;
            byte[] cffBytes = new byte[cffEntry.length];
            // The CFF bytes get their own array, so CffTable reads them starting at offset 0.
            System.arraycopy(raw, cffEntry.offset, cffBytes, 0, cffEntry.length);
            this.cff = CffTable.parse(cffBytes);
            // TrueType-style loca/glyf accessors are meaningless here:
            // every glyph id reads as an empty glyf range.
            this.glyphOffsets = new int[numGlyphs + 1];
        } else {
            this.hasCff = false;
            this.cff = null;
            // loca + hmtx are mandatory for TrueType flavour.
            this.glyphOffsets = readLoca(raw, requireTable("loca"));
        }

        // hmtx — arrays of (advance uint16, lsb int16) repeated numberOfHMetrics
        // times, then numGlyphs-numberOfHMetrics int16 left-side bearings.
        // numberOfHMetrics ≤ numGlyphs already validated above.
        int[] hmtx = readHmtx(raw, requireTable("hmtx"));
        this.advanceWidths = new int[numGlyphs];
        this.leftSideBearings = new short[numGlyphs];
        for (int i = 0; i < numGlyphs; i++) {
            this.advanceWidths[i] = hmtx[i * 2];
            this.leftSideBearings[i] = (short) hmtx[i * 2 + 1];
        }

        // cmap — preferred Unicode subtable.
        TableEntry cmap = tables.get("cmap");
        // Without a cmap table, every code point maps to 0.
        this.codePointToGid = cmap != null ? readCmap(raw, cmap, numGlyphs) : Map.of();

        // name — PostScript name (nameID 6) and family name (nameID 1).
        TableEntry name = tables.get("name");
        String psName = null, family = null;
        if (name != null) {
            psName = readNameRecord(raw, name, 6);
            family = readNameRecord(raw, name, 1);
        }
        // The fallback name also goes through sanitizing.
        this.postScriptName = sanitizePostScriptName(psName != null ? psName : "Embedded");
        // A family name read from the font is returned as read; only the fallback uses the
        // sanitized PostScript name.
        this.familyName = family != null ? family : this.postScriptName;
    }

    // -------------------------------------------------------------------------
    // Queries — glyph resolution and metrics
    // -------------------------------------------------------------------------

    /**
     * Whether this font uses PostScript (CFF) outlines rather than
     * TrueType {@code glyf} outlines. When {@code true}, callers should
     * fetch the CFF table via {@link #getCff()} instead of
     * {@link #getGlyphBytes(int)} / {@link #getCompositeReferences(int)}.
     *
     * @return {@code true} for {@code OpenType/CFF} fonts
     */
    public boolean hasCff() {
        return hasCff;
    }

    /**
     * Return the parsed {@link CffTable} when this font uses PostScript
     * outlines, or {@code null} otherwise.
     *
     * @return the CFF table, or {@code null}
     */
    public CffTable getCff() {
        return cff;
    }

    /**
     * Return the directory entry for a table tag, or {@code null} if the
     * font does not carry one. Useful for callers that want to re-emit
     * optional tables ({@code kern} / {@code GSUB} / {@code GPOS} / …)
     * into a subset font, or to feed {@code GSUB} / {@code GPOS} bytes to
     * an external shaper.
     *
     * @param tag four-character tag (e.g. {@code "GSUB"})
     * @return the raw entry, or {@code null}
     */
    public TableEntry getTable(String tag) {
        return tables.get(tag);
    }

    /**
     * Return the raw bytes of a table identified by its 4-character tag.
     * The returned array is a freshly-allocated defensive copy.
     *
     * @param tag four-character tag (e.g. {@code "GSUB"})
     * @return the table bytes
     * @throws OpenPdfException if the font carries no such table
     */
    public byte[] getTableBytes(String tag) {
        // A missing tag throws instead of returning an empty array.
        TableEntry e = requireTable(tag);
        byte[] out = new byte[e.length];
        System.arraycopy(data, e.offset, out, 0, e.length);
        return out;
    }

    /**
     * Resolve a Unicode code point to its glyph id via the preferred cmap
     * subtable. Returns {@code 0} (the notdef glyph) when the code point
     * is not present in the font.
     *
     * @param codePoint Unicode code point
     * @return glyph id in the range {@code [0, numGlyphs)}
     */
    public int getGid(int codePoint) {
        // A code point not in the map yields 0. Every stored value lies in [1, numGlyphs).
        Integer gid = codePointToGid.get(codePoint);
        return gid == null ? 0 : gid;
    }

    /**
     * Advance width (in font design units) for the given glyph id.
     * Out-of-range / negative glyph ids return 0.
     *
     * @param gid glyph id
     * @return advance width in font design units
     */
    public int getAdvanceWidth(int gid) {
        if (gid < 0 || gid >= numGlyphs) {
            return 0;
        }
        return advanceWidths[gid];
    }

    /**
     * Left-side bearing (in font design units) for the given glyph id.
     * Out-of-range / negative glyph ids return 0.
     *
     * @param gid glyph id
     * @return left-side bearing in font design units
     */
    public short getLeftSideBearing(int gid) {
        if (gid < 0 || gid >= numGlyphs) {
            return 0;
        }
        return leftSideBearings[gid];
    }

    /**
     * Return a defensive copy of the raw {@code glyf} bytes for the given
     * glyph id. Empty glyphs (zero-length {@code loca} range — e.g. space
     * glyphs in most fonts) return an empty array.
     *
     * @param gid glyph id
     * @return bytes of the glyph, possibly empty
     */
    public byte[] getGlyphBytes(int gid) {
        if (gid < 0 || gid >= numGlyphs) {
            return new byte[0];
        }
        // For CFF fonts every offset is zero, so this returns an empty array before glyf is ever
        // looked up.
        int start = glyphOffsets[gid];
        int end = glyphOffsets[gid + 1];
        if (end <= start) {
            return new byte[0];
        }
        TableEntry glyf = requireTable("glyf");
        int absStart = glyf.offset + start;
        int len = end - start;
        if (absStart + len > glyf.offset + glyf.length) {
            // Truncated glyf table — clamp to the remaining bytes and
            // return a shorter glyph rather than throwing.
            len = glyf.offset + glyf.length - absStart;
        }
        byte[] out = new byte[Math.max(0, len)];
        if (out.length > 0) {
            System.arraycopy(data, absStart, out, 0, out.length);
        }
        return out;
    }

    /**
     * Walk a composite glyph's component list and return the referenced
     * gids. Returns an empty array for non-composite glyphs.
     *
     * <p>Composite glyph layout ({@code glyf} table):</p>
     * <pre>
     * 0: int16 numberOfContours  (negative indicates composite)
     * 2: int16 xMin, yMin, xMax, yMax
     * 10: component records:
     *     uint16 flags
     *     uint16 glyphIndex
     *     [int16|int8 args      — size depends on ARG_1_AND_2_ARE_WORDS flag]
     *     [F2Dot14 scale etc.   — size depends on scale flags]
     * ...
     * </pre>
     *
     * @param gid glyph id whose composite dependencies we wish to enumerate
     * @return the referenced gids (empty for simple or empty glyphs). Caller
     *     must not assume order or dedupe.
     */
    public int[] getCompositeReferences(int gid) {
        byte[] g = getGlyphBytes(gid);
        // Fewer than 10 bytes cannot hold the glyph header, so no components are reported.
        if (g.length < 10) {
            return new int[0];
        }
        // numberOfContours is signed, and a negative value marks a composite glyph.
        short numContours = (short) (((g[0] & 0xFF) << 8) | (g[1] & 0xFF));
        if (numContours >= 0) {
            // Simple glyph (or empty decorative blob with >=0 contours) — no components.
            return new int[0];
        }
        return readCompositeComponents(g);
    }

    /**
     * Extract the component (referenced glyph id) list from a composite
     * glyph's raw bytes.
     *
     * @param g the full composite-glyph record, starting at the
     *          {@code int16 numberOfContours} word
     * @return the referenced gids in component order (may contain duplicates)
     */
    private static int[] readCompositeComponents(byte[] g) {
        // Component records start right after the 10-byte glyph header.
        int p = 10;
        int[] tmp = new int[16];
        int count = 0;
        // The loop stops when fewer than 4 bytes remain, so a truncated record list returns the
        // components read so far without throwing.
        while (p + 4 <= g.length) {
            int flags = ((g[p] & 0xFF) << 8) | (g[p + 1] & 0xFF);
            int glyphIndex = ((g[p + 2] & 0xFF) << 8) | (g[p + 3] & 0xFF);
            p += 4;
            // The buffer starts at 16 entries and doubles when full.
            if (count == tmp.length) {
                int[] grown = new int[tmp.length * 2];
                System.arraycopy(tmp, 0, grown, 0, count);
                tmp = grown;
            }
            tmp[count++] = glyphIndex;

            // Skip the remaining record layout per the flags word.
            boolean argsAreWords = (flags & 0x0001) != 0;
            boolean scale = (flags & 0x0008) != 0;
            boolean xyScale = (flags & 0x0040) != 0;
            boolean matrix = (flags & 0x0080) != 0;
            boolean moreComponents = (flags & 0x0020) != 0;

            // Arguments: word pairs if flag bit 0 set, otherwise byte dx + byte dy.
            if (argsAreWords) {
                p += 4;
            } else {
                p += 2;
            }
            // Optional transforms.
            if (scale) {
                p += 2;
            } else if (xyScale) {
                p += 4;
            } else if (matrix) {
                p += 8;
            }
            // MORE_COMPONENTS (bit 5) tells us there's another component.
            if (!moreComponents) {
                break;
            }
        }
        int[] out = new int[count];
        System.arraycopy(tmp, 0, out, 0, count);
        return out;
    }

    /**
     * Number of glyphs in this font (copy of the {@code maxp.numGlyphs} field).
     *
     * @return total glyph count
     */
    public int getNumGlyphs() {
        return numGlyphs;
    }

    /**
     * Number of glyphs with a full {@code hmtx} long-form entry.
     *
     * @return the {@code hhea.numberOfHMetrics} field
     */
    public int getNumberOfHMetrics() {
        return numberOfHMetrics;
    }

    /**
     * Font design units per em (copy of {@code head.unitsPerEm}).
     *
     * @return typically 1000 (PostScript) or 2048 (TrueType)
     */
    public int getUnitsPerEm() {
        return unitsPerEm;
    }

    /**
     * {@code head.indexToLocFormat} — {@code 0} for short loca entries
     * (uint16 offsets halved), {@code 1} for long entries (uint32).
     *
     * @return the loca format flag
     */
    public int getIndexToLocFormat() {
        return indexToLocFormat;
    }

    /** Font-wide bbox, in font design units. @return the xMin value */
    public short getXMin() {
        return xMin;
    }

    /** Font-wide bbox, in font design units. @return the yMin value */
    public short getYMin() {
        return yMin;
    }

    /** Font-wide bbox, in font design units. @return the xMax value */
    public short getXMax() {
        return xMax;
    }

    /** Font-wide bbox, in font design units. @return the yMax value */
    public short getYMax() {
        return yMax;
    }

    /** Ascender from the {@code hhea} table. @return the ascender */
    public short getAscender() {
        return ascender;
    }

    /** Descender from the {@code hhea} table. @return the descender */
    public short getDescender() {
        return descender;
    }

    /** Line gap from the {@code hhea} table. @return the line gap */
    public short getLineGap() {
        return lineGap;
    }

    /** Cap height from {@code OS/2.sCapHeight} (or ascender fallback). @return the cap height */
    public short getCapHeight() {
        return capHeight;
    }

    /** x-height from {@code OS/2.sxHeight} (or half-ascender fallback). @return the x-height */
    public short getXHeight() {
        return xHeight;
    }

    /** {@code OS/2.usWeightClass} (400 = regular, 700 = bold); 400 fallback. @return the weight */
    public int getUsWeightClass() {
        return usWeightClass;
    }

    /** Italic angle in degrees derived from the {@code post} table. @return the italic angle */
    public float getItalicAngle() {
        return italicAngle;
    }

    /** Whether the font is flagged fixed-pitch in the {@code post} table. @return true if fixed-pitch */
    public boolean isFixedPitch() {
        return isFixedPitch;
    }

    /** PostScript name sanitized for use as a PDF name (spaces / PDF delimiters stripped). @return the PS name */
    public String getPostScriptName() {
        return postScriptName;
    }

    /** Font family name (nameID 1); defaults to {@link #getPostScriptName()} if absent. @return the family */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * Return a defensive copy of the raw {@code loca} offsets array.
     * Useful for callers that want to compute glyph ranges themselves
     * before calling {@link #getGlyphBytes(int)}.
     *
     * @return the loca array (length {@code numGlyphs + 1})
     */
    public int[] getGlyphOffsets() {
        return glyphOffsets.clone();
    }

    /**
     * Return a copy of the table directory, keyed by 4-character
     * tag. Values are the {@link TableEntry} records.
     *
     * @return a copy of the directory map
     */
    public Map<String, TableEntry> getTables() {
        // A LinkedHashMap copy keeps the directory order and leaves the internal map untouched.
        return new LinkedHashMap<>(tables);
    }

    /**
     * Raw font bytes. Exposed so the subsetter can copy the original
     * values of optional tables (e.g. {@code GSUB} / {@code GPOS}) into
     * the subset font.
     *
     * @return a defensive copy of the backing buffer
     */
    public byte[] rawData() {
        return data.clone();
    }

    // -------------------------------------------------------------------------
    // Internal parsing helpers
    // -------------------------------------------------------------------------

    private TableEntry requireTable(String tag) {
        TableEntry e = tables.get(tag);
        if (e == null) {
            throw new OpenPdfException("font", "Required table missing: " + tag);
        }
        return e;
    }

    private static Map<String, TableEntry> readTableDirectory(byte[] raw, int offsetTable) {
        if (offsetTable + 12 > raw.length) {
            throw new OpenPdfException("font", "Offset table truncated");
        }
        int numTables = readU16(raw, offsetTable + 4);
        // numTables is capped at 64, and the header plus 16 bytes per record must fit in the data.
        if (numTables <= 0 || numTables > 64) {
            throw new OpenPdfException("font", "Suspicious numTables: " + numTables);
        }
        int dirStart = offsetTable + 12;
        if (dirStart + numTables * 16 > raw.length) {
            throw new OpenPdfException("font", "Table directory truncated");
        }
        Map<String, TableEntry> map = new LinkedHashMap<>(numTables);
        for (int i = 0; i < numTables; i++) {
            // Each directory record is 16 bytes: tag, checksum, offset, length.
            int p = dirStart + i * 16;
            // Tags are kept verbatim, trailing spaces included, so lookups must use "CFF " and
            // "OS/2" exactly.
            String tag = new String(raw, p, 4, StandardCharsets.US_ASCII);
            long checksum = readU32Long(raw, p + 4);
            int off = readU32(raw, p + 8);
            int len = readU32(raw, p + 12);
            // Offset and length are uint32 values read into int, so values of 2^31 or more appear
            // negative and are rejected. The sum is taken in long to avoid wraparound.
            if (off < 0 || len < 0 || (long) off + len > raw.length) {
                throw new OpenPdfException("font",
                        "Table " + tag + " range out of bounds: off=" + off + " len=" + len);
            }
            // A repeated tag overwrites the earlier value, so the last record wins. Iteration
            // order stays at the tag's first position.
            map.put(tag, new TableEntry(tag, off, len, checksum, p));
        }
        return map;
    }

    private int[] readLoca(byte[] raw, TableEntry loca) {
        int count = numGlyphs + 1;
        int[] offsets = new int[count];
        // Upper bound for every loca entry; unbounded when glyf is absent.
        TableEntry glyfEntry = tables.get("glyf");
        // When glyf is absent, Long.MAX_VALUE turns off the upper-bound check, but ordering is
        // still enforced.
        long glyfLength = glyfEntry != null ? glyfEntry.length : Long.MAX_VALUE;

        if (indexToLocFormat == 0) {
            // Short form: uint16 offsets, each multiplied by 2.
            if (loca.length < count * 2) {
                throw new OpenPdfException("font",
                        "loca (short) too small: " + loca.length + " expected " + (count * 2));
            }
            int prev = 0;
            for (int i = 0; i < count; i++) {
                // Short entries store half the byte offset: a stored 0x0100 becomes byte offset
                // 512.
                int v = readU16(raw, loca.offset + i * 2) * 2;
                if (v < prev || v > glyfLength) {
                    throw new OpenPdfException("font",
                            "loca[" + i + "] = " + v + " out of range (prev=" + prev
                                    + ", glyf=" + glyfLength + ")");
                }
                offsets[i] = v;
                prev = v;
            }
        } else {
            // Long form: uint32 offsets.
            if (loca.length < count * 4L) {
                throw new OpenPdfException("font",
                        "loca (long) too small: " + loca.length + " expected " + (count * 4L));
            }
            int prev = 0;
            for (int i = 0; i < count; i++) {
                int v = readU32(raw, loca.offset + i * 4);
                // Offsets must never decrease and must not pass the end of glyf. A uint32 of 2^31
                // or more comes back negative from readU32, so it falls below prev and is rejected
                // here.
                if (v < prev || v > glyfLength) {
                    throw new OpenPdfException("font",
                            "loca[" + i + "] = " + v + " out of range (prev=" + prev
                                    + ", glyf=" + glyfLength + ")");
                }
                offsets[i] = v;
                prev = v;
            }
        }
        return offsets;
    }

    private int[] readHmtx(byte[] raw, TableEntry hmtx) {
        // Interleave advance + lsb arrays: [adv0, lsb0, adv1, lsb1, ...]
        int[] arr = new int[numGlyphs * 2];
        // The result holds two ints per glyph: the even index is the advance and the odd index is
        // the LSB. The constructor splits the arrays using this layout.
        int p = hmtx.offset;
        for (int i = 0; i < numberOfHMetrics; i++) {
            int adv = readU16(raw, p);
            int lsb = readI16(raw, p + 2);
            arr[i * 2] = adv;
            arr[i * 2 + 1] = lsb;
            p += 4;
        }
        // Trailing run of int16 LSBs — reuses the last advance width.
        int lastAdvance = numberOfHMetrics > 0 ? arr[(numberOfHMetrics - 1) * 2] : 0;
        // With numberOfHMetrics 3 and numGlyphs 5, glyphs 3 and 4 take glyph 2's advance. Their
        // LSBs are the two int16 values that follow the 12-byte long-form block.
        for (int i = numberOfHMetrics; i < numGlyphs; i++) {
            arr[i * 2] = lastAdvance;
            arr[i * 2 + 1] = readI16(raw, p);
            p += 2;
        }
        return arr;
    }

    /**
     * Choose the best cmap subtable and decode its glyph-id mapping.
     *
     * <p>Selection order (most preferred first):</p>
     * <ol>
     *   <li>Windows Unicode full repertoire (platform 3, encoding 10)</li>
     *   <li>Unicode full repertoire (platform 0, encoding 4)</li>
     *   <li>Windows Unicode BMP (platform 3, encoding 1)</li>
     *   <li>Any Unicode (platform 0, any encoding)</li>
     *   <li>Windows Symbol (platform 3, encoding 0)</li>
     * </ol>
     */
    private static Map<Integer, Integer> readCmap(byte[] raw, TableEntry cmap, int numGlyphs) {
        if (cmap.length < 4) {
            throw new OpenPdfException("font", "cmap too small");
        }
        int numSubtables = readU16(raw, cmap.offset + 2);
        int chosenOffset = -1;
        int chosenPriority = Integer.MAX_VALUE;
        for (int i = 0; i < numSubtables; i++) {
            int rec = cmap.offset + 4 + i * 8;
            int platformId = readU16(raw, rec);
            int encodingId = readU16(raw, rec + 2);
            int subtableOffset = readU32(raw, rec + 4);
            // Records whose offset is negative or at or past the end of the data are skipped, not
            // rejected.
            if (subtableOffset < 0 || cmap.offset + (long) subtableOffset >= raw.length) {
                continue;
            }
            int priority = subtablePriority(platformId, encodingId);
            // A strict less-than keeps the first record among those with equal priority.
            if (priority < chosenPriority) {
                chosenPriority = priority;
                chosenOffset = cmap.offset + subtableOffset;
            }
        }
        // This is also reached when every record has an unrecognized platform/encoding, because
        // Integer.MAX_VALUE never beats the starting priority.
        if (chosenOffset < 0) {
            throw new OpenPdfException("font", "No usable cmap subtable found");
        }
        int format = readU16(raw, chosenOffset);
        return switch (format) {
            case 0 -> readCmapFormat0(raw, chosenOffset, numGlyphs);
            case 4 -> readCmapFormat4(raw, chosenOffset, numGlyphs);
            case 6 -> readCmapFormat6(raw, chosenOffset, numGlyphs);
            case 12 -> readCmapFormat12(raw, chosenOffset, numGlyphs);
            default -> throw new OpenPdfException("font", "Unsupported cmap format: " + format);
        };
    }

    private static int subtablePriority(int platformId, int encodingId) {
        if (platformId == 3 && encodingId == 10) return 0; // Windows, full repertoire
        if (platformId == 0 && encodingId == 4) return 1;  // Unicode, full repertoire
        if (platformId == 3 && encodingId == 1) return 2;  // Windows BMP
        if (platformId == 0) return 3;                     // Any other Unicode
        if (platformId == 3 && encodingId == 0) return 5;  // Windows Symbol
        // Every other platform, the Macintosh platform included, is never selected.
        return Integer.MAX_VALUE;
    }

    /** Format 0: 256-byte array mapping single-byte code → gid. */
    private static Map<Integer, Integer> readCmapFormat0(byte[] raw, int off, int numGlyphs) {
        // format(2) length(2) language(2) then 256 bytes
        if (off + 6 + 256 > raw.length) {
            throw new OpenPdfException("font", "cmap format 0 truncated at " + off);
        }
        Map<Integer, Integer> map = new HashMap<>(256);
        for (int i = 0; i < 256; i++) {
            // Each gid is a single byte, so format 0 can map to at most glyph 255.
            int gid = raw[off + 6 + i] & 0xFF;
            if (gid > 0 && gid < numGlyphs) {
                map.put(i, gid);
            }
        }
        return map;
    }

    /**
     * Format 4: segmented BMP mapping.
     *
     * <p>Walks segments and emits (charCode → glyphId) for BMP code points.</p>
     */
    private static Map<Integer, Integer> readCmapFormat4(byte[] raw, int off, int numGlyphs) {
        // Header: format(2) length(2) language(2) segCountX2(2) searchRange(2) entrySelector(2) rangeShift(2)
        if (off + 14 > raw.length) {
            throw new OpenPdfException("font", "cmap format 4 header truncated at " + off);
        }
        int length = readU16(raw, off + 2);
        int segCountX2 = readU16(raw, off + 6);
        int segCount = segCountX2 / 2;
        int endCodesOff = off + 14;
        // The extra 2 bytes skip the reservedPad word that sits between the endCode and startCode
        // arrays.
        int startCodesOff = endCodesOff + segCountX2 + 2;
        int idDeltaOff = startCodesOff + segCountX2;
        int idRangeOffsetOff = idDeltaOff + segCountX2;
        int glyphIdArrayOff = idRangeOffsetOff + segCountX2;
        if (off + length > raw.length || glyphIdArrayOff > off + length) {
            throw new OpenPdfException("font",
                    "cmap format 4 segments truncated (segCount=" + segCount
                            + ", len=" + length + ")");
        }
        Map<Integer, Integer> map = new HashMap<>();
        int subtableEnd = off + length;
        // Budget caps the number of (startCode..endCode) emits we are
        // willing to walk; exceeding it is treated as a malformed font.
        int budget = MAX_CMAP_ENTRIES;
        for (int seg = 0; seg < segCount; seg++) {
            int endCode = readU16(raw, endCodesOff + seg * 2);
            int startCode = readU16(raw, startCodesOff + seg * 2);
            int idDelta = readI16(raw, idDeltaOff + seg * 2);
            int idRangeOffset = readU16(raw, idRangeOffsetOff + seg * 2);
            // The terminating 0xFFFF segment is skipped, so it never uses budget or maps U+FFFF.
            if (startCode == 0xFFFF && endCode == 0xFFFF) continue;
            for (int c = startCode; c <= endCode; c++) {
                // The test sees the value before the decrement, so exactly MAX_CMAP_ENTRIES code
                // points can be walked across all segments. The next one throws.
                if (budget-- <= 0) {
                    throw new OpenPdfException("font",
                            "cmap format 4 exceeds entry budget of " + MAX_CMAP_ENTRIES);
                }
                int gid;
                if (idRangeOffset == 0) {
                    // The delta sum wraps modulo 65536, so a negative idDelta works: c = 0x41 with
                    // idDelta -29 gives gid 36.
                    gid = (c + idDelta) & 0xFFFF;
                } else {
                    // The glyph address is measured from this segment's own idRangeOffset slot,
                    // not from the subtable start. For segment 2 with idRangeOffset 8 and c =
                    // startCode + 1, glyphAddr = idRangeOffsetOff + 4 + 8 + 2.
                    int glyphAddr = idRangeOffsetOff + seg * 2
                            + idRangeOffset + (c - startCode) * 2;
                    // Guard: refuse to dereference any offset that would
                    // land outside the subtable — spec-compliant fonts
                    // never do, but adversarial ones might. Zero is the
                    // notdef glyph; emitting nothing is correct and safe.
                    if (glyphAddr + 2 > subtableEnd) {
                        gid = 0;
                    } else {
                        int rawGid = readU16(raw, glyphAddr);
                        // A zero in the glyph array means notdef and stays zero. idDelta is added
                        // only to nonzero entries, and the result wraps modulo 65536 as well.
                        gid = rawGid == 0 ? 0 : (rawGid + idDelta) & 0xFFFF;
                    }
                }
                // Only gids in [1, numGlyphs) are stored. Notdef and out-of-range results are left
                // out, and getGid reports them as 0.
                if (gid > 0 && gid < numGlyphs) {
                    map.put(c, gid);
                }
            }
        }
        return map;
    }

    /** Format 6: trimmed table mapping. */
    private static Map<Integer, Integer> readCmapFormat6(byte[] raw, int off, int numGlyphs) {
        if (off + 10 > raw.length) {
            throw new OpenPdfException("font", "cmap format 6 header truncated at " + off);
        }
        int firstCode = readU16(raw, off + 6);
        int entryCount = readU16(raw, off + 8);
        // The entry size is computed in long so a large entryCount cannot wrap the bound.
        if (off + 10 + entryCount * 2L > raw.length) {
            throw new OpenPdfException("font",
                    "cmap format 6 entries truncated (entryCount=" + entryCount + ")");
        }
        Map<Integer, Integer> map = new HashMap<>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            int gid = readU16(raw, off + 10 + i * 2);
            if (gid > 0 && gid < numGlyphs) {
                // Codes run on from firstCode: firstCode 0x20 with entryCount 3 covers 0x20 to
                // 0x22.
                map.put(firstCode + i, gid);
            }
        }
        return map;
    }

    /** Format 12: segmented coverage BMP + supplementary planes. */
    private static Map<Integer, Integer> readCmapFormat12(byte[] raw, int off, int numGlyphs) {
        // header: format(2) reserved(2) length(4) language(4) numGroups(4)
        if (off + 16 > raw.length) {
            throw new OpenPdfException("font", "cmap format 12 header truncated at " + off);
        }
        int numGroups = readU32(raw, off + 12);
        // numGroups is a uint32 read as int, so counts of 2^31 or more appear negative and are
        // rejected.
        if (numGroups < 0 || numGroups > MAX_CMAP_ENTRIES) {
            throw new OpenPdfException("font",
                    "Suspicious cmap format 12 numGroups: " + numGroups);
        }
        if (off + 16 + numGroups * 12L > raw.length) {
            throw new OpenPdfException("font",
                    "cmap format 12 groups truncated (numGroups=" + numGroups + ")");
        }
        // Initial capacity grows with numGroups but is capped at 65536, so a large count cannot
        // preallocate a huge map.
        Map<Integer, Integer> map = new HashMap<>((int) Math.min((long) numGroups * 8, 65536));
        int p = off + 16;
        // Shared entry budget across all groups — exceeding it is treated
        // as a malformed font. It stops adversarial fixtures that advertise
        // large ranges carpeted with dense "valid" entries.
        int budget = MAX_CMAP_ENTRIES;
        for (int g = 0; g < numGroups; g++) {
            int startCharCode = readU32(raw, p);
            int endCharCode = readU32(raw, p + 4);
            int startGlyphId = readU32(raw, p + 8);
            p += 12;
            // Skip nonsense ranges (end < start, or beyond the
            // Unicode range) rather than throwing.
            if (startCharCode < 0 || endCharCode < 0 || startGlyphId < 0
                    || endCharCode > 0x10FFFF || endCharCode < startCharCode
                    || (long) endCharCode - startCharCode > MAX_CMAP_ENTRIES) {
                continue;
            }
            for (int c = startCharCode; c <= endCharCode; c++) {
                if (budget-- <= 0) {
                    throw new OpenPdfException("font",
                            "cmap format 12 exceeds entry budget of " + MAX_CMAP_ENTRIES);
                }
                // Glyph ids rise with the code: group 0x41..0x43 starting at gid 10 maps 0x42 to
                // 11.
                int gid = startGlyphId + (c - startCharCode);
                if (gid > 0 && gid < numGlyphs) {
                    map.put(c, gid);
                }
            }
        }
        return map;
    }

    /**
     * Extract the best matching name record for a given {@code nameID}.
     * Prefers Windows English (platform 3, encoding 1, lang 0x0409), then
     * Unicode platform 0, then any other Windows record, then Mac Roman.
     * Returns {@code null} if no record of the requested ID exists.
     */
    private static String readNameRecord(byte[] raw, TableEntry name, int nameId) {
        if (name.length < 6) {
            return null;
        }
        // Records are 12 bytes each and start at byte 6 of the name table.
        int count = readU16(raw, name.offset + 2);
        int stringOffset = readU16(raw, name.offset + 4);
        int recordsStart = name.offset + 6;

        int chosenLen = -1;
        int chosenOff = -1;
        boolean chosenIsUtf16 = false;
        int chosenPriority = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int p = recordsStart + i * 12;
            // A record that does not fit inside the table ends the scan, but records already seen
            // still count.
            if (p + 12 > name.offset + name.length) {
                break;
            }
            int platformId = readU16(raw, p);
            int encodingId = readU16(raw, p + 2);
            int languageId = readU16(raw, p + 4);
            int recNameId = readU16(raw, p + 6);
            int length = readU16(raw, p + 8);
            int offset = readU16(raw, p + 10);
            if (recNameId != nameId) {
                continue;
            }
            int priority;
            boolean utf16;
            if (platformId == 3 && encodingId == 1 && languageId == 0x0409) {
                priority = 0;
                utf16 = true;
            } else if (platformId == 0) {
                priority = 1;
                utf16 = true;
            } else if (platformId == 3) {
                priority = 2;
                utf16 = true;
            } else if (platformId == 1 && encodingId == 0) {
                priority = 3;
                utf16 = false;
            } else {
                priority = 5;
                // Platform 1 with a nonzero encoding is decoded one byte per char. Any other
                // platform is decoded as UTF-16BE.
                utf16 = platformId != 1; // assume non-Mac is UTF-16
            }
            // A strict less-than keeps the first record at each priority.
            if (priority < chosenPriority) {
                chosenPriority = priority;
                // String offsets are relative to the storage area, which starts stringOffset bytes
                // into the name table.
                chosenOff = name.offset + stringOffset + offset;
                chosenLen = length;
                chosenIsUtf16 = utf16;
            }
        }
        if (chosenLen < 0 || chosenOff < 0) {
            return null;
        }
        // Guard against adversarial records whose stringOffset +
        // length points past the end of the name table.
        // Drop such records cleanly rather than throwing from the String decoder.
        if (chosenOff + chosenLen > name.offset + name.length) {
            return null;
        }
        if (chosenIsUtf16) {
            return new String(raw, chosenOff, chosenLen, StandardCharsets.UTF_16BE);
        } else {
            // ISO-8859-1 turns each byte into exactly one char.
            return new String(raw, chosenOff, chosenLen, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Strip characters that must not appear in a PDF name token:
     * spaces, control / non-ASCII characters and the delimiter characters
     * (<code>%</code>, <code>/</code>, <code>(</code>, <code>)</code>,
     * <code>&lt;</code>, <code>&gt;</code>, <code>[</code>,
     * <code>]</code>, <code>{</code>, <code>}</code>, <code>#</code>).
     *
     * <p>Stripping <code>#</code> too is deliberate: PDF name strings
     * support <code>#HH</code> hex escapes, and a raw <code>#</code>
     * could otherwise be parsed as an escape prefix by strict readers.</p>
     */
    private static String sanitizePostScriptName(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // This drops space and control characters (up to 0x20), DEL and everything non-ASCII.
            if (c <= 0x20 || c >= 0x7F) {
                continue;
            }
            if (c == '/' || c == '%' || c == '(' || c == ')'
                    || c == '<' || c == '>' || c == '[' || c == ']'
                    || c == '{' || c == '}' || c == '#') {
                continue;
            }
            sb.append(c);
        }
        // "Open Sans #1" becomes "OpenSans1". A name that strips to nothing becomes "Embedded".
        return sb.length() == 0 ? "Embedded" : sb.toString();
    }

    // -------------------------------------------------------------------------
    // Primitive big-endian readers
    // -------------------------------------------------------------------------

    static int readU16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /**
     * The cast reinterprets the top bit: 0xFFFF becomes -1.
     */
    static short readI16(byte[] b, int off) {
        return (short) readU16(b, off);
    }

    /**
     * Values of 2^31 or more come back negative, so callers either reject negatives or use
     * readU32Long.
     */
    static int readU32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24)
                | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    /**
     * The mask restores the unsigned value: bytes FF FF FF FF give 4294967295.
     */
    static long readU32Long(byte[] b, int off) {
        return readU32(b, off) & 0xFFFFFFFFL;
    }

    static int readI32(byte[] b, int off) {
        return readU32(b, off);
    }

    /**
     * Entry in the sfnt table directory.
     *
     * @param tag               four-character table tag (e.g. {@code "glyf"})
     * @param offset            absolute byte offset of the table within the font file
     * @param length            byte length of the table
     * @param checksum          checksum from the table directory
     * @param directoryEntryOffset absolute byte offset of the directory record
     */
    public record TableEntry(String tag, int offset, int length,
                             long checksum, int directoryEntryOffset) {
    }
}
