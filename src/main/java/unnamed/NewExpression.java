/*
 * Evaluates a script new expression. A nested new evaluates the inner expression and constructs
 * again from its result. Otherwise the arguments are evaluated, the built-in names Object, Array,
 * Date, String, Number, Boolean, Function and XMLHttpRequest build their objects directly, and any
 * other operand is resolved by evaluation or scope lookup and must be a script function, which
 * construct runs against a fresh object. Any throwable leaves unchanged through rethrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class NewExpression extends Expression {

    private Expression operand;

    private ArgumentList arguments;

    public NewExpression(Expression operand, ArgumentList arguments) {
        this.operand = operand;
        this.arguments = arguments;
    }

    public NewExpression(Expression operand) {
        this.operand = operand;
    }

    public final ScriptValue evaluate(final Scope scope) {
      try {
        // For new new Obj the inner expression already yields a constructed value, and only a
        // function result can be constructed again; that second call passes null as its arguments
        // rather than an empty array.
        if (operand instanceof NewExpression) {
            /*special case: multiple new operator in the same expression (ex.: new new Obj)*/
            ScriptValue function;
            if ((function = operand.evaluate(scope)) instanceof ScriptFunction) {
                return construct((ScriptFunction) function, null);
            } else
                throw new ScriptException((short) 19);
        } else {
            Identifier identifier = null;
            ScriptValue clazz = null;
            String name = null;
            if (operand instanceof Identifier) {
                identifier = (Identifier) operand;
                name = identifier.asString();
            }
            // A member operand such as new a.B is evaluated here and leaves name null, so none of
            // the built-in names below can match it.
            if (operand instanceof MemberNode) {
                clazz = operand.evaluate(scope);
            }
            // Defaults to an empty array so the built-ins can test args.length; the parser gives
            // no argument list for "new X" nor for "new X()", so usedArgs means one or more.
            ScriptValue[] args = new ScriptValue[]{};
            boolean usedArgs = false;
            if (arguments != null) {
                args = arguments.evaluateAll(scope);
                usedArgs = true;
            }
            if ("Object".equals(name)) {
                // With arguments, new Object(x) wraps only the first one.
                if (args.length > 0) return new ScriptObject(args[0]);
                return new ScriptObject();
            }
            if ("Array".equals(name)) {
                ArrayValue array;
                if (usedArgs) {
                    // Example: new Array(3) gives an empty array with length 3, while new
                    // Array("3") or new Array(3, 4) store the arguments as elements.
                    if (args.length == 1 && args[0] instanceof NumberValue) // simple initial size constructor
                    {
                        (array = new ArrayValue()).put("length", args[0]); // set initial size
                        return array;
                    } else return new ArrayValue(args);
                } else return new ArrayValue();
            }
            if ("Date".equals(name)) {
                if (args != null && args.length > 0) {
                    final double value;
                    // A first argument with no numeric value is parsed as a date string, and a
                    // parse failure yields NaN instead of an error; a numeric one goes to
                    // DateObject as a long, with a numeric second argument passed as an int.
                    if (Double.isNaN((value = args[0].toNumber()))) {
                        try {
                            return new DateObject(args[0].toStringValue());
                        } catch (Exception ignored) {
                            return ScriptValue.nanValue;
                        }
                    } else {
                        final double value2;
                        if (args.length > 1 && !Double.isNaN((value2 = args[1].toNumber()))) {
                            return new DateObject((long) value, (int) value2);
                        }
                        return new DateObject((long) value);
                    }
                } else return new DateObject(System.currentTimeMillis());
            }
            if ("String".equals(name)) {
                // "new String()" has no argument list, so it takes the empty string below, as
                // Number and Boolean take 0 and false.
                if (usedArgs) return new ScriptObject(new StringValue(args[0].toStringValue()));
                else return new ScriptObject(new StringValue(""));

            }
            if ("Number".equals(name)) {
              /* Number object */
                if (usedArgs) return new ScriptObject(new NumberValue(args[0].toNumber()));
                else return new ScriptObject(new NumberValue(0));
            }
            // The first argument's toBoolean picks the shared true or false value to wrap.
            if ("Boolean".equals(name)) {
              /* Boolean object */
                if (usedArgs)
                    if (args[0].toBoolean()) return new ScriptObject(ScriptValue.trueValue);
                    else return new ScriptObject(ScriptValue.falseValue);
                else return new ScriptObject(ScriptValue.falseValue);
            }
            if ("Function".equals(name)) {
              /* a new Function object */
                if (usedArgs) {
                    // At most one argument, the source text, is accepted; it is completed by
                    // ScriptEngine.complete, lexed from its bytes and parsed into a function that
                    // closes over the current scope, and with no arguments the function has no
                    // body.
                    if (args.length > 1) throw new ScriptException("Wrong function construction.");
                    else if (args[0] instanceof StringValue) {
                        /* parses the source text and creates a function from it */
                        Lexer lexer = new Lexer(new ByteArrayInputStream(ScriptEngine.complete(args[0].toStringValue()).getBytes()));
                        return new ScriptFunction(null, ScriptEngine.parse(lexer), scope);
                    } else throw new ScriptException("Argument 0 in function constructor must be a String.");
                } else return new ScriptFunction(null, null, scope);
            }
            if ("XMLHttpRequest".equals(name)) {
                return new XmlHttpRequest();
            }
            // A member operand has already set clazz, so only a plain name is looked up in the
            // scope.
            if (clazz == null) {
                clazz = scope.lookup(name);
            }
            if (clazz != null) {
                if (clazz instanceof ScriptFunction) {
                    return construct((ScriptFunction) clazz, args);
                } else throw new ScriptException(name + ": " + ScriptException.messageFor(19));
            } else throw new ScriptException(name + ": " + ScriptException.messageFor(5));
        }
      } catch (Throwable thrown) {
        // Checked ScriptExceptions thrown above pass out of evaluate unwrapped, even though
        // evaluate declares none.
        throw rethrow(thrown);
      }
    }

    private static ScriptObject construct(ScriptFunction function, ScriptValue[] args) throws ScriptException {
        // The object is built from the function and then passed to it as the receiver; the call's
        // return value is ignored, so the new object is always the result.
        ScriptObject object = new ScriptObject(function);
        function.invoke(args, object);
        return object;
    }

    /**
     * Resets and releases the operand and argument trees; evaluate cannot run afterwards because
     * operand is null.
     */
    public final void reset() {
        operand.reset();
        operand = null;
        if (arguments != null) {
            arguments.reset();
            arguments = null;
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original throwable is thrown as is; the
        // return type only lets callers write throw rethrow(thrown).
        throw (T) thrown;
    }
}
