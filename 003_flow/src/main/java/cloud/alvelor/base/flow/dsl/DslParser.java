package cloud.alvelor.base.flow.dsl;

import cloud.alvelor.base.flow.exception.DslParseException;
import cloud.alvelor.base.flow.exception.FlowErrorCode;
import cloud.alvelor.base.flow.exception.FlowException;
import cloud.alvelor.base.flow.internal.InputSanitizer;
import cloud.alvelor.base.flow.model.Assignee;
import cloud.alvelor.base.flow.model.AssigneeType;
import cloud.alvelor.base.flow.model.FlowDefinition;
import cloud.alvelor.base.flow.model.FlowStatus;
import cloud.alvelor.base.flow.model.Step;
import cloud.alvelor.base.flow.model.StepType;
import cloud.alvelor.base.flow.model.Strategy;
import cloud.alvelor.base.flow.model.Transition;
import cloud.alvelor.base.json.spi.JsonProvider;
import cloud.alvelor.base.json.spi.JsonProviderFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * JSON DSL parser and cache
 * JSON DSL 解析器与缓存
 *
 * <p>Parses JSON DSL into {@link FlowDefinition} instances with a dedicated
 * DTO and an LRU cache keyed by DSL content's SHA-256 hash.</p>
 * <p>用独立 DTO 将 JSON DSL 解析为 {@link FlowDefinition}，并使用以 DSL 内容 SHA-256 为键的 LRU 缓存。</p>
 *
 * <p><strong>Security / 安全:</strong> caps DSL payload size (default 256 KiB,
 * configurable via {@code opencode.base.flow.dsl-max-bytes});
 * pre-scans JSON nesting depth and rejects deep trees before
 * handing off to the JSON provider; validates {@code schemaVersion},
 * {@code key} (length / charset) and {@code name} (length).</p>
 * <p><strong>安全:</strong> 限制 DSL 大小（默认 256 KiB，可通过
 * {@code opencode.base.flow.dsl-max-bytes} 配置）；
 * 扫描 JSON 嵌套深度，在交给 JSON 解析器之前拒绝过深的树；校验
 * {@code schemaVersion} 及 {@code key}（长度 / 字符集）与 {@code name}（长度）。</p>
 */
public class DslParser {

    /** Currently supported DSL schema version / 当前支持的 DSL 版本 */
    public static final String SUPPORTED_SCHEMA_VERSION = "1.0";

    /** JVM property controlling the max accepted DSL size / 大小上限 JVM 属性 */
    public static final String PROP_MAX_BYTES = "opencode.base.flow.dsl-max-bytes";
    /** Default max DSL size: 256 KiB / 默认最大 256 KiB */
    public static final int DEFAULT_MAX_BYTES = 256 * 1024;

    /** JVM property controlling DSL cache capacity / 缓存大小 JVM 属性 */
    public static final String PROP_CACHE_SIZE = "opencode.base.flow.dsl-cache-size";
    /** Default cache capacity: 256 definitions / 默认缓存容量 256 条 */
    public static final int DEFAULT_CACHE_SIZE = 256;

