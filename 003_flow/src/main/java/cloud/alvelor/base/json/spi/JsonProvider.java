package cloud.alvelor.base.json.spi;

/**
 * JSON binding service, found by {@link JsonProviderFactory}
 * JSON 绑定服务，由 {@link JsonProviderFactory} 查找
 *
 * <p>Stand-in for the base JSON module. Failures are unchecked exceptions.</p>
 * <p>基础 JSON 模块的替身。失败时抛出非受检异常。</p>
 */
public interface JsonProvider {

    /**
     * Writes a value as JSON
     * 将值序列化为 JSON
     *
     * @param value the value / 值
     * @return JSON text / JSON 文本
     */
    String toJson(Object value);

    /**
     * Reads JSON into a type; {@code Object.class} gives maps, lists and scalars
     * 将 JSON 读为指定类型；{@code Object.class} 得到 Map、List 与标量
     *
     * @param json JSON text / JSON 文本
     * @param type target type / 目标类型
     * @param <T>  target type / 目标类型
     * @return the value / 值
     */
    <T> T fromJson(String json, Class<T> type);
}
