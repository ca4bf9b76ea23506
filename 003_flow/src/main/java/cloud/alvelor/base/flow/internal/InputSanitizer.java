package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.IllegalActionException;

import java.util.regex.Pattern;

/**
 * Input sanitizer for developer-provided free-text and identifier fields.
 * 开发者提供的自由文本和标识字段的输入清洗器。
 *
 * <p>Keeps the audit trail and error messages free of control characters and over-length payloads.</p>
 * <p>避免控制字符、超长 payload 进入审计链与错误消息。</p>
 *
 * <p>Rules / 规则:</p>
 * <ul>
 *   <li>Null input returns null (no exception) / null 输入返回 null 不抛异常</li>
 *   <li>{@code comment} max 2000 chars / comment 上限 2000 字</li>
 *   <li>{@code reason} max 500 chars / reason 上限 500 字</li>
 *   <li>Removes control characters (U+0000..U+001F except \n after normalization, U+007F, U+0085),
 *       line/paragraph separators (U+2028, U+2029), zero-width characters (U+200B..U+200F, U+FEFF),
 *       and bidi overrides (U+202A..U+202E)</li>
 *   <li>Normalizes \r\n -&gt; \n and stray \r -&gt; \n</li>
 *   <li>Over-length input raises
 *       {@link cloud.alvelor.base.flow.exception.FlowErrorCode#INPUT_INVALID_TEXT}
 *       rather than being silently truncated</li>
 * </ul>
 *
 * <p><strong>Thread safety / 线程安全:</strong> This class is thread-safe (stateless utility).</p>
 * <p><strong>此类是线程安全的（无状态工具类）。</strong></p>
 */
public final class InputSanitizer {

    /** Hard limit for comments / comment 硬限 */
    public static final int MAX_COMMENT_LEN = 2000;
    /** Hard limit for rejection reasons / reason 硬限 */
    public static final int MAX_REASON_LEN = 500;
    /** Hard limit for userId / userId 硬限制 */
    public static final int MAX_USERID_LEN = 64;
    /** Max chars of developer input copied into an error message / 错误消息中拼入字符上限 */
    public static final int ERROR_FIELD_MAX_LEN = 64;

    /**
     * Whitelist pattern for {@code userId}: letters, digits, {@code _}, {@code -}
     * (must not start with {@code -}).
     * userId 白名单：字母、数字、{@code _}、{@code -}（不得以 {@code -} 开头）。
     */
    public static final Pattern USERID_PATTERN = Pattern.compile("^[A-Za-z0-9_][A-Za-z0-9_\\-]*$");

    /**
     * Static helpers only; no instances.
     */
    private InputSanitizer() {
    }

    /** Sanitize comment text / 清洗 comment（上限 2000） */
    public static String sanitizeComment(String input) {
        return sanitizeText(input, MAX_COMMENT_LEN, "comment");
    }

    /** Sanitize rejection reason text / 清洗 reason（上限 500） */
    public static String sanitizeReason(String input) {
        return sanitizeText(input, MAX_REASON_LEN, "reason");
    }

    /**
     * Escape developer-input for safe inclusion in error messages: strip control chars
     * and truncate to {@link #ERROR_FIELD_MAX_LEN}, appending {@code …} when truncated.
     * 剔除控制字符、零宽字符和双向覆盖字符，并截断到上限，截断时追加 {@code …}。
     *
     * @param input raw developer str / 原始开发者字符串
     * @return safe short str suitable for error message / 安全短串
     */
    public static String forErrorMessage(String input) {
        if (input == null) {
            return "<null>";
        }
        // Capacity stops at ERROR_FIELD_MAX_LEN + 1 so there is room for the ellipsis. A
        // one-million-char input allocates only 65 slots.
        StringBuilder sb = new StringBuilder(Math.min(input.length(), ERROR_FIELD_MAX_LEN + 1));
        int kept = 0;
        // The loop stops once 64 chars are kept, so the rest of a long input is never scanned.
        for (int i = 0; i < input.length() && kept < ERROR_FIELD_MAX_LEN; i++) {
            char c = input.charAt(i);
            // Unlike sanitizeText, CR and LF are dropped here too, so the result stays on one line
            // inside a message.
            if (c == '\r' || c == '\n') {
                continue;
            }
            if (c < 0x20 || c == 0x7F
                    || c == 0x85 || c == 0x2028 || c == 0x2029
                    || (c >= 0x200B && c <= 0x200F)
                    || (c >= 0x202A && c <= 0x202E)
                    || c == 0xFEFF) {
                continue;
            }
            sb.append(c);
            kept++;
        }
        // The ellipsis is added only when exactly the cap was kept and the input was longer. For
        // example, a 100-char plain input yields 64 chars plus "…", 65 in total.
        if (sb.length() < input.length() && sb.length() == ERROR_FIELD_MAX_LEN) {
            sb.append('…');
        }
        return sb.toString();
    }

