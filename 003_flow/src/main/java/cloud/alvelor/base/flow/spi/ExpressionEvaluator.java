package cloud.alvelor.base.flow.spi;

/**
 * SPI for evaluating guard/route expressions against the flow context.
 */
@FunctionalInterface
public interface ExpressionEvaluator {

    /**
     * Evaluate an expression over the given context.
     *
     * @param expression the expression string
     * @param ctx        flow context (variables available to the expression)
     * @return the evaluated result
     */
    Object evaluate(String expression, FlowContext ctx);
}
