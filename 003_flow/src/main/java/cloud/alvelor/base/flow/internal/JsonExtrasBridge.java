package cloud.alvelor.base.flow.internal;

import java.util.Map;

/**
 * Same-package bridge forwarding to {@link JsonExtras#toJson(Map)}.
 * 同包桥接类, 转发到 {@link JsonExtras#toJson(Map)}.
 */
public final class JsonExtrasBridge {

    private JsonExtrasBridge() {
    }

    /**
     * Serialize a payload into JSON via {@link JsonExtras}.
     * 通过 {@link JsonExtras} 将载荷序列化为 JSON.
     *
     * @param payload payload / 载荷
     * @return JSON string / JSON 字符串
     */
    public static String toJson(Map<String, Object> payload) {
        // Pure pass-through. Null or unserializable payloads behave exactly as in
        // JsonExtras.toJson.
        return JsonExtras.toJson(payload);
    }
}
