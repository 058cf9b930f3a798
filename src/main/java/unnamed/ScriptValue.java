/*
 * The interface every script value implements: named property get, put, enumeration and deletion,
 * plus conversions to int, boolean, string and number. It also holds shared constants for null,
 * undefined, true, false and NaN.
 */
package unnamed;

import java.util.Enumeration;

public
interface ScriptValue extends Invokable
{
    public final static ScriptValue nullValue 
        = new NullValue ();
    public final static ScriptValue undefinedValue
        = new UndefinedValue ();
    public final static BooleanValue2 trueValue
        = new BooleanValue2 (true),
    falseValue = new BooleanValue2 (false);
    public final static NumberValue nanValue
        = new NumberValue (Double.NaN);
    
    
    public ScriptValue get (String name);
    public void put (String name, ScriptValue value)
        throws ScriptException;
    public int toInt ();
    public boolean toBoolean ();
    public String toStringValue ();
    public double toNumber ();
    public Enumeration propertyNames ();
    public void deleteProperty (String name);
}
