package cloud.alvelor.base.pdf.internal.font;

import cloud.alvelor.base.pdf.exception.OpenPdfException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Parses, subsets and re-serializes the {@code CFF } table of an OpenType
 * font (Compact Font Format, version 1 — {@code .otf}) to support PDF font
 * subsetting.
 *
 * <p>Parse layout (CFF 1.0, per Adobe TN #5176):
 * <pre>
 *   Header       (4 bytes): major, minor, hdrSize, offSize
 *   Name INDEX
 *   Top DICT INDEX  (only the first entry is used)
 *   String INDEX
 *   Global Subr INDEX
 *   ... private structures, referenced via offsets in the Top DICT ...
 * </pre>
 *
 * <p>Robustness guarantees:</p>
 * <ul>
 *   <li>{@link #readIndex(byte[], int)} throws
 *       {@link OpenPdfException} for {@code offSize} outside [1..4].</li>
 *   <li>every slice helper ({@link #privateBlockEnd},
 *       {@link #charsetEnd}, {@link #fdSelectEnd} and the Top-DICT
 *       FDArray / FontDict loops in {@link #subset}) bounds-checks
 *       before {@link Arrays#copyOfRange}.</li>
 *   <li>{@link #buildIndex(List)} throws before the total
 *       exceeds {@link Integer#MAX_VALUE}.</li>
 *   <li>{@link #decodeDict(byte[])} pre-allocates the operand
 *       stack to the CFF spec maximum (48) and throws on overflow.</li>
 *   <li>a real-number operand (op 30) is skipped and recorded as a
 *       {@code 0} operand.</li>
 * </ul></p>
 *
 * <p><strong>Numeric-width invariants.</strong> INDEX offset widths are
 * chosen by {@link #offsetSizeFor}; we throw rather than silently
 * truncate if the re-serialized output is larger than 2 GiB.</p>
 *
 * <p>Not yet supported (throws {@link OpenPdfException}):</p>
 * <ul>
 *   <li>Charset formats beyond 0/1/2 (formats 3+ are not defined by the
 *       CFF spec).</li>
 *   <li>FDSelect formats beyond 0/3 (the spec does not define any
 *       others).</li>
 * </ul></p>
 *
 * <p>{@link #subset} is a pure function — no I/O, no global state, no
 * {@code System.exit}.  Concurrent invocations against the same input
 * byte[] are safe.</p>
 */
public final class CffSubsetter {

    private CffSubsetter() {}

    /** Output of a successful subset operation. */
    public record SubsetResult(byte[] cffBytes) {}

    // ---- CFF top-DICT operators we care about ----
    private static final int OP_CHARSET       = 15;
    private static final int OP_ENCODING      = 16;
    private static final int OP_CHARSTRINGS   = 17;
    private static final int OP_PRIVATE       = 18;
    /**
     * Two-byte operators are keyed as (12 << 8) | second byte to match how decodeDict stores them.
     */
    private static final int OP_FDARRAY       = (12 << 8) | 36;  // 0x0C24
    private static final int OP_FDSELECT      = (12 << 8) | 37;  // 0x0C25
    private static final int OP_ESC           = 12;              // two-byte operator prefix

    /**
     * Rewrites the CFF table with unused real-glyph charstrings (gids 1..N-1
     * whose gid is NOT in {@code usedGids}) replaced by the CFF
     * {@code endchar} no-op (charstring bytes {@code [14]}).  Gid 0 is
     * always preserved, per TrueType / CFF index convention.
     *
     * @param original the complete CFF table bytes
     * @param usedGids gids whose real charstring body must be preserved
     * @return subset CFF bytes wrapped in {@link SubsetResult}
     * @throws OpenPdfException on any parse anomaly
     */
    public static SubsetResult subset(byte[] original, Set<Integer> usedGids) {
        // The 4-byte header must exist before hdrSize can be read.
        if (original.length < 4) {
            throw new OpenPdfException("font", "CFF too small for subset: " + original.length);
        }
        // --- Header ---
        int hdrSize = original[2] & 0xFF;

        // --- Name INDEX (pass-through verbatim) ---
        int p = hdrSize;
        IndexInfo nameIdx = readIndex(original, p);
        byte[] nameIdxBytes = slice(original, p, nameIdx.endOffset);
        p = nameIdx.endOffset;

        // --- Top DICT INDEX (only the first entry is used) ---
        IndexInfo topDictIdx = readIndex(original, p);
        if (topDictIdx.count < 1) {
            throw new OpenPdfException("font", "CFF Top DICT INDEX is empty");
        }
        // Only the first Top DICT is decoded and rewritten. The output Top DICT INDEX holds that
        // single entry.
        byte[] origTopDict = slice(original, topDictIdx.objectStart(0), topDictIdx.objectEnd(0));
        p = topDictIdx.endOffset;

        // --- String INDEX (pass-through) ---
        IndexInfo stringIdx = readIndex(original, p);
        byte[] stringIdxBytes = slice(original, p, stringIdx.endOffset);
        p = stringIdx.endOffset;

        // --- Global Subr INDEX (pass-through) ---
        IndexInfo gsubrIdx = readIndex(original, p);
        byte[] gsubrIdxBytes = slice(original, p, gsubrIdx.endOffset);

        // --- Decode Top DICT ---
        List<DictEntry> topEntries = decodeDict(origTopDict);
        // An absent charset or Encoding defaults to 0, the predefined value.
        int charsetOff     = intOf(findOperands(topEntries, OP_CHARSET),   0, 0);
        int encodingOff    = intOf(findOperands(topEntries, OP_ENCODING),  0, 0);
        // -1 marks an absent operator. Checks below test for > 0 (present) or < 0 (absent).
        int charstringsOff = intOf(findOperands(topEntries, OP_CHARSTRINGS), 0, -1);
        int fdArrayOff     = intOf(findOperands(topEntries, OP_FDARRAY),   0, -1);
        int fdSelectOff    = intOf(findOperands(topEntries, OP_FDSELECT),  0, -1);
        long[] topPrivate  = findOperands(topEntries, OP_PRIVATE);

        if (charstringsOff < 0) {
            throw new OpenPdfException("font", "CFF Top DICT missing CharStrings");
        }

        // --- Handle Encoding force-drop (predefined-only) ---
        // A custom encoding (or any encoding in a CID font) is dropped by
        // removing the Encoding operator from the top DICT, so the viewer
        // falls back to the Standard encoding.
        boolean dropEncoding = encodingOff > 1 || fdArrayOff > 0;
        if (dropEncoding) {
            topEntries.removeIf(e -> e.op == OP_ENCODING);
            encodingOff = 0;
        }

        // --- Decode original CharStrings INDEX ---
        IndexInfo csIdx = readIndex(original, charstringsOff);
        // The glyph count comes from the CharStrings INDEX and sizes the charset and FDSelect
        // walks.
        int numGlyphs = csIdx.count;
        List<byte[]> origCharstrings = readIndexObjects(original, csIdx);

        // --- Slice charset / FDSelect bytes for verbatim copying. The glyph
        // count is unchanged by subsetting, so both stay valid as-is.
        // Bounds-check these slices against original.length so a corrupt
        // font whose Top DICT points charset/FDSelect past the end is
        // rejected with an OpenPdfException.
        byte[] charsetBytes = charsetOff > 2
                ? slice(original, charsetOff, charsetEnd(original, charsetOff, numGlyphs))
                : new byte[0];  // predefined charset — no bytes to emit
        byte[] fdSelectBytes = fdSelectOff > 0
                ? slice(original, fdSelectOff, fdSelectEnd(original, fdSelectOff, numGlyphs))
                : new byte[0];

        // --- Extract Private / Local Subrs referenced from fontdicts or top DICT ---
        List<byte[]> origFontDicts = new ArrayList<>();  // indexed by FD
        List<byte[]> fdPrivateBlocks = new ArrayList<>(); // pair with origFontDicts
        int[] fdPrivateSizes = new int[0];

        if (fdArrayOff > 0) {
            IndexInfo fdaIdx = readIndex(original, fdArrayOff);
            origFontDicts = readIndexObjects(original, fdaIdx);
            fdPrivateSizes = new int[origFontDicts.size()];
            for (int i = 0; i < origFontDicts.size(); i++) {
                List<DictEntry> fdEntries = decodeDict(origFontDicts.get(i));
                long[] priv = findOperands(fdEntries, OP_PRIVATE);
                if (priv == null || priv.length != 2) {
                    throw new OpenPdfException("font",
                            "FD #" + i + " missing Private (size, offset)");
                }
                // Operands are narrowed to int. privateBlockEnd rejects negative or out-of-range
                // results.
                int sz = (int) priv[0];
                int off = (int) priv[1];
                fdPrivateSizes[i] = sz;
                int blockEnd = privateBlockEnd(original, off, sz);
                // The Private DICT and its Local Subrs are copied and moved as one block. The
                // Subrs offset is relative to the Private DICT start, so it stays valid without
                // rewriting.
                fdPrivateBlocks.add(slice(original, off, blockEnd));
            }
        }

        byte[] topPrivateBlock = new byte[0];
        int topPrivateSize = 0;
        // A top-level Private DICT is copied only for a non-CID font. With an FDArray, each font
        // DICT's own Private block is used instead.
        if (topPrivate != null && topPrivate.length == 2 && fdArrayOff < 0) {
            topPrivateSize = (int) topPrivate[0];
            int off = (int) topPrivate[1];
            int blockEnd = privateBlockEnd(original, off, topPrivateSize);
            topPrivateBlock = slice(original, off, blockEnd);
        }

        // ---- Build new CharStrings ----
        byte[] stub = new byte[]{(byte) 14};  // CFF endchar ([0x0E]) — valid no-op
        List<byte[]> newCharstrings = new ArrayList<>(numGlyphs);
        for (int g = 0; g < numGlyphs; g++) {
            // gid 0 is the .notdef placeholder and always kept.
            boolean keep = (g == 0) || usedGids.contains(g);
            newCharstrings.add(keep ? origCharstrings.get(g) : stub);
        }

        // ---- Serialize CharStrings INDEX ----
        byte[] newCharstringsIdx = buildIndex(newCharstrings);

        // ---- Assemble pass-through-preserved region (header, name, string, gsubr, charset, fdselect) ----
        // We need byte offsets into the output file for the new top DICT, fontdicts, and private blocks.
        // Lay everything out: Header | Name | TopDict INDEX | String | GSubr | Charset | FDSelect | CharStrings | FDArray? | Private blocks (with Local Subrs)

        // First pass: build auxiliary structures with placeholder operands so sizes are known.
        // Top DICT must list charstringsOff etc., so we need final offsets.
        // Encode sizes first, then re-encode top DICT with real offsets (same size guaranteed
        // because offset operands always use the 5-byte int encoding).

        // Placeholder top-DICT encoding (5-byte ints for size-stability).
        byte[] placeholderTopDict = encodeTopDict(topEntries, 0, 0, 0, 0, 0, 0, 0);
        // This INDEX's length fixes every section position after it. Offset operands are always
        // written as 5-byte ints, so real offsets produce the same length as these zeros.
        byte[] placeholderTopDictIdx = buildIndex(List.of(placeholderTopDict));

        // Placeholder FontDicts + FDArray INDEX
        List<byte[]> placeholderFontDicts = new ArrayList<>(origFontDicts.size());
        for (int i = 0; i < origFontDicts.size(); i++) {
            List<DictEntry> fdEntries = decodeDict(origFontDicts.get(i));
            // Re-encode FD dict replacing the Private offset with a placeholder 5-byte int.
            placeholderFontDicts.add(encodeFontDict(fdEntries, fdPrivateSizes[i], 0));
        }
        byte[] placeholderFdArray = placeholderFontDicts.isEmpty()
                ? new byte[0]
                : buildIndex(placeholderFontDicts);

        // --- Compute file layout ---
        // `cursorL` is a long so that summing the section lengths cannot
        // wrap to a negative int; it is range-checked before allocating
        // `new byte[total]`.
        long cursorL = hdrSize;
        // Positions are taken as int while accumulating in long. They are only used after the
        // range check below passes.
        int nameIdxPos     = (int) cursorL; cursorL += nameIdxBytes.length;
        // Later positions are computed from the placeholder Top DICT INDEX length. The final INDEX
        // written here must have exactly that length, which the drift check below enforces.
        int topDictIdxPos  = (int) cursorL; cursorL += placeholderTopDictIdx.length;
        int stringIdxPos   = (int) cursorL; cursorL += stringIdxBytes.length;
        int gsubrIdxPos    = (int) cursorL; cursorL += gsubrIdxBytes.length;
        int newCharsetPos  = (int) cursorL; cursorL += charsetBytes.length;
        int newFdSelectPos = (int) cursorL; cursorL += fdSelectBytes.length;
        int newCharstringsPos = (int) cursorL; cursorL += newCharstringsIdx.length;

        int newFdArrayPos = (int) cursorL; cursorL += placeholderFdArray.length;
        int[] newPrivatePos = new int[fdPrivateBlocks.size()];
        for (int i = 0; i < fdPrivateBlocks.size(); i++) {
            newPrivatePos[i] = (int) cursorL;
            cursorL += fdPrivateBlocks.get(i).length;
        }
        int newTopPrivatePos = (int) cursorL;
        if (topPrivateBlock.length > 0) cursorL += topPrivateBlock.length;

        // Sections are laid out back to back, so cursorL is the exact output length.
        if (cursorL > Integer.MAX_VALUE) {
            throw new OpenPdfException("font",
                    "CFF subset output exceeds Integer.MAX_VALUE bytes: " + cursorL);
        }
        int total = (int) cursorL;

        // ---- Re-encode top DICT with final offsets ----
        // Charset: if the original used a non-predefined charset we keep
        // the bytes but the offset must be updated to point to the new
        // position. Predefined charsets (offset <= 2) are preserved as-is.
        int writeCharset = (charsetOff > 2) ? newCharsetPos : charsetOff;
        int writeEncoding = encodingOff;  // 0 (standard, we dropped Encoding) or predefined 1
        int writeCharstrings = newCharstringsPos;
        int writeFdArray = (fdArrayOff > 0) ? newFdArrayPos : 0;
        int writeFdSelect = (fdSelectOff > 0) ? newFdSelectPos : 0;
        int writeTopPrivateSize = topPrivateSize;
        // 0 is written when there is no top-level Private block to point at.
        int writeTopPrivateOff = topPrivateBlock.length > 0 ? newTopPrivatePos : 0;

        byte[] finalTopDict = encodeTopDict(topEntries, writeCharset, writeEncoding,
                writeCharstrings, writeFdArray, writeFdSelect, writeTopPrivateSize, writeTopPrivateOff);
        byte[] finalTopDictIdx = buildIndex(List.of(finalTopDict));
        // Sanity: top DICT INDEX size must match placeholder (same number of bytes by construction,
        // because we use the 5-byte int encoding for offsets).
        if (finalTopDictIdx.length != placeholderTopDictIdx.length) {
            throw new OpenPdfException("font", "Top DICT INDEX size drift: " +
                    finalTopDictIdx.length + " vs " + placeholderTopDictIdx.length);
        }

        // Re-encode FDArray (same drift constraint: use 5-byte operands for Private size+offset)
        List<byte[]> finalFontDicts = new ArrayList<>(origFontDicts.size());
        for (int i = 0; i < origFontDicts.size(); i++) {
            List<DictEntry> fdEntries = decodeDict(origFontDicts.get(i));
            finalFontDicts.add(encodeFontDict(fdEntries, fdPrivateSizes[i], newPrivatePos[i]));
        }
        byte[] finalFdArray = finalFontDicts.isEmpty()
                ? new byte[0]
                : buildIndex(finalFontDicts);
        // FDArray size must match as well, because the Private positions were computed from the
        // placeholder length.
        if (finalFdArray.length != placeholderFdArray.length) {
            throw new OpenPdfException("font", "FDArray INDEX size drift: " +
                    finalFdArray.length + " vs " + placeholderFdArray.length);
        }

        // ---- Assemble output ----
        byte[] out = new byte[total];
        System.arraycopy(original, 0, out, 0, hdrSize);
        System.arraycopy(nameIdxBytes, 0, out, nameIdxPos, nameIdxBytes.length);
        System.arraycopy(finalTopDictIdx, 0, out, topDictIdxPos, finalTopDictIdx.length);
        System.arraycopy(stringIdxBytes, 0, out, stringIdxPos, stringIdxBytes.length);
        System.arraycopy(gsubrIdxBytes, 0, out, gsubrIdxPos, gsubrIdxBytes.length);
        System.arraycopy(charsetBytes, 0, out, newCharsetPos, charsetBytes.length);
        System.arraycopy(fdSelectBytes, 0, out, newFdSelectPos, fdSelectBytes.length);
        System.arraycopy(newCharstringsIdx, 0, out, newCharstringsPos, newCharstringsIdx.length);
        System.arraycopy(finalFdArray, 0, out, newFdArrayPos, finalFdArray.length);
        for (int i = 0; i < fdPrivateBlocks.size(); i++) {
            byte[] block = fdPrivateBlocks.get(i);
            System.arraycopy(block, 0, out, newPrivatePos[i], block.length);
        }
        if (topPrivateBlock.length > 0) {
            System.arraycopy(topPrivateBlock, 0, out, newTopPrivatePos, topPrivateBlock.length);
        }

        return new SubsetResult(out);
    }

    // =====================================================================
    // DICT encode / decode
    // =====================================================================

    /**
     * Re-encode the top DICT preserving operator order and unknown
     * operators; only the Charset/Encoding/CharStrings/FDArray/FDSelect/
     * Private operator values are overridden.
     */
    private static byte[] encodeTopDict(List<DictEntry> entries,
                                        int charsetOff, int encodingOff, int charstringsOff,
                                        int fdArrayOff, int fdSelectOff,
                                        int privateSize, int privateOff) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        for (DictEntry e : entries) {
            switch (e.op) {
                case OP_CHARSET     -> writeOffsetOperator(out, OP_CHARSET,   charsetOff);
                case OP_ENCODING    -> writeOffsetOperator(out, OP_ENCODING,  encodingOff);
                case OP_CHARSTRINGS -> writeOffsetOperator(out, OP_CHARSTRINGS, charstringsOff);
                case OP_FDARRAY     -> writeOffsetOperator(out, OP_FDARRAY,   fdArrayOff);
                case OP_FDSELECT    -> writeOffsetOperator(out, OP_FDSELECT,  fdSelectOff);
                // Private is written as size then offset, both in 5-byte form.
                case OP_PRIVATE -> {
                    writeIntOperand5(out, privateSize);
                    writeIntOperand5(out, privateOff);
                    out.write(OP_PRIVATE);
                }
                // Operators that are not overridden keep their original operand and operator
                // bytes.
                default -> out.writeBytes(e.originalBytes);
            }
        }
        return out.toByteArray();
    }

    /** Re-encode a Font DICT (for FDArray) replacing only the Private operator. */
    private static byte[] encodeFontDict(List<DictEntry> entries, int privateSize, int privateOff) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        for (DictEntry e : entries) {
            if (e.op == OP_PRIVATE) {
                writeIntOperand5(out, privateSize);
                writeIntOperand5(out, privateOff);
                out.write(OP_PRIVATE);
            } else {
                out.writeBytes(e.originalBytes);
            }
        }
        return out.toByteArray();
    }

    private static void writeOffsetOperator(ByteArrayOutputStream out, int op, int offset) {
        writeIntOperand5(out, offset);
        // Operators above 0xFF are written back as the escape byte 12 followed by their low byte.
        if (op > 0xFF) {
            out.write(OP_ESC);
            out.write(op & 0xFF);
        } else {
            out.write(op);
        }
    }

    /** CFF DICT operand int encoding, always 5-byte (op 29 + 4-byte int32). */
    private static void writeIntOperand5(ByteArrayOutputStream out, int v) {
        out.write(29);
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Decode a CFF DICT into ordered operator entries. Each entry keeps
     * its raw operand and operator bytes for pass-through re-encoding.
     *
     * <p>The operand stack is pre-allocated to the CFF spec limit
     *   (48 entries). A malformed DICT with more operands than that
     *   raises {@link OpenPdfException} instead of resizing indefinitely.</p>
     */
    private static List<DictEntry> decodeDict(byte[] dict) {
        List<DictEntry> out = new ArrayList<>();
        // CFF spec caps the operand stack at 48 operands.
        long[] operands = new long[48];
        int n = 0;
        int p = 0;
        int entryStart = 0;
        while (p < dict.length) {
            int b0 = dict[p++] & 0xFF;
            if (b0 <= 21) {
                int op = b0;
                // Operator 12 takes a second byte. It is stored as (12 << 8) | second byte, the
                // same form as OP_FDARRAY and OP_FDSELECT. A trailing lone 12 ends decoding and
                // returns the entries read so far.
                if (b0 == OP_ESC) {
                    if (p >= dict.length) return out;
                    op = (OP_ESC << 8) | (dict[p++] & 0xFF);
                }
                // The operand array is reused for every operator, so each entry gets its own copy
                // trimmed to the n operands seen since the last operator.
                long[] snap = Arrays.copyOf(operands, n);
                // The raw bytes run from the end of the previous operator through this one, so
                // they hold the operands as well. Writing them back reproduces the entry byte for
                // byte.
                byte[] raw = Arrays.copyOfRange(dict, entryStart, p);
                out.add(new DictEntry(snap, op, raw));
                n = 0;
                entryStart = p;
            } else if (b0 == 28) {
                if (p + 2 > dict.length) {
                    throw new OpenPdfException("font",
                            "CFF DICT short-integer truncated");
                }
                int v = ((dict[p] & 0xFF) << 8) | (dict[p + 1] & 0xFF);
                // Sign-extends the 16-bit value. Example: bytes FF FE decode to -2.
                if (v >= 0x8000) v -= 0x10000;
                pushOperand(operands, n++, v);
                p += 2;
            } else if (b0 == 29) {
                if (p + 4 > dict.length) {
                    throw new OpenPdfException("font",
                            "CFF DICT long-integer truncated");
                }
                int v = ((dict[p] & 0xFF) << 24) | ((dict[p + 1] & 0xFF) << 16)
                        | ((dict[p + 2] & 0xFF) << 8) | (dict[p + 3] & 0xFF);
                pushOperand(operands, n++, v);
                p += 4;
            } else if (b0 == 30) {
                // Real number — skip nibble bytes until a 0xF stop nibble.
                while (p < dict.length) {
                    int b = dict[p++] & 0xFF;
                    // A real number ends at the first byte whose high or low nibble is 0xF.
                    if ((b & 0x0F) == 0x0F || (b & 0xF0) == 0xF0) break;
                }
                // The value is not decoded; push 0 to keep the operand count right.
                pushOperand(operands, n++, 0L);
            } else if (b0 >= 32 && b0 <= 246) {
                // One-byte operands cover -107..107. Example: 139 gives 0, 32 gives -107 and 246
                // gives 107.
                pushOperand(operands, n++, (long) (b0 - 139));
            } else if (b0 >= 247 && b0 <= 250) {
                if (p >= dict.length) {
                    throw new OpenPdfException("font",
                            "CFF DICT 2-byte-integer truncated");
                }
                int b1 = dict[p++] & 0xFF;
                // Example: 247 00 gives 108 and 250 FF gives 1131.
                pushOperand(operands, n++, ((long) (b0 - 247) * 256L) + b1 + 108L);
            } else if (b0 >= 251 && b0 <= 254) {
                if (p >= dict.length) {
                    throw new OpenPdfException("font",
                            "CFF DICT 2-byte-integer truncated");
                }
                int b1 = dict[p++] & 0xFF;
                // Example: 251 00 gives -108 and 254 FF gives -1131.
                pushOperand(operands, n++, -(((long) (b0 - 251)) * 256L) - b1 - 108L);
            }
            // b0 in 22..27, 31 and 255 are reserved — ignored
        }
        return out;
    }

    private static void pushOperand(long[] operands, int slot, long value) {
        // Overflows on the 49th operand before any operator.
        if (slot >= operands.length) {
            throw new OpenPdfException("font",
                    "CFF DICT operand stack overflow at slot " + slot);
        }
        operands[slot] = value;
    }

    /**
     * Returns the first matching entry's operands, or null when the operator is absent.
     */
    private static long[] findOperands(List<DictEntry> entries, int op) {
        for (DictEntry e : entries) {
            if (e.op == op) return e.operands;
        }
        return null;
    }

    /**
     * Narrows the long operand to int and returns dflt when arr is null or too short.
     */
    private static int intOf(long[] arr, int idx, int dflt) {
        if (arr == null || idx >= arr.length) return dflt;
        return (int) arr[idx];
    }

    // =====================================================================
    // INDEX helpers
    // =====================================================================

    /**
     * CFF INDEX descriptor.  Offsets are stored 1-based per the CFF spec
     * (first data byte is at offset 1).  {@code dataStart} is the byte
     * position immediately following the offset array.
     *
     * <p>{@link #objectStart(int)} and {@link #objectEnd(int)} convert the
     *   1-based offsets to 0-based absolute byte positions.</p>
     */
    private static final class IndexInfo {
        int count;
        int[] offsets;      // length count+1, 1-based as in file
        int dataStart;      // absolute position of the first object byte
        int endOffset;      // absolute position right after the last byte

        /**
         * Example: dataStart 10 with offsets [1, 4] puts object 0 at bytes 10 up to but not
         * including 13.
         */
        int objectStart(int i) { return dataStart + offsets[i] - 1; }
        int objectEnd(int i)   { return dataStart + offsets[i + 1] - 1; }
    }

    private static IndexInfo readIndex(byte[] data, int off) {
        if (off < 0 || off + 2 > data.length) {
            throw new OpenPdfException("font", "CFF INDEX header out of bounds at " + off);
        }
        int count = u16(data, off);
        IndexInfo info = new IndexInfo();
        info.count = count;
        // An empty INDEX is just the 2-byte count, with no offSize or offset array.
        if (count == 0) {
            info.offsets = new int[]{ 1 };
            info.dataStart = off + 2;
            info.endOffset = off + 2;
            return info;
        }
        if (off + 3 > data.length) {
            throw new OpenPdfException("font", "CFF INDEX offSize out of bounds at " + off);
        }
        int offSize = data[off + 2] & 0xFF;
        // Reject offSize values outside the CFF-spec [1..4] range.
        if (offSize < 1 || offSize > 4) {
            throw new OpenPdfException("font",
                    "CFF INDEX bad offSize: " + offSize);
        }
        int offsetsStart = off + 3;
        // Uses long arithmetic: with count 65535 and offSize 4, the offset array alone is 262144
        // bytes. This keeps the bound check from wrapping.
        long offsetsEnd = (long) offsetsStart + (long) (count + 1) * offSize;
        if (offsetsEnd > data.length) {
            throw new OpenPdfException("font", "CFF INDEX offsets out of bounds at " + off);
        }
        int[] offsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = uIntN(data, offsetsStart + i * offSize, offSize);
        }
        // A first offset other than 1 would misplace every object start.
        if (offsets[0] != 1) {
            throw new OpenPdfException("font", "CFF INDEX first offset must be 1, got " + offsets[0]);
        }
        // Monotonic check: offsets[i+1] >= offsets[i]. A non-monotonic
        // index would cause objectEnd(i) to be less than objectStart(i)
        // when copyOfRange is called, triggering an IllegalArgumentException.
        // Reject the font here instead.
        for (int i = 1; i <= count; i++) {
            if (offsets[i] < offsets[i - 1]) {
                throw new OpenPdfException("font",
                        "CFF INDEX offsets not monotonic at " + i);
            }
        }
        info.offsets = offsets;
        info.dataStart = (int) offsetsEnd;
        // Example: dataStart 20 with a last offset of 11 gives an end of 30, i.e. 10 data bytes.
        long endOffset = offsetsEnd + offsets[count] - 1L;
        if (endOffset > data.length) {
            throw new OpenPdfException("font",
                    "CFF INDEX data overruns table at " + off + " (end=" + endOffset + ")");
        }
        info.endOffset = (int) endOffset;
        return info;
    }

    private static List<byte[]> readIndexObjects(byte[] data, IndexInfo info) {
        List<byte[]> out = new ArrayList<>(info.count);
        for (int i = 0; i < info.count; i++) {
            int s = info.objectStart(i);
            int e = info.objectEnd(i);
            out.add(Arrays.copyOfRange(data, s, e));
        }
        return out;
    }

    /**
     * Build a CFF INDEX from the given object list. The offSize is the
     * minimum width (1..4) that can hold the final data length.
     *
     * <p>Throws before allocating the output array if the total size
     *   would exceed the signed-int maximum.</p>
     */
    private static byte[] buildIndex(List<byte[]> objects) {
        int count = objects.size();
        // An empty INDEX serializes as a zero count and nothing else.
        if (count == 0) {
            return new byte[]{ 0, 0 };
        }
        // INDEX offsets are 1-based, so the last offset is 1 plus the data length. Example: 255
        // data bytes give a last offset of 256, which needs offSize 2.
        long total = 1L;
        for (byte[] o : objects) total += o.length;
        int offSize = offsetSizeFor(total);
        long headerSizeL = 3L + (long) (count + 1) * offSize;
        // Rejects totals whose header plus data would exceed the int range before anything is
        // allocated.
        if (total - 1L > Integer.MAX_VALUE - headerSizeL) {
            throw new OpenPdfException("font",
                    "CFF INDEX output exceeds Integer.MAX_VALUE bytes (total=" + total + ")");
        }
        int headerSize = (int) headerSizeL;
        int totalSize = headerSize + (int) (total - 1L);
        byte[] out = new byte[totalSize];
        out[0] = (byte) ((count >>> 8) & 0xFF);
        out[1] = (byte) (count & 0xFF);
        out[2] = (byte) offSize;
        int cursor = 1; // first data byte is at 1-based offset 1
        writeUIntN(out, 3, cursor, offSize);
        int dataPos = headerSize;
        for (int i = 0; i < count; i++) {
            byte[] obj = objects.get(i);
            System.arraycopy(obj, 0, out, dataPos, obj.length);
            dataPos += obj.length;
            cursor += obj.length;
            // Offset i+1 is the running 1-based end of object i, written big-endian in offSize
            // bytes.
            writeUIntN(out, 3 + (i + 1) * offSize, cursor, offSize);
        }
        return out;
    }

    /**
     * Chooses the smallest width that holds maxOffset. Example: 0x10000 needs 3 bytes.
     */
    private static int offsetSizeFor(long maxOffset) {
        if (maxOffset <= 0xFF) return 1;
        if (maxOffset <= 0xFFFF) return 2;
        if (maxOffset <= 0xFFFFFF) return 3;
        return 4;
    }

    // =====================================================================
    // Sub-structure size discovery
    // =====================================================================

    /**
     * Walk a CFF charset structure to find its end offset.  Only formats
     * 0, 1, 2 are defined by the CFF spec; anything else is a malformed
     * font and we throw.
     *
     * <p>Bounds-checks every read against {@code data.length}
     *   so a corrupt charset cannot read past the end of the file.</p>
     */
    private static int charsetEnd(byte[] data, int off, int numGlyphs) {
        if (off < 0 || off >= data.length) {
            throw new OpenPdfException("font",
                    "CFF charset offset out of bounds: " + off);
        }
        int format = data[off] & 0xFF;
        int p = off + 1;
        switch (format) {
            case 0 -> {
                // u16 SID per non-.notdef glyph
                long end = (long) p + (long) (numGlyphs - 1) * 2L;
                if (end > data.length) {
                    throw new OpenPdfException("font", "CFF charset format 0 truncated");
                }
                p = (int) end;
            }
            case 1 -> {
                // format 1: ranges of (u16 first, u8 nLeft); total count = sum(nLeft+1)
                int gid = 1; // .notdef implicit
                while (gid < numGlyphs) {
                    if (p + 3 > data.length) {
                        throw new OpenPdfException("font",
                                "CFF charset format 1 truncated at " + p);
                    }
                    int nLeft = data[p + 2] & 0xFF;
                    p += 3;
                    // Each range covers nLeft + 1 glyphs. The last range may reach past numGlyphs,
                    // which still ends the walk.
                    gid += nLeft + 1;
                }
            }
            case 2 -> {
                // format 2: ranges of (u16 first, u16 nLeft)
                int gid = 1;
                while (gid < numGlyphs) {
                    if (p + 4 > data.length) {
                        throw new OpenPdfException("font",
                                "CFF charset format 2 truncated at " + p);
                    }
                    int nLeft = ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
                    p += 4;
                    gid += nLeft + 1;
                }
            }
            default -> throw new OpenPdfException("font",
                    "Unsupported charset format: " + format);
        }
        return p;
    }

    /** Walk an FDSelect structure to its end offset (formats 0 and 3).
     *
     * <p>Both branches bounds-check against {@code data.length}
     *   before returning the end position — a corrupt FDSelect-3 with
     *   {@code nRanges=0xFFFF} would otherwise point past the file.</p>
     */
    private static int fdSelectEnd(byte[] data, int off, int numGlyphs) {
        if (off < 0 || off >= data.length) {
            throw new OpenPdfException("font",
                    "CFF FDSelect offset out of bounds: " + off);
        }
        int format = data[off] & 0xFF;
        return switch (format) {
            case 0 -> {
                // Format 0 is a format byte followed by one FD byte per glyph.
                long end = (long) off + 1L + numGlyphs;
                if (end > data.length) {
                    throw new OpenPdfException("font", "CFF FDSelect format 0 truncated");
                }
                yield (int) end;
            }
            case 3 -> {
                if (off + 3 > data.length) {
                    throw new OpenPdfException("font", "CFF FDSelect format 3 header truncated");
                }
                int nRanges = ((data[off + 1] & 0xFF) << 8) | (data[off + 2] & 0xFF);
                // Each range entry is 3 bytes (u16 first + u8 fd); plus 2-byte sentinel (u16 nGlyphs).
                long end = (long) off + 3L + (long) nRanges * 3L + 2L;
                if (end > data.length) {
                    throw new OpenPdfException("font",
                            "CFF FDSelect format 3 truncated (nRanges=" + nRanges + ")");
                }
                yield (int) end;
            }
            default -> throw new OpenPdfException("font",
                    "Unsupported FDSelect format: " + format);
        };
    }

    /**
     * Return the end offset of a Private DICT block, including its
     * referenced Local Subrs INDEX if present.  (Subrs offset is
     * relative to the Private DICT, so it is resolved to an absolute
     * position before reading the INDEX.)
     *
     * <p>Validates that {@code off + privateSize} is within
     *   {@code data.length} with 64-bit arithmetic to avoid signed
     *   overflow on pathological {@code privateSize=0x7FFFFFFF, off=0x7FFFFFF0}
     *   inputs.</p>
     */
    private static int privateBlockEnd(byte[] data, int off, int privateSize) {
        // Uses long arithmetic so that a large off plus privateSize cannot wrap to a small int and
        // pass the check.
        if (off < 0 || privateSize < 0
                || (long) off + privateSize > data.length) {
            throw new OpenPdfException("font",
                    "CFF Private DICT out of bounds: off=" + off + " size=" + privateSize);
        }
        byte[] priv = slice(data, off, off + privateSize);
        List<DictEntry> entries = decodeDict(priv);
        // Operator 19 is Subrs in a Private DICT. Its single operand is an offset relative to the
        // Private DICT start.
        long[] subrs = findOperands(entries, 19);
        int end = off + privateSize;
        if (subrs != null && subrs.length == 1) {
            long subrsAbs = (long) off + subrs[0];
            if (subrsAbs < 0 || subrsAbs > data.length) {
                throw new OpenPdfException("font",
                        "CFF Local Subr offset out of bounds: " + subrsAbs);
            }
            IndexInfo lsi = readIndex(data, (int) subrsAbs);
            // The end is the farther of the DICT end and the Local Subrs end, so one slice covers
            // both.
            end = Math.max(end, lsi.endOffset);
        }
        return end;
    }

    // =====================================================================
    // Byte helpers
    // =====================================================================

    /** One parsed DICT entry — operator plus original operand bytes. */
    private record DictEntry(long[] operands, int op, byte[] originalBytes) {}

    /**
     * Reads a big-endian u16.
     */
    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /**
     * Reads a big-endian unsigned value of n bytes, with n from 1 to 4.
     */
    private static int uIntN(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    /**
     * Writes v big-endian into n bytes. Bits above n bytes are dropped.
     */
    private static void writeUIntN(byte[] out, int off, int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out[off + i] = (byte) (v & 0xFF);
            v >>>= 8;
        }
    }

    /**
     * Bounds-checked slice helper — replaces a naked
     * {@link Arrays#copyOfRange} call so any {@code from}/{@code to}
     * that escapes the backing array is rejected with an
     * {@link OpenPdfException} rather than an {@link IllegalArgumentException}
     * or {@link ArrayIndexOutOfBoundsException}.
     */
    private static byte[] slice(byte[] src, int from, int to) {
        // Rejects ranges that are negative, reversed or past the end with an OpenPdfException.
        if (from < 0 || to < from || to > src.length) {
            throw new OpenPdfException("font",
                    "CFF slice out of range: from=" + from + " to=" + to + " len=" + src.length);
        }
        return Arrays.copyOfRange(src, from, to);
    }
}
