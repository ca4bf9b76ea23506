package cloud.alvelor.base.json.jackson;

import cloud.alvelor.base.json.spi.JsonProvider;
import tools.jackson.databind.json.JsonMapper;

/**
 * {@link JsonProvider} backed by Jackson 3, whose exceptions are unchecked
 * 基于 Jackson 3 的 {@link JsonProvider}，其异常为非受检异常
 *
 * <p>Stand-in for the base JSON module's provider. | 基础 JSON 模块提供者的替身。</p>
 */
public final class JacksonJsonProvider implements JsonProvider {

    /**
     * One mapper is built once and shared by every call; a built JsonMapper is immutable and can
     * be used concurrently.
     */
    private final JsonMapper mapper = JsonMapper.builder().build();

    @Override
    public String toJson(Object value) {
        return mapper.writeValueAsString(value);
    }

    @Override
    public <T> T fromJson(String json, Class<T> type) {
        return mapper.readValue(json, type);
    }
}
