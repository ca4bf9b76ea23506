package cloud.alvelor.base.pdf.internal.font;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates deterministic 6-letter subset tags for {@code /BaseFont} entries (ISO 32000-1
 * §9.6.4.3). Format: {@code ABCDEF+Full-Font-Name}.
 *
 * <p>Hashes the full font name together with the sorted kept-GID list so subsets of the
 * same source font that retain different glyph sets produce different tags. Each of the first
 * six bytes of the SHA-256 digest maps to one letter via {@code 'A' + (hash & 0xff) % 26}.
 * Deterministic across JVM runs (SHA-256 + ASCII uppercase).</p>
 */
public final class SubsetTagGenerator {

    private SubsetTagGenerator() { }

    /**
     * Build a deterministic subset tag for the given font name and the set of retained old
     * glyph IDs.
     *
     * @param fontName   original PostScript name (never null)
     * @param sortedOldGids old-glyph-id values in ascending order (never null, may be empty)
     * @return 7-char string {@code "ABCDEF+"}; the caller appends the font name
     */
    public static String generate(String fontName, int[] sortedOldGids) {
        final MessageDigest md;
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        md.update(fontName.getBytes(StandardCharsets.UTF_8));
        // Serialise the GID list as 4-byte big-endian so two different kept-sets produce
        // different digests deterministically.
        byte[] buf = new byte[4];
        // Order matters: the digest changes if the same GIDs arrive in another order, so callers
        // must pass them sorted for one set to give one tag.
        for (int gid : sortedOldGids) {
            buf[0] = (byte) ((gid >>> 24) & 0xFF);
            buf[1] = (byte) ((gid >>> 16) & 0xFF);
            buf[2] = (byte) ((gid >>> 8)  & 0xFF);
            buf[3] = (byte) ( gid         & 0xFF);
            md.update(buf);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(7);
        for (int i = 0; i < 6; i++) {
            // Maps each digest byte to A–Z; byte 0xFF is 255, and 255 % 26 = 21 gives 'V'.
            sb.append((char) ('A' + ((digest[i] & 0xFF) % 26)));
        }
        sb.append('+');
        return sb.toString();
    }
}