    /** Maximum allowed {@code key} length / 允许的最大 key 长度 */
    public static final int MAX_FLOW_KEY_LEN = 128;
    /** Maximum allowed {@code name} length / 允许的最大 name 长度 */
    public static final int MAX_NAME_LEN = 256;
    /**
     * Allowed {@code key} charset: alphanumeric, dot, underscore, hyphen; starts with a letter.
     * key 允许的字符集：字母数字、点号、下划线、连字符；首字符必须为字母。
     */
    public static final Pattern FLOW_KEY_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_.\\-]*$");

    /**
     * Absolute hard cap for JSON nesting.
     * JSON 嵌套层数绝对上限。
     */
    private static final int HARD_PARSER_DEPTH_CAP = 32;

    private final int maxBytes;
    private final int cacheCapacity;
    private final Map<String, FlowDefinition> cache;
    /**
     * Separate lock for compound cache operations. The map is also wrapped as synchronized, but a
     * lookup followed by an insert needs to be atomic as a whole.
     */
    private final Object cacheLock = new Object();

    /**
     * Construct a parser reading caps from JVM system properties (with defaults).
     * 使用 JVM 系统属性（含默认值）构造解析器。
     */
    public DslParser() {
        // Properties are read once, at construction. A non-numeric or non-positive value throws
        // FlowException instead of falling back to the default.
        this(
                readIntProperty(PROP_MAX_BYTES, DEFAULT_MAX_BYTES),
                readIntProperty(PROP_CACHE_SIZE, DEFAULT_CACHE_SIZE)
        );
    }

    /**
     * Explicit caps.
     * 显式参数构造。
     *
     * @param maxBytes      &gt; 0 / 大于 0
     * @param cacheCapacity &ge; 1 / 至少为 1
     */
    public DslParser(int maxBytes, int cacheCapacity) {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be > 0, got " + maxBytes);
        }
        if (cacheCapacity < 1) {
            throw new IllegalArgumentException("cacheCapacity must be >= 1, got " + cacheCapacity);
        }
        this.maxBytes = maxBytes;
        this.cacheCapacity = cacheCapacity;
        // With access order set to true, even get() reorders entries, so reads change the map and
        // must stay under the lock. Once an insert pushes size past capacity, the least recently
        // accessed entry is evicted. With capacity 256, the 257th distinct DSL drops the one
        // untouched longest.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<String, FlowDefinition>(cacheCapacity, 0.75f, true) {
            private static final long serialVersionUID = 1L;
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, FlowDefinition> eldest) {
                return size() > cacheCapacity;
            }
        });
    }

    /**
     * Parse a JSON DSL string into a {@link FlowDefinition}, using cache when possible.
     * 将 JSON DSL 解析为 {@link FlowDefinition}，可命中缓存。
     *
     * @throws DslParseException on size overflow, parser depth, null root, unsupported schemaVersion,
     *                           missing or invalid fields, invalid enum values, or malformed JSON /
     *                           大小超限、深度超限、root 为 null、schemaVersion 不支持、字段缺失或非法、
     *                           非法枚举或 JSON 畸形
     */
    public FlowDefinition parse(String dslJson) {
        // A null argument fails with NullPointerException, not DslParseException.
        Objects.requireNonNull(dslJson, "dslJson must not be null");

        // 1. 大小上限 / Size cap
        if (dslJson.length() > maxBytes) {
            throw new DslParseException(FlowErrorCode.DSL_QUOTA_EXCEEDED.code(),
                    "dsl size " + dslJson.length() + " > " + maxBytes);
        }

        // 2. 嵌套深度上限 / Nesting depth cap, checked before the JSON provider runs
        int depth = DslValidator.computeJsonDepth(dslJson);
        // Depth is measured on the raw text before the JSON provider sees it. This cap is fixed at
        // 32 and no property can change it.
        if (depth > HARD_PARSER_DEPTH_CAP) {
            throw new DslParseException(FlowErrorCode.DSL_QUOTA_EXCEEDED.code(),
                    "JSON nesting depth " + depth + " exceeds parser cap " + HARD_PARSER_DEPTH_CAP);
        }

        // 3. 缓存查询 / Cache lookup
        String cacheKey = sha256Hex(dslJson);
        // The key hashes the exact text, so two DSLs that differ only in whitespace or field order
        // are parsed and cached separately.
        FlowDefinition cached;
        synchronized (cacheLock) {
            cached = cache.get(cacheKey);
        }
        // A hit skips every check below. Only definitions that passed validation are ever stored,
        // and each caller of the same text gets the same instance.
        if (cached != null) {
            return cached;
        }

        // 4. 真正解析 / Actual parse
        FlowDsl raw;
        try {
            JsonProvider provider = JsonProviderFactory.getProvider();
            raw = provider.fromJson(dslJson, FlowDsl.class);
        } catch (DslParseException dpe) {
            throw dpe;
        } catch (RuntimeException ex) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "Invalid JSON DSL structure: " + ex.getMessage(), ex);
        }
        // A JSON document that is just the literal null parses to a null root.
        if (raw == null) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "Invalid JSON DSL structure: parsed root is null");
        }

        // 5. schemaVersion 校验 / schemaVersion gate
        if (!SUPPORTED_SCHEMA_VERSION.equals(raw.schemaVersion())) {
            // A missing schemaVersion also lands here, because equals(null) is false. The value is
            // sanitized before being echoed into the message.
            throw new DslParseException(FlowErrorCode.DSL_UNSUPPORTED_SCHEMA_VERSION.code(),
                    "Unsupported DSL schemaVersion: "
                            + InputSanitizer.forErrorMessage(raw.schemaVersion())
                            + " (supported: " + SUPPORTED_SCHEMA_VERSION + ")");
        }

        // 6. 必填校验 + key 字符集/长度校验 / Required field checks
        if (raw.key() == null || raw.key().isBlank()) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(), "DSL field 'key' is required");
        }
        // Length is checked before the pattern, so the regex never runs on more than 128
        // characters.
        if (raw.key().length() > MAX_FLOW_KEY_LEN) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "DSL field 'key' length " + raw.key().length() + " exceeds limit " + MAX_FLOW_KEY_LEN);
        }
        // The pattern allows no whitespace, so leading or trailing spaces are rejected rather than
        // trimmed.
        if (!FLOW_KEY_PATTERN.matcher(raw.key()).matches()) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "DSL field 'key' must match " + FLOW_KEY_PATTERN.pattern());
        }
        if (raw.name() == null || raw.name().isBlank()) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(), "DSL field 'name' is required");
        }
        if (raw.name().length() > MAX_NAME_LEN) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "DSL field 'name' length " + raw.name().length() + " exceeds limit " + MAX_NAME_LEN);
        }

        // 7. 转换 steps 与 transitions / Convert steps and transitions
        int version = raw.version() == null ? 1 : raw.version();

        // Version defaults to 1 when absent, and status starts as DRAFT. Steps are converted
        // before transitions, so a step error is reported first.
        FlowDefinition def = new FlowDefinition(
                "",
                raw.key(),
                version,
                raw.name(),
                dslJson,
                FlowStatus.DRAFT,
                convertSteps(raw.steps()),
                convertTransitions(raw.transitions()),
                null,
                null
        );

        // 8. 写回缓存（putIfAbsent，保留先写入者）
        // If another thread cached the same DSL first, its definition is returned.
        FlowDefinition definition;
        // Insert and read happen under one lock. When two threads parse the same text at once,
        // both return the instance stored first.
        synchronized (cacheLock) {
            cache.putIfAbsent(cacheKey, def);
            FlowDefinition stored = cache.get(cacheKey);
            definition = stored != null ? stored : def;
        }
        return definition;
    }

    /**
     * Compute SHA-256 hex digest of a string (cache key).
     * 计算字符串的 SHA-256 十六进制摘要（作为缓存键）。
     */
    private static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters. The mask
            // strips sign extension: byte 0xAB shifts to 0xFFFFFFFA, masks to 0xA, and yields
            // "ab".
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated by every conforming JRE; a missing algorithm indicates a
            // broken runtime, not a recoverable condition.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /** Current cache size. / 当前缓存大小。 */
    public int cacheSize() {
        // Locked so the count cannot interleave with a compound lookup and insert.
        synchronized (cacheLock) {
            return cache.size();
        }
    }

    /** Clear cache. / 清空缓存。 */
    public void clearCache() {
        synchronized (cacheLock) {
            cache.clear();
        }
    }

    /** Configured max DSL bytes (diagnostic). / 配置的最大 DSL 字节数（诊断用）。 */
    public int maxBytes() {
        return maxBytes;
    }

    /** Configured cache capacity (diagnostic). / 配置的缓存容量（诊断用）。 */
    public int cacheCapacity() {
        return cacheCapacity;
    }

    // ────────────────────── Conversion helpers ──────────────────────

    private static List<Step> convertSteps(List<FlowDsl.StepDsl> rawSteps) {
        // A flow with no steps cannot run, so it is rejected at parse time.
        if (rawSteps == null || rawSteps.isEmpty()) {
            // 没有任何 step 的流程定义无法运行，在解析期拒绝
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "DSL field 'steps' is required and must not be empty");
        }
        List<Step> out = new ArrayList<>(rawSteps.size());
        for (FlowDsl.StepDsl s : rawSteps) {
            if (s == null) {
                // JSON 中的 null 元素会被反序列化为 null 条目
                throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                        "DSL 'steps' contains a null entry");
            }
            // Type is required, strategy is optional and stays null when absent, and mode is
            // passed through unchecked.
            StepType st = parseStepType(s.id(), s.type());
            Strategy strat = s.strategy() == null ? null : parseStrategy(s.id(), s.strategy());
            List<Assignee> assignees = convertAssignees(s.id(), s.assignees());
            out.add(new Step(s.id(), st, strat, s.mode(), assignees));
        }
        return out;
    }

    private static List<Assignee> convertAssignees(String stepId, List<FlowDsl.AssigneeDsl> raw) {
        // Assignees are optional. Absent or empty input becomes an empty list.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<Assignee> out = new ArrayList<>(raw.size());
        for (FlowDsl.AssigneeDsl a : raw) {
            if (a == null) {
                throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                        "Step[" + InputSanitizer.forErrorMessage(stepId)
                                + "].assignees contains a null entry");
            }
            AssigneeType at = parseAssigneeType(stepId, a.type());
            out.add(new Assignee(at, a.value()));
        }
        return out;
    }

    private static List<Transition> convertTransitions(List<FlowDsl.TransitionDsl> raw) {
        // Transitions are optional. Their from and to values are not checked against step ids
        // here.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<Transition> out = new ArrayList<>(raw.size());
        for (FlowDsl.TransitionDsl t : raw) {
            if (t == null) {
                throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                        "DSL 'transitions' contains a null entry");
            }
            out.add(new Transition(t.from(), t.to()));
        }
        return out;
    }

    private static StepType parseStepType(String stepId, String raw) {
        if (raw == null) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "Step[" + InputSanitizer.forErrorMessage(stepId)
                            + "].type is required");
        }
        try {
            // Matching ignores case. Locale.ROOT keeps upper-casing independent of the default
            // locale, so "approval" maps the same everywhere.
            return StepType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID_ENUM.code(),
                    "Step[" + InputSanitizer.forErrorMessage(stepId)
                            + "].type is not a valid enum: "
                            + InputSanitizer.forErrorMessage(raw), ex);
        }
    }

    /**
     * The caller guarantees raw is non-null. A missing strategy never reaches this method.
     */
    private static Strategy parseStrategy(String stepId, String raw) {
        try {
            return Strategy.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID_ENUM.code(),
                    "Step[" + InputSanitizer.forErrorMessage(stepId)
                            + "].strategy is not a valid enum: "
                            + InputSanitizer.forErrorMessage(raw), ex);
        }
    }

    private static AssigneeType parseAssigneeType(String stepId, String raw) {
        if (raw == null) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID.code(),
                    "Step[" + InputSanitizer.forErrorMessage(stepId)
                            + "].assignees[].type is required");
        }
        try {
            return AssigneeType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new DslParseException(FlowErrorCode.DSL_INVALID_ENUM.code(),
                    "Step[" + InputSanitizer.forErrorMessage(stepId)
                            + "].assignees[].type is not a valid enum: "
                            + InputSanitizer.forErrorMessage(raw), ex);
        }
    }

    private static int readIntProperty(String key, int defaultValue) {
        String raw = System.getProperty(key);
        // Absent or blank means use the default. Surrounding whitespace is trimmed, so " 512 "
        // reads as 512.
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        String trimmed = raw.trim();
        int parsed;
        try {
            parsed = Integer.parseInt(trimmed);
        } catch (NumberFormatException ex) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "invalid config " + key + " = " + trimmed, ex);
        }
        // Zero and negative values are rejected here, matching the constructor's own bounds.
        if (parsed <= 0) {
            throw new FlowException(FlowErrorCode.CFG_INVALID_VALUE.code(),
                    "invalid config " + key + " must be positive, got " + parsed);
        }
        return parsed;
    }
}
