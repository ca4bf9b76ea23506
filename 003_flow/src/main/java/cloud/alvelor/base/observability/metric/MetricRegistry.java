package cloud.alvelor.base.observability.metric;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.DoubleSupplier;

/**
 * In-memory metric registry
 * 内存指标注册表
 *
 * <p>Stand-in for the base observability module. The same name and tags give the same
 * meter, so a caller reads a value back by asking for the meter again.</p>
 * <p>基础可观测模块的替身。相同名称与标签得到同一个计量器，调用方再次获取即可读回其值。</p>
 */
public final class MetricRegistry {

    /**
     * Keyed by MetricId, so name plus tags in order picks the meter; one id holds one kind, and
     * asking for another kind under it fails the cast.
     */
    private final Map<MetricId, Object> meters = new ConcurrentHashMap<>();

    private MetricRegistry() {
    }

    /**
     * Creates an empty registry
     * 创建空注册表
     *
     * @return the registry / 注册表
     */
    public static MetricRegistry create() {
        return new MetricRegistry();
    }

    /**
     * Returns the counter of a name and tags
     * 返回指定名称与标签的计数器
     *
     * @param name counter name / 计数器名称
     * @param tags counter tags / 计数器标签
     * @return the counter / 计数器
     */
    public Counter counter(String name, Tag... tags) {
        // computeIfAbsent is atomic per id, so concurrent callers get the same counter and no
        // increments go to a second instance.
        return (Counter) meters.computeIfAbsent(MetricId.of(name, tags), id -> new Counter());
    }

    /**
     * Returns the timer of a name and tags
     * 返回指定名称与标签的计时器
     *
     * @param name timer name / 计时器名称
     * @param tags timer tags / 计时器标签
     * @return the timer / 计时器
     */
    public Timer timer(String name, Tag... tags) {
        return (Timer) meters.computeIfAbsent(MetricId.of(name, tags), id -> new Timer());
    }

    /**
     * Registers a gauge, or returns the one already under that name
     * 注册仪表，若该名称已有则返回已有的仪表
     *
     * @param name  gauge name / 仪表名称
     * @param value reads the current value / 读取当前值
     * @return the gauge / 仪表
     */
    public Gauge gauge(String name, DoubleSupplier value) {
        // Gauges carry no tags; a later call under the same name keeps the first supplier and
        // ignores the new one.
        return (Gauge) meters.computeIfAbsent(MetricId.of(name), id -> new Gauge(value));
    }

    /** A monotonically increasing count / 单调递增的计数器 */
    public static final class Counter {

        private final LongAdder count = new LongAdder();

        /** Adds one / 加一 */
        public void increment() {
            count.increment();
        }

        /**
         * Current count / 当前计数
         *
         * @return the count / 计数
         */
        public long count() {
            // sum() is not an atomic snapshot; increments racing with it may or may not be
            // counted.
            return count.sum();
        }
    }

    /** Records durations / 记录耗时 */
    public static final class Timer {

        private final LongAdder count = new LongAdder();

        /**
         * Records one duration / 记录一次耗时
         *
         * @param elapsed the duration / 耗时
         */
        public void record(Duration elapsed) {
            count.increment();
        }

        /**
         * Number of recorded durations / 已记录的次数
         *
         * @return the count / 次数
         */
        public long count() {
            return count.sum();
        }
    }

    /** Reads a value when asked / 按需读取当前值 */
    public static final class Gauge {

        private final DoubleSupplier value;

        private Gauge(DoubleSupplier value) {
            this.value = value;
        }

        /**
         * Current value / 当前值
         *
         * @return the value / 值
         */
        public double value() {
            // Calls the supplier on every read, on the reader's thread.
            return value.getAsDouble();
        }
    }
}
