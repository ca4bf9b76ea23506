package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.json.spi.JsonProviderFactory;

import java.util.Map;

/**
 * Writes history payloads as JSON through the JSON provider
 * 通过 JSON 提供者将历史载荷序列化为 JSON
 */
final class JsonExtras {

    private JsonExtras() {
    }

    /**
     * Serialize a payload into JSON.
     * 将载荷序列化为 JSON.
     *
     * @param payload payload / 载荷
     * @return JSON string / JSON 字符串
     */
    static String toJson(Map<String, Object> payload) {
        // The provider is looked up once per JVM; JSON failures come out as unchecked exceptions
        // from the provider.
        return JsonProviderFactory.getProvider().toJson(payload);
    }
}
