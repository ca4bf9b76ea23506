package cloud.alvelor.base.pdf.internal.font;

import cloud.alvelor.base.pdf.exception.OpenPdfException;

/**
 * A font's {@code CFF } table, checked but not decoded
 * 字体的 {@code CFF } 表：已校验，未解码
 *
 * <p>{@link #parse(byte[])} checks the header and walks the four INDEXes
 * that follow it (Name, Top DICT, String, Global Subr) without decoding any
 * glyph, so it stays cheap on large CID-keyed tables. Glyph work is left to
 * {@link CffSubsetter}, which takes the raw table bytes itself.</p>
 * <p>{@link #parse(byte[])} 校验表头并遍历其后的四个 INDEX（Name、Top DICT、String、
 * Global Subr），不解码任何字形，大型 CID 字体的表也很快。字形处理由
 * {@link CffSubsetter} 直接读取原始表字节完成。</p>
 */
public final class CffTable {

    private final byte[] data;

    private CffTable(byte[] data) {
        this.data = data;
    }

    /**
     * Checks a whole {@code CFF } table, from its header
     * 从表头开始校验整个 {@code CFF } 表
     *
     * @param cffTable the table bytes (not copied) / 表字节（不复制）
     * @return the table / CFF 表
     * @throws OpenPdfException when the bytes are not a CFF table / 字节不是 CFF 表时
     */
    public static CffTable parse(byte[] cffTable) {
        // The header needs at least 4 bytes: major, minor, hdrSize and offSize.
        if (cffTable == null || cffTable.length < 4) {
            throw new OpenPdfException("font", "CFF header truncated");
        }
        int major = cffTable[0] & 0xFF;
        if (major != 1) {
            throw new OpenPdfException("font", "Unsupported CFF major version: " + major);
        }
        // hdrSize is where the Name INDEX starts. Below 4 it would point back inside the header
        // itself.
        int hdrSize = cffTable[2] & 0xFF;
        if (hdrSize < 4 || hdrSize > cffTable.length) {
            throw new OpenPdfException("font", "Bad CFF header size: " + hdrSize);
        }
        // The four INDEXes follow in fixed order. Walking them proves every offset array and data
        // range lies inside the bytes.
        int off = hdrSize;
        for (int i = 0; i < 4; i++) {
            off = skipIndex(cffTable, off);
        }
        // The array is kept as given. Only bytes() hands out a copy.
        return new CffTable(cffTable);
    }

    /**
     * Returns a copy of the table bytes
     * 返回表字节的副本
     *
     * @return the table bytes / 表字节
     */
    public byte[] bytes() {
        return data.clone();
    }

    /** Returns the position right after the INDEX at {@code off}. */
    private static int skipIndex(byte[] d, int off) {
        if (off + 2 > d.length) {
            throw new OpenPdfException("font", "CFF INDEX header out of bounds at " + off);
        }
        // Count is a big-endian uint16. An empty INDEX is only these 2 bytes, with no offSize or
        // offsets.
        int count = ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
        if (count == 0) {
            return off + 2;
        }
        if (off + 3 > d.length) {
            throw new OpenPdfException("font", "CFF INDEX offSize out of bounds at " + off);
        }
        int offSize = d[off + 2] & 0xFF;
        if (offSize < 1 || offSize > 4) {
            throw new OpenPdfException("font", "CFF INDEX bad offSize: " + offSize);
        }
        // Example: off 10, count 3, offSize 2 gives offsets ending at 10 + 3 + 4 * 2 = 21.
        long offsetsEnd = off + 3L + (long) (count + 1) * offSize;
        if (offsetsEnd > d.length) {
            throw new OpenPdfException("font", "CFF INDEX offsets out of bounds at " + off);
        }
        // The last offset is 1-based, so the data ends at offsetsEnd + last - 1. For instance, 21
        // + 6 - 1 = 26 covers 5 data bytes, and the next INDEX starts at 26.
        long last = 0;
        for (int p = (int) offsetsEnd - offSize; p < offsetsEnd; p++) {
            last = (last << 8) | (d[p] & 0xFF);
        }
        long end = offsetsEnd + last - 1;
        // An offset of 0 cannot occur, since offsets start at 1.
        if (last < 1 || end > d.length) {
            throw new OpenPdfException("font", "CFF INDEX data overruns table at " + off);
        }
        return (int) end;
    }
}
