/*
 * Runs the script's built-in global functions by matching the requested name against a fixed name
 * table and branching to the handler for that name. The first argument is read up front as both a
 * string and a number, and each branch uses whichever form it needs. The timer functions share
 * ScriptEngine.TIMERS. Its counter hands out ids, and its map ties each id to its java.util.Timer
 * so the clear functions can cancel it. CallNode calls isGlobalFunction and reaches this library
 * only for names that are not found in the scope, so scope bindings take precedence over these
 * functions.
 */
package unnamed;

import java.util.Timer;

/**
 * Library with global functions for scripts.
 */
public final class GlobalFunctions implements Invokable {

    /**
     * List of supported functions.
     */
    private final static String[] functionNames = new String[]{"trace", "eval", "parseInt", "isNaN",
            "isFinite", "setTimeout", "setInterval", "clearTimeout", "clearInterval", "encodeURI"};

    /**
     * @see Invokable#invoke(String, ScriptValue[], Scope)
     */
    public final ScriptValue invoke(String property, ScriptValue[] arguments, Scope scope) throws ScriptException {
        // Stays null for clearTimeout, clearInterval and any name not in the table, so those calls
        // return null rather than a script value.
        ScriptValue result = null;
        // El número de parametros.
        int len = arguments.length;
        // With no arguments text is empty and val stays 0, so branches that read them without
        // checking len still see defined values.
        String text;
        double val = 0d;
        if (len > 0) {
            text = arguments[0].toStringValue();
            val = arguments[0].toNumber();
        } else {
            text = "";
        }

        // El primer parámetro se obtiene como cadena y como número.
        if (functionNames[0].equals(property)) {                   // trace
            result = new StringValue(text);
        } else {
            if (functionNames[1].equals(property)) {               // eval
                // Blank source returns undefined without reaching the engine. Otherwise a missing
                // final semicolon is added, so "a+1" runs as "a+1;" through evaluateWithBlock in
                // the caller's scope.
                text = text.trim();
                if (text.equals("")) {
                    return ScriptValue.undefinedValue;
                } else {
                    if (text.charAt(text.length() - 1) != ';') {
                        text = text + ";";
                    }
                    return ScriptEngine.getInstance().evaluateWithBlock(text, scope);
                }
            } else {
                if (functionNames[2].equals(property)) {           // parseInt
                    if (len > 0) {
                        // Number arguments are converted with toInt directly; any other value is
                        // parsed from its string form.
                        if (arguments[0] instanceof NumberValue)
                            result = new NumberValue(arguments[0].toInt());
                        else {
                            // The leading sign and digits after any blanks are read, as in "-12px";
                            // text without them gives NaN.
                            text = text.trim();
                            // Trace for "-12px": end starts at 1 for the minus and advances over
                            // the two digits to 3, so "-12" is parsed and gives -12. When no digit
                            // follows, Integer.parseInt throws and the catch turns the result into
                            // NaN.
                            int end = text.startsWith("-") ? 1 : 0;
                            while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
                            try {
                                result = new NumberValue(Integer.parseInt(text.substring(0, end)));
                            } catch (NumberFormatException e) {
                                result = new NumberValue(Double.NaN);
                            }
                        }
                    } else {
                        // parseInt with no arguments yields NaN.
                        result = new NumberValue(Double.NaN);
                    }
                } else {
                    if (functionNames[3].equals(property)) {       // isNaN
                        // isNaN with no arguments reports true; otherwise val, the numeric form of
                        // the first argument, decides.
                        if (len == 0) {
                            result = ScriptValue.trueValue;
                        } else {
                            if (len > 0) {
                                if (Double.isNaN(val)) {
                                    result = ScriptValue.trueValue;
                                } else {
                                    result = ScriptValue.falseValue;
                                }
                            }
                        }
                    } else {
                        if (functionNames[4].equals(property)) {   // isFinite
                            // The false default covers only the call without arguments, because
                            // every branch below returns directly.
                            result = ScriptValue.falseValue;
                            if (len > 0) {
                                // Number values count as finite unless they are infinite or NaN.
                                // Null, boolean and date values are reported finite, undefined
                                // values and script objects are not, and every other value is
                                // judged by whether its numeric form is NaN.
                                if (arguments[0] instanceof NumberValue) {
                                    if (val == Double.POSITIVE_INFINITY || val == Double.NEGATIVE_INFINITY
                                            || Double.isNaN(val)) {
                                        return ScriptValue.falseValue;
                                    } else {
                                        return ScriptValue.trueValue;
                                    }
                                } else {
                                    if (arguments[0] instanceof NullValue || arguments[0] instanceof BooleanValue2
                                            || arguments[0] instanceof DateObject) {
                                        return ScriptValue.trueValue;
                                    } else {
                                        if (arguments[0] instanceof UndefinedValue
                                                || arguments[0] instanceof ScriptObject) {
                                            return ScriptValue.falseValue;
                                        } else {
                                            if (Double.isNaN(val)) {
                                                return ScriptValue.falseValue;
                                            } else {
                                                return ScriptValue.trueValue;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (functionNames[5].equals(property)
                                    || functionNames[6].equals(property)) { // setTimeout ... setInterval
                                if (len > 0) {
                                    if (arguments[0] instanceof StringValue) {
                                        // once is true only for setTimeout. Both functions take
                                        // script source text rather than a function value, and
                                        // that text is handed to ScriptTask together with the
                                        // scope.
                                        boolean once = functionNames[5].equals(property);
                                        int delay = 0;
                                        if (len > 1) {
                                            // Negative or missing delays become 0, so a delay of
                                            // -5 schedules the first run immediately.
                                            delay = Math.max(arguments[1].toInt(), 0);
                                        }
                                        // Se registra el temporizador con un nuevo identificador.
                                        Timer timer = new Timer();
                                        // The counter is incremented before the id is taken, so
                                        // each call gets a fresh id, which serves as both the map
                                        // key and the return value. Each call also creates its own
                                        // java.util.Timer, and with it a separate background
                                        // thread.
                                        ScriptEngine.TIMERS.count++;
                                        ScriptEngine.TIMERS.timers.put(
                                                new Integer(ScriptEngine.TIMERS.count), timer);
                                        // setTimeout schedules a single run after the delay, and
                                        // setInterval repeats. For example, setInterval with a
                                        // delay of 0 starts at once and then repeats every 1 ms.
                                        if (once) {
                                            timer.schedule(new ScriptTask(ScriptEngine.TIMERS, text, scope,
                                                    new Integer(ScriptEngine.TIMERS.count)), delay);
                                        } else {
                                            // Intervals repeat with the same delay as the first
                                            // run, at least 1 ms, as Timer takes no period of 0.
                                            timer.schedule(new ScriptTask(ScriptEngine.TIMERS, text, scope, null),
                                                    delay, Math.max(delay, 1));
                                        }
                                        // Scripts pass this id to clearTimeout or clearInterval to
                                        // cancel the timer.
                                        return new NumberValue(ScriptEngine.TIMERS.count);
                                    } else {
                                        // A first argument that is not a StringValue raises error
                                        // 13, and no Timer has been created at that point.
                                        throw new ScriptException((short) 13,
                                                property + ": " + ScriptException.messageFor(13));
                                    }
                                } else {
                                    // Calling either timer function with no arguments raises error
                                    // 3.
                                    throw new ScriptException((short) 3,
                                            property + ": " + ScriptException.messageFor(3));
                                }
                            } else {
                                if (functionNames[7].equals(property)
                                        || functionNames[8].equals(property)) { // clearTimeout ... clearInterval
                                    if (len > 0) {
                                        // Only a number argument is looked up, and its value is
                                        // truncated to int, so 2.7 finds id 2. Any other argument,
                                        // or no argument at all, is ignored.
                                        if (arguments[0] instanceof NumberValue) {
                                            Integer id = new Integer((int) val);
                                            Timer timer = (Timer) ScriptEngine.TIMERS.timers.get(id);
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                            // The entry is removed even when no timer was found,
                                            // so clearing an id a second time simply finds
                                            // nothing.
                                            ScriptEngine.TIMERS.timers.remove(id);
                                        }
                                    }
                                } else {
                                    if (functionNames[9].equals(property)) { // encodeURI
                                        if (len > 0) {
                                            // encodeURI encodes the string form of the first
                                            // argument through UrlResolver; without an argument it
                                            // returns undefined.
                                            result = new StringValue(UrlResolver.encodeUri(text));
                                        } else {
                                            result = ScriptValue.undefinedValue;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;              // Se devuelve el resultado (ScriptValue o null en otro caso).
    }

    /**
     * Tells whether a name corresponds to a global function or not.
     * @param name name of the function to check.
     * @return true if the name is defined in the list of global functions.
     */
    public static boolean isGlobalFunction(String name) {
        // Searches the same table that invoke dispatches on, so adding a function takes both a
        // name here and a matching branch in invoke.
        return ArrayUtils.indexOf(name, functionNames) != -1;
    }
}
