package cloud.alvelor.base.event;

/**
 * Base class of the events published on {@link OpenEvent}
 * 发布到 {@link OpenEvent} 的事件基类
 *
 * <p>Stand-in for the base event module: only what the flow engine uses.</p>
 * <p>基础事件模块的替身：只包含流程引擎用到的部分。</p>
 */
public abstract class Event {

    private final String source;

    /**
     * Creates an event
     * 创建事件
     *
     * @param source the component that raised it, e.g. "flow" / 产生事件的组件，如 "flow"
     */
    protected Event(String source) {
        // Stored as given; a null source is not rejected here, so getSource can return null.
        this.source = source;
    }

    /**
     * Returns the component that raised the event
     * 返回产生事件的组件
     *
     * @return the source / 事件来源
     */
    public String getSource() {
        return source;
    }
}
