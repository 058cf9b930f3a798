/*
 * Exposes alarm scheduling to scripts through an object whose invoke method handles the calls
 * setAlarm, deleteAlarm and checkAlarm by name. Each of these calls goes through
 * ResponseListener.registerAlarm and returns the previously registered time as a NumberValue. Any
 * other name falls back to the inherited properties table, which get, put and hasProperty also
 * use, and only a ScriptFunction stored there can be invoked. A SecurityException from registering
 * becomes script error 15, and any other exception is wrapped in a ScriptException.
 */
package unnamed;

import java.util.Date;

/**
 * Handles alarm request functions.
 *
 */
public final class AlarmRegisterer extends ScriptObject
{
    private static final String SET_ALARM = "setAlarm";
    private static final String[] METHOD_NAMES = {
        "setAlarm", "deleteAlarm", "checkAlarm"
    };


    public final ScriptValue get(String name)
    {
        return super.properties.get(name);
    }


    public final ScriptValue invoke
            (String name, ScriptValue[] params, Scope caller)
            throws ScriptException
    {
        if(SET_ALARM.equals(name)) {
            if(params.length > 0) {
                double alarmTime = params[0].toNumber();

                // Zero is accepted even though it lies in the past, while NaN or any other time
                // before the current epoch milliseconds is rejected. For example, 1000 fails when
                // the clock is later than that.
                if(Double.isNaN(alarmTime) ||
                   alarmTime < new Date().getTime() && alarmTime != 0.0) {
                    throw new ScriptException((short) 21,
                            (new StringBuffer(name)).append(": wrong time. Alaram time must be a number greater than")
                                                    .append(" the current date.").toString());
                }
                try {
                    // The double is truncated to a long before it is registered, so
                    // 1500000000000.7 becomes 1500000000000.
                    long previousTime =
                            ResponseListener.registerAlarm((long) alarmTime);

                    return new NumberValue(previousTime);
                } catch(SecurityException secEx) {
                    throw new ScriptException((short) 15);
                } catch(Exception otherEx) {
                    throw new ScriptException(otherEx);
                }
            } else {
                throw new ScriptException((short) 3,
                        (new StringBuffer(name)).append(": alarm time is missing.").toString());
            }
        } else if("deleteAlarm".equals(name)) {
            try {
                // deleteAlarm registers time 0, the same value checkAlarm uses to read and remove
                // the alarm, and it returns the old time.
                long previousTime = ResponseListener.registerAlarm(0L);
                
                return new NumberValue(previousTime);
            } catch(SecurityException ex) {
                throw new ScriptException((short) 15);
            } catch(Exception ex) {
                throw new ScriptException(ex);
            }
        } else if("checkAlarm".equals(name)) {
            try {
                // Reading the alarm removes it, so a time still to come is registered again.
                long previousTime = ResponseListener.registerAlarm(0L);
                if(previousTime > System.currentTimeMillis())
                    ResponseListener.registerAlarm(previousTime);

                return new NumberValue(previousTime);
            } catch(SecurityException ex) {
                throw new ScriptException((short) 15);
            } catch(Exception ex) {
                throw new ScriptException(ex);
            }
        }

        // name is a property
        ScriptValue val = properties.get(name);
        // A missing name and a value that is not a function both raise error 14 with the standard
        // message for that code.
        if(val == null || !(val instanceof ScriptFunction)) {
            throw new ScriptException((short) 14,
                    name + ": " + ScriptException.messageFor(14));
        }
        return ((ScriptFunction) val).invoke(params, this);
    }


    public final boolean hasProperty(Object name)
    {
        // This returns true for the three built-in call names even though they are never stored in
        // properties.
        return ArrayUtils.indexOf(name, METHOD_NAMES) != -1 ||
               properties.containsKey(name);
    }


    public final void put(String name, ScriptValue value)
    {
        properties.put(name, value);
    }


    public final int toInt()
    {
        return 0;
    }


    /**
     * The object has no numeric value, so toInt gives 0 while toNumber gives NaN.
     */
    public final double toNumber()
    {
        return Double.NaN;
    }


    public final String toStringValue()
    {
        return "[AlarmRegisterer]";
    }
}
