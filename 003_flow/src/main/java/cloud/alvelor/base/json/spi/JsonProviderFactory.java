package cloud.alvelor.base.json.spi;

import java.util.ServiceLoader;

/**
 * Finds the {@link JsonProvider} registered under {@code META-INF/services}
 * 查找在 {@code META-INF/services} 下注册的 {@link JsonProvider}
 *
 * <p>Stand-in for the base JSON module. | 基础 JSON 模块的替身。</p>
 */
public final class JsonProviderFactory {

    private JsonProviderFactory() {
    }

    /**
     * Returns the first registered provider
     * 返回第一个已注册的提供者
     *
     * @return the provider / 提供者
     * @throws IllegalStateException when none is registered / 未注册任何提供者时
     */
    public static JsonProvider getProvider() {
        return Holder.PROVIDER;
    }

    /**
     * The ServiceLoader lookup runs once, on the first getProvider call, and class initialization
     * makes it thread-safe; its result or failure stays for the JVM's life.
     */
    private static final class Holder {
        static final JsonProvider PROVIDER = ServiceLoader.load(JsonProvider.class).findFirst()
                .orElseThrow(() -> new IllegalStateException("no JsonProvider registered"));
    }
}
