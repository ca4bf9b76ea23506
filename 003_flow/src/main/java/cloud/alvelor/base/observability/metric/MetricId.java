package cloud.alvelor.base.observability.metric;

import java.util.List;

/**
 * Identity of a meter: its name and tags
 * 计量器的标识：名称与标签
 *
 * <p>Stand-in for the base observability module. | 基础可观测模块的替身。</p>
 *
 * @param name meter name / 计量器名称
 * @param tags meter tags / 计量器标签
 */
public record MetricId(String name, List<Tag> tags) {

    /**
     * Creates an id
     * 创建标识
     *
     * @param name meter name / 计量器名称
     * @param tags meter tags / 计量器标签
     * @return the id / 标识
     */
    public static MetricId of(String name, Tag... tags) {
        // List.of copies the tags, rejects null ones and keeps their order, so the same tags in
        // another order make a different id.
        return new MetricId(name, List.of(tags));
    }
}
