/*
 * Script-visible Math object: the constants E and PI and a fixed set of numeric functions are
 * answered in code, and anything else a script stores on it lives in the inherited properties map.
 * invoke dispatches on the method name and converts arguments with toNumber. If no built-in case
 * returns, it falls back to a script function stored in that map before failing with error code
 * 14.
 */
package unnamed;

import java.util.Random;

public final class MathObject extends ScriptObject {
    private Random random;

    public MathObject() {
        super();

        // Seeded from the clock, so random sequences differ between runs.
        this.random = new Random(System.currentTimeMillis());
    }

    /**
     * E and PI are checked before the map, so a script that stores its own E or PI still reads the
     * built-in value.
     */
    public final ScriptValue get(final String key) {
        if ("E".equals(key)) {
            return new NumberValue(Math.E);
        } else if ("PI".equals(key)) {
            return new NumberValue(Math.PI);
        }

        return super.properties.get(key);
    }

    public final ScriptValue invoke(final String method,
                                    final ScriptValue[] params,
                                    final Scope scope)
                                throws ScriptException {
        if ("acos".equals(method)
            || "asin".equals(method)
            || "atan".equals(method)
            || "exp".equals(method)
            || "log".equals(method)
            || "pow".equals(method)) {
            // These names always throw, before any stored property of the same name is consulted.
            throw new ScriptException((short) 14,
                                      method + ": not implemented yet." );
        } else if ("random".equals(method)) {
            return new NumberValue(random.nextDouble());
        } else if ("max".equals(method) || "min".equals(method)) {
            // Only the first two arguments are compared; max(1, 5, 9) gives 5.
            if (params.length > 1) {
                double a;
                double b;
                try {
                    a = params[0].toNumber();
                    b = params[1].toNumber();
                } catch (NumberFormatException ne) {
                    return new NumberValue(Double.NaN);
                }

                if ("max".equals(method)) {
                    return new NumberValue(Math.max(a, b));
                }
                return new NumberValue(Math.min(a, b));
            } else if (params.length > 0) {
                 // A single argument is returned as is, without conversion to a number.
                 return params[0];
            } else if ("max".equals(method)) {
                return new NumberValue(Double.POSITIVE_INFINITY);
            } else {
                return new NumberValue(Double.NEGATIVE_INFINITY);
            }
        }

        // All other numerical functions have one parameter
        if (params.length > 0) {
            double a;
            try {
                a = params[0].toNumber();
            } catch (NumberFormatException ne) {
                return new NumberValue(Double.NaN);
            }

            if ("sin".equals(method)) {
                return new NumberValue(Math.sin(a));
            } else if ("sqrt".equals(method)) {
                return new NumberValue(Math.sqrt(a));
            } else if ("tan".equals(method)) {
                return new NumberValue(Math.tan(a));
            } else if ("abs".equals(method)) {
                return new NumberValue(Math.abs(a));
            } else if ("ceil".equals(method)) {
                return new NumberValue(Math.ceil(a));
            } else if ("cos".equals(method)) {
                return new NumberValue(Math.cos(a));
            } else if ("floor".equals(method)) {
                return new NumberValue(Math.floor(a));
            }
        }

        ScriptValue value;
        if ((value = super.properties.get(method)) != null
                && value instanceof ScriptFunction) {
            // Stored script functions are called with this object as their this value.
            return ((ScriptFunction) value).invoke(params, this);

        }

        throw new ScriptException((short) 14,
                                  method + ": " + ScriptException.messageFor(14));
    }

    /**
     * builtInNames lists only the names answered in code that do not throw; acos and the others
     * rejected above are reported as absent unless a script stored them.
     */
    public final boolean hasProperty(Object property) {
        return ArrayUtils.indexOf(property, builtInNames) != -1 || super.properties.containsKey(property);
    }

    public final void put(final String key, final ScriptValue value) {
        super.properties.put(key, value);
    }

    private static final String[] builtInNames = new String[]{
            "E", "PI", // Constants
            "abs", "ceil", "cos", "floor", // Numeric Functions
            "max", "min", "random", "sin",
            "sqrt", "tan"
    };

    public final int toInt() {
        return 0;
    }

    public final String toStringValue() {
        return "[Math]";
    }

    public final double toNumber() {
        return Double.NaN;
    }
}
