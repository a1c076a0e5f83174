/*
 * Evaluates its children lazily, in order, as a short-circuiting logical AND when the flag is true
 * or as an OR when it is false. The first child whose truth value differs from the flag ends the
 * loop. UNDECIDED children are skipped, but they make the result UNDECIDED if nothing
 * short-circuits.
 */
package beldetia.nfunk.jep.function;

import beldetia.jep.JepException;
import beldetia.jep.function.base.FunctionContext;
import beldetia.jep.function.base.LazyFunction;
import beldetia.jep.tree.EvaluableNode;

import java.util.List;

public class Logical implements LazyFunction {

    public static final Logical AND_INSTANCE = new Logical(true);
    public static final Logical OR_INSTANCE = new Logical(false);

    //true : and
    //false : or
    private final boolean nullValue;

    public Logical(boolean nullValue) {
        this.nullValue = nullValue;
    }

    @Override
    public int minParameterCount() {
        return 0;
    }

    @Override
    public int maxParameterCount() {
        return -1;
    }

    @Override
    public boolean associativeVararg() {
        return true;
    }

    @Override
    public Object run(List<EvaluableNode> children, FunctionContext context) throws JepException {
        // With no children, AND yields TRUE and OR yields FALSE.
        Object resultIfNotShortCircuit = nullValue ? TRUE : FALSE;
        for (EvaluableNode c : children) {
            Object param = c.evaluate(context);
            if (param == UNDECIDED) {
                resultIfNotShortCircuit = UNDECIDED;
                continue;
            }
            // For AND, a false child gives false != true, so FALSE is returned and the later
            // children are never evaluated.
            if (toBoolean(param) != nullValue) {
                return nullValue ? FALSE : TRUE;
            }
        }
        return resultIfNotShortCircuit;
    }

    private boolean toBoolean(Object param) throws JepException {
        if (param instanceof Boolean) {
            return (Boolean) param;
        }
        if (param instanceof Number) {
            Number num = (Number) param;
            // 1 counts as true, while 0.5 and negatives count as false.
            return num.doubleValue() > 0.5;
        }
        // Strings, null and any other non-numeric, non-Boolean value fail here.
        throw new JepException("Invalid parameter type: " + param);
    }

}
