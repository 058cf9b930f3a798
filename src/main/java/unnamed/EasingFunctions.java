/*
 * Serves script calls to easing curves: invoke reads its first four arguments as the ints t, b, c
 * and d, computes linear itself and hands each quadratic to quintic in, out and in-out curve to
 * the matching Timeline method, wrapping the result in a NumberValue. Extra arguments are ignored,
 * and a name matching no curve raises ScriptException code 14.
 */
package unnamed;

/**
 * A collection of easing functions for animating non-linear properties of any object.
 *
 */
public final class EasingFunctions extends BaseScriptObject  {

    public final ScriptValue invoke(String functionName, ScriptValue[] args, Scope scope)
            throws ScriptException {
        // The count is checked before the name, so an unknown name with fewer than four arguments
        // reports code 4, not 14.
        if (args.length<4) {
            throw new ScriptException((short) 4,
                    functionName + ": " + ScriptException.messageFor(4));
        }
        // input values
        int t = args[0].toInt();
        int b = args[1].toInt();
        int c = args[2].toInt();
        int d = args[3].toInt();

        // linear
        if ("linear".equals(functionName)) {
            // Integer arithmetic evaluated as (c*t)/d + b: with t=5, b=10, c=100, d=20 this is
            // 500/20 + 10 = 35, and with t=1, c=10, d=3 the quotient truncates to 3; a d of zero
            // throws ArithmeticException.
            return new NumberValue((c * t / d + b));
        }
        // Quadratic
        if ("easeInQuad".equals(functionName)) {
            // The quadratic to quintic curves come from Timeline and take the same four ints
            // in the same order.
            return new NumberValue(Timeline.easeInQuad(t, b, c, d));
        }
        if ("easeOutQuad".equals(functionName)) {
            return new NumberValue(Timeline.easeOutQuad(t, b, c, d));
        }
        if ("easeInOutQuad".equals(functionName)) {
            return new NumberValue(Timeline.easeInOutQuad(t, b, c, d));
        }
        // Cubic
        if ("easeInCubic".equals(functionName)) {
            return new NumberValue(Timeline.easeInCubic(t, b, c, d));
        }
        if ("easeOutCubic".equals(functionName)) {
            return new NumberValue(Timeline.easeOutCubic(t, b, c, d));
        }
        if ("easeInOutCubic".equals(functionName)) {
            return new NumberValue(Timeline.easeInOutCubic(t, b, c, d));
        }
        // Quartic
        if ("easeInQuart".equals(functionName)) {
            return new NumberValue(Timeline.easeInQuart(t, b, c, d));
        }
        if ("easeOutQuart".equals(functionName)) {
            return new NumberValue(Timeline.easeOutQuart(t, b, c, d));
        }
        if ("easeInOutQuart".equals(functionName)) {
            return new NumberValue(Timeline.easeInOutQuart(t, b, c, d));
        }
        // Quintic
        if ("easeInQuint".equals(functionName)) {
            return new NumberValue(Timeline.easeInQuint(t, b, c, d));
        }
        if ("easeOutQuint".equals(functionName)) {
            return new NumberValue(Timeline.easeOutQuint(t, b, c, d));
        }
        if ("easeInOutQuint".equals(functionName)) {
            return new NumberValue(Timeline.easeInOutQuint(t, b, c, d));
        }
        throw new ScriptException((short) 14,
                functionName + ": " + ScriptException.messageFor(14));
    }
}
