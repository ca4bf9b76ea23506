package cloud.alvelor.base.flow.internal;

import cloud.alvelor.base.event.Event;
import cloud.alvelor.base.event.OpenEvent;

/**
 * Thin forwarder from flow engine lifecycle events (FlowStartedEvent / FlowCompletedEvent /
 * TaskCirculatedEvent) onto the in-JVM OpenEvent bus so downstream consumers can react
 * without holding an Observer reference.
 *
 * <h2>Failure isolation</h2>
 * <p>Dispatch is best-effort and must NOT affect engine correctness — failures thrown by
 * {@code OpenEvent.getDefault().publish(event)} are logged and swallowed, except
 * {@link OutOfMemoryError} and {@link ThreadDeath}, which are rethrown.
 *
 * <h2>Slow-listener observability</h2>
 * <p>The wall-clock cost of {@code OpenEvent.getDefault().publish(event)} is measured
 * around the call; if it exceeds {@code opencode.base.flow.event-publish-warn-ms}
 * (default 200ms) the call logs a WARNING. This is purely observational — the call is
 * still synchronous — but operators get a signal when a listener implementation
 * is doing I/O inline and should hand off to {@link java.util.concurrent.Executor}.
 *
 */
final class FlowEventBus {

    private static final System.Logger LOG = System.getLogger(FlowEventBus.class.getName());

    /** Property key — value in milliseconds. */
    static final String PROP_PUBLISH_WARN_MS = "opencode.base.flow.event-publish-warn-ms";
    /** Default warn threshold (200ms) — anything higher looks like a blocked listener. */
    static final long DEFAULT_WARN_MS = 200L;

    /**
     * Read once at class initialization. Changing the system property later has no effect.
     */
    private static final long WARN_NANOS = readWarnNanos();

    private static long readWarnNanos() {
        String raw = System.getProperty(PROP_PUBLISH_WARN_MS);
        long ms = DEFAULT_WARN_MS;
        if (raw != null && !raw.isBlank()) {
            try {
                long parsed = Long.parseLong(raw.trim());
                // Zero, negative, blank or unparsable values keep the 200ms default.
                if (parsed > 0) ms = parsed;
            } catch (NumberFormatException nfe) {
                // Invalid property falls back to default — never fail engine init
            }
        }
        // Converts milliseconds to nanoseconds for comparison with System.nanoTime, for example
        // 200 becomes 200_000_000.
        return ms * 1_000_000L;
    }

    private FlowEventBus() { /* static holder */ }

    static void publish(Event event) {
        // A null event is ignored without being timed or logged.
        if (event == null) return;
        long t0 = System.nanoTime();
        try {
            OpenEvent.getDefault().publish(event);
        } catch (Throwable t) {
            // Best-effort: swallow and log delivery failures; rethrow only
            // OutOfMemoryError / ThreadDeath so they still surface.
            if (t instanceof OutOfMemoryError || t instanceof ThreadDeath) throw t;
            LOG.log(System.Logger.Level.WARNING,
                    "FlowEventBus.publish failed to deliver event " + event.getClass().getName(), t);
        } finally {
            // Runs in finally, so a slow publish is logged even when delivery also failed.
            long elapsed = System.nanoTime() - t0;
            if (elapsed > WARN_NANOS) {
                LOG.log(System.Logger.Level.WARNING,
                        "FlowEventBus.publish took " + (elapsed / 1_000_000L) + "ms for "
                                + event.getClass().getName() + " — listener may be blocking");
            }
        }
    }
}