    /**
     * Validate userId against the whitelist {@link #USERID_PATTERN} and the length limit.
     * Throws if the value is null, exceeds {@link #MAX_USERID_LEN}, or contains any character
     * outside {@code [A-Za-z0-9_-]}.
     * 校验 userId 的白名单与长度，任何越界直接抛 IllegalAction (INPUT_INVALID_TEXT)。
     *
     * @param userId userId raw value / 原始 userId
     * @return original userId (unchanged) / 原值（不修改）
     */
    public static String validateUserId(String userId) {
        if (userId == null) {
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "userId must not be null");
        }
        if (userId.length() > MAX_USERID_LEN) {
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "userId length " + userId.length() + " exceeds limit " + MAX_USERID_LEN);
        }
        // Length is checked first, so the anchored regex only ever runs on at most 64 chars.
        if (!USERID_PATTERN.matcher(userId).matches()) {
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    "userId contains illegal characters; allowed: [A-Za-z0-9_-]");
        }
        // Returns the same reference. Nothing is stripped or trimmed; the value either passes
        // as-is or throws.
        return userId;
    }

    /**
     * Null passes through as null. The raw-length pre-check uses long math, and for maxLen 2000
     * its threshold is 4000. A 3000-char input can still pass if stripping brings it down to 2000,
     * but 4001 chars are rejected before any scan.
     */
    private static String sanitizeText(String input, int maxLen, String fieldName) {
        if (input == null) {
            return null;
        }
        // Defensive: if the raw payload is grossly larger than the hard cap (>2x), reject it early.
        // 原始载荷超上限 2 倍视为滥用, 直接拒绝
        if (input.length() > (long) maxLen * 2L) {
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    fieldName + " raw length " + input.length()
                            + " grossly exceeds limit " + maxLen);
        }
        // First pass: normalize line endings so \r\n counts as one char in the length check
        // 统一换行避免 \r\n 被计为 2 字符
        String normalised = input.replace("\r\n", "\n").replace('\r', '\n');
        // Second pass: drop control chars (keep \n), zero-width, and bidi overrides
        // 保留 \n，剔除控制字符、零宽字符和双向覆盖字符
        StringBuilder sb = new StringBuilder(normalised.length());
        for (int i = 0; i < normalised.length(); i++) {
            char c = normalised.charAt(i);
            // Must come before the control-char test: '\n' is 0x0A, which is below 0x20 and would
            // otherwise be dropped.
            if (c == '\n') {
                sb.append(c);
                continue;
            }
            if (c < 0x20 || c == 0x7F) {
                continue;
            }
            // NEL / LS / PS / zero-width / bidi / BOM
            if (c == 0x85 || c == 0x2028 || c == 0x2029
                    || (c >= 0x200B && c <= 0x200F)
                    || (c >= 0x202A && c <= 0x202E)
                    || c == 0xFEFF) {
                continue;
            }
            sb.append(c);
        }
        // Final length check applied to the sanitized output
        // 对清洗后的文本做上限校验，超限抛异常
        if (sb.length() > maxLen) {
            // Length is measured after normalising and stripping. "a\r\nb" counts as 3, and 2000
            // visible chars plus 10 zero-width chars pass.
            throw new IllegalActionException(
                    FlowErrorCode.INPUT_INVALID_TEXT.code(),
                    fieldName + " length " + sb.length() + " exceeds limit " + maxLen);
        }
        return sb.toString();
    }
}
