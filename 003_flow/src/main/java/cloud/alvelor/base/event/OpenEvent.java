package cloud.alvelor.base.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * JVM-wide synchronous event bus
 * JVM 级同步事件总线
 *
 * <p>Stand-in for the base event module: {@link #publish(Event)} hands the event, on the
 * caller's thread, to every subscriber of its type.</p>
 * <p>基础事件模块的替身：{@link #publish(Event)} 在调用线程上把事件交给该类型的每个订阅者。</p>
 */
public final class OpenEvent {

    private static final OpenEvent DEFAULT = new OpenEvent();

    /**
     * Copy-on-write lets publish iterate a snapshot: a subscribe during delivery, even from a
     * listener, neither fails nor receives the event in flight.
     */
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    private OpenEvent() {
    }

    /**
     * Returns the JVM-wide bus
     * 返回 JVM 级事件总线
     *
     * @return the default bus / 默认总线
     */
    public static OpenEvent getDefault() {
        return DEFAULT;
    }

    /**
     * Subscribes to events of a type and its subtypes
     * 订阅某类型（含子类型）的事件
     *
     * @param type     the event type / 事件类型
     * @param listener the listener / 监听器
     * @param <E>      event type / 事件类型
     */
    public <E extends Event> void subscribe(Class<E> type, Consumer<? super E> listener) {
        subscriptions.add(new Subscription<>(type, listener));
    }

    /**
     * Delivers an event to its subscribers, synchronously
     * 同步地把事件交给订阅者
     *
     * @param event the event / 事件
     */
    public void publish(Event event) {
        // Subscribers run in subscription order; a listener that throws stops delivery to the
        // rest, and the exception reaches the publisher.
        for (Subscription<?> s : subscriptions) {
            s.deliver(event);
        }
    }

    private record Subscription<E extends Event>(Class<E> type, Consumer<? super E> listener) {
        void deliver(Event event) {
            // isInstance also matches subtypes, and is false for null, so publishing null reaches
            // nobody.
            if (type.isInstance(event)) {
                listener.accept(type.cast(event));
            }
        }
    }
}
