/*
 * Picks a FlowMetrics implementation at runtime and falls back to NoOpFlowMetrics when no registry
 * can be obtained. create() loads the registry class by name, binds its static no-argument create
 * method through a MethodHandle, invokes it and wraps the result. Any failure along that path
 * returns the shared no-op instance, and every case except a plain missing class also logs a
 * warning. fromRegistry wraps a registry the caller supplies instead.
 */
package cloud.alvelor.base.flow.observability;

import cloud.alvelor.base.observability.metric.MetricRegistry;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class FlowMetricsFactory {

    private static final System.Logger LOG = System.getLogger(FlowMetricsFactory.class.getName());
    private static final String OBSERVABILITY_REGISTRY_FQN =
            "cloud.alvelor.base.observability.metric.MetricRegistry";

    private FlowMetricsFactory() {
        // util
    }

    public static FlowMetrics create() {
        Class<?> clz;
        try {
            // A missing class returns the no-op instance without logging anything.
            clz = Class.forName(OBSERVABILITY_REGISTRY_FQN);
        } catch (ClassNotFoundException | NoClassDefFoundError absent) {
            return NoOpFlowMetrics.INSTANCE;
        } catch (SecurityException se) {
            LOG.log(System.Logger.Level.WARNING,
                    "FlowMetricsFactory: SecurityManager blocked Class.forName(" + OBSERVABILITY_REGISTRY_FQN
                            + "); falling back to NoOp",
                    se);
            return NoOpFlowMetrics.INSTANCE;
        }

        try {
            // findStatic needs create to be static, take no arguments and return exactly the
            // registry type; any other signature ends in the NoSuchMethodException branch.
            MethodHandle mh = MethodHandles.lookup()
                    .findStatic(clz, "create", MethodType.methodType(clz));
            Object registry = mh.invoke();
            return new BaseObservabilityFlowMetrics((MetricRegistry) registry);
        } catch (NoSuchMethodException | IllegalAccessException reflective) {
            LOG.log(System.Logger.Level.WARNING,
                    "FlowMetricsFactory: cannot bind to MetricRegistry.create(); falling back to NoOp",
                    reflective);
            return NoOpFlowMetrics.INSTANCE;
        } catch (Throwable invocationFailure) {
            LOG.log(System.Logger.Level.WARNING,
                    "FlowMetricsFactory: MetricRegistry.create() invocation failed; falling back to NoOp",
                    invocationFailure);
            return NoOpFlowMetrics.INSTANCE;
        }
    }

    /**
     * A null argument gives the no-op instance, and a non-MetricRegistry argument throws
     * ClassCastException to the caller.
     */
    public static FlowMetrics fromRegistry(Object registry) {
        if (registry == null) {
            return NoOpFlowMetrics.INSTANCE;
        }
        return new BaseObservabilityFlowMetrics((MetricRegistry) registry);
    }
}
