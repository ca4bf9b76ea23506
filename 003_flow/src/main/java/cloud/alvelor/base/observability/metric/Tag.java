package cloud.alvelor.base.observability.metric;

/**
 * A metric tag (key / value)
 * 指标标签（键 / 值）
 *
 * <p>Stand-in for the base observability module. | 基础可观测模块的替身。</p>
 *
 * @param key   tag key / 标签键
 * @param value tag value / 标签值
 */
public record Tag(String key, String value) {

    /**
     * Creates a tag
     * 创建标签
     *
     * @param key   tag key / 标签键
     * @param value tag value / 标签值
     * @return the tag / 标签
     */
    public static Tag of(String key, String value) {
        // Records compare by key and value, so equal tags built separately select the same meter.
        return new Tag(key, value);
    }
}
