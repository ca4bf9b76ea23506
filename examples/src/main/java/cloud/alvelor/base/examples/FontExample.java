package cloud.alvelor.base.examples;

import cloud.alvelor.base.pdf.internal.font.CffSubsetter;
import cloud.alvelor.base.pdf.internal.font.SubsetTagGenerator;
import cloud.alvelor.base.pdf.internal.font.TrueTypeFont;
import cloud.alvelor.base.pdf.internal.font.TrueTypeSubsetter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Font subsetting example
 * 字体子集化示例
 *
 * <p>Arguments: {@code <font file> <text> <out file>}. Subsets the font to the text's glyphs
 * and writes the subset (a whole sfnt for TrueType, the {@code CFF } table for CFF fonts).</p>
 * <p>参数：{@code <字体文件> <文本> <输出文件>}。按文本用到的字形子集化字体并写出子集
 * （TrueType 为完整 sfnt，CFF 字体为 {@code CFF } 表）。</p>
 */
public final class FontExample {

    private FontExample() {
    }

    /**
     * Runs the example
     * 运行示例
     *
     * @param args font file, text, out file / 字体文件、文本、输出文件
     * @throws Exception on I/O failure / I/O 失败时
     */
    public static void main(String[] args) throws Exception {
        // Missing arguments throw ArrayIndexOutOfBoundsException before any file is read.
        byte[] raw = Files.readAllBytes(Path.of(args[0]));
        TrueTypeFont font = TrueTypeFont.parse(raw);
        // Code points rather than chars, so a surrogate pair counts as one character. Repeated
        // characters collapse in the set.
        Set<Integer> codePoints = args[1].codePoints().boxed().collect(Collectors.toSet());
        // Glyph 0 (.notdef) is always kept. The TreeSet keeps GIDs ascending, so the tag input is
        // ordered.
        TreeSet<Integer> gids = new TreeSet<>(Set.of(0));
        codePoints.forEach(cp -> gids.add(font.getGid(cp)));

        byte[] before;
        byte[] after;
        int keptGlyphs;
        if (font.hasCff()) {
            // For CFF fonts only the CFF table is compared and written, not the whole file.
            before = font.getTableBytes("CFF ");
            after = CffSubsetter.subset(before, gids).cffBytes();
            keptGlyphs = gids.size();
        } else {
            before = raw;
            TrueTypeSubsetter.SubsetResult result = TrueTypeSubsetter.subset(font, codePoints);
            after = result.sfntBytes();
            keptGlyphs = result.newNumGlyphs();
            // The TrueType subsetter chooses its own glyphs from the code points. Replacing the
            // set with the old GIDs it kept makes the tag reflect the actual subset.
            gids.clear();
            for (int old : result.newToOldGid()) {
                gids.add(old);
            }
        }
        String tag = SubsetTagGenerator.generate(font.getPostScriptName(),
                gids.stream().mapToInt(Integer::intValue).toArray());
        System.out.println("font    : " + tag + font.getPostScriptName() + (font.hasCff() ? " (CFF)" : " (TrueType)"));
        System.out.println("glyphs  : " + font.getNumGlyphs() + " -> " + keptGlyphs);
        System.out.println("bytes   : " + before.length + " -> " + after.length);
        Files.write(Path.of(args[2]), after);
        System.out.println("written : " + args[2]);
    }
}
